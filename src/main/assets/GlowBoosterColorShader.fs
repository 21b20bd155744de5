precision mediump float;
uniform sampler2D u_Texture;
uniform vec3 u_Color;
uniform float u_FadeScale;
uniform vec2 u_C1;
uniform vec2 u_C2;
varying vec2 v_TexCoord;
varying float v_Alpha;
varying vec2 v_Model;

void main() {
    vec4 texel = texture2D(u_Texture, v_TexCoord);
    float d = min(distance(v_Model, u_C1), distance(v_Model, u_C2));
    float glow = 1.0 / (1.0 + d * u_FadeScale);
    gl_FragColor = vec4(texel.rgb * u_Color, texel.a * v_Alpha * glow);
}
