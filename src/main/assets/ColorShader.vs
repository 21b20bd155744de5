uniform mat4 u_MVPMatrix;
attribute vec3 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;
varying float v_Alpha;

void main() {
    v_TexCoord = a_TexCoord;
    v_Alpha = clamp(a_Position.z, 0.0, 1.0);
    gl_Position = u_MVPMatrix * vec4(a_Position.xy, 0.0, 1.0);
}
