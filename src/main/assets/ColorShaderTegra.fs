#extension GL_NV_shader_framebuffer_fetch : require
precision mediump float;
uniform sampler2D u_Texture;
uniform vec3 u_Color;
varying vec2 v_TexCoord;
varying float v_Alpha;

void main() {
    vec4 texel = texture2D(u_Texture, v_TexCoord);
    float a = texel.a * v_Alpha;
    gl_FragColor = vec4(mix(gl_LastFragColor.rgb, texel.rgb * u_Color, a), max(gl_LastFragColor.a, a));
}
