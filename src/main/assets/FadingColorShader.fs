precision mediump float;
uniform sampler2D u_Texture;
uniform vec3 u_Color;
uniform float u_FadeScale;
uniform float u_FadeVBoost;
uniform vec2 u_C1;
uniform vec2 u_C2;
varying vec2 v_TexCoord;
varying vec2 v_Model;

void main() {
    vec4 texel = texture2D(u_Texture, v_TexCoord);
    // distance to the nearer centre, the vertical part weighted by u_FadeVBoost
    vec2 d1 = (v_Model - u_C1) * vec2(1.0, u_FadeVBoost);
    vec2 d2 = (v_Model - u_C2) * vec2(1.0, u_FadeVBoost);
    float fade = 1.0 / (1.0 + min(length(d1), length(d2)) * u_FadeScale);
    gl_FragColor = vec4(texel.rgb * u_Color, texel.a * fade);
}
