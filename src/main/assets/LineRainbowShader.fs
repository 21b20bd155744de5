precision mediump float;
uniform float u_Width;
uniform float u_Offset;
uniform vec3 u_Color;
uniform vec3 u_Color2;
uniform vec3 u_Color3;
varying float v_Alpha;
varying vec2 v_Model;

void main() {
    float t = clamp((v_Model.x + u_Offset) / u_Width, 0.0, 1.0) * 2.0;
    vec3 color = t < 1.0 ? mix(u_Color, u_Color2, t) : mix(u_Color2, u_Color3, t - 1.0);
    gl_FragColor = vec4(color, v_Alpha);
}
