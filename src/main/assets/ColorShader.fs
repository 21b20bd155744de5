precision mediump float;
uniform sampler2D u_Texture;
uniform vec3 u_Color;
varying vec2 v_TexCoord;
varying float v_Alpha;

void main() {
    vec4 texel = texture2D(u_Texture, v_TexCoord);
    gl_FragColor = vec4(texel.rgb * u_Color, texel.a * v_Alpha);
}
