uniform mat4 u_MVPMatrix;
attribute vec3 a_Position;
attribute vec2 a_TexCoord;
varying float v_Alpha;
varying vec2 v_Model;

// MeshBuffer leaves v at 1, so the stroke alpha is z
void main() {
    v_Alpha = clamp(a_Position.z, 0.0, 1.0) * a_TexCoord.y;
    v_Model = a_Position.xy;
    gl_Position = u_MVPMatrix * vec4(a_Position.xy, 0.0, 1.0);
}
