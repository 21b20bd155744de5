precision mediump float;
uniform sampler2D u_Texture;
uniform float u_BlendIntensity;
varying vec2 v_TexCoord;

void main() {
    vec4 texel = texture2D(u_Texture, v_TexCoord);
    gl_FragColor = vec4(texel.rgb * u_BlendIntensity, texel.a);
}
