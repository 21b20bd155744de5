uniform mat4 u_MVPMatrix;
attribute vec3 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;
varying vec2 v_Model;

void main() {
    v_TexCoord = a_TexCoord;
    v_Model = a_Position.xy;
    gl_Position = u_MVPMatrix * vec4(a_Position.xy, 0.0, 1.0);
}
