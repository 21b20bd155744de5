precision mediump float;
uniform vec3 u_Color;
uniform vec3 u_Color2;
uniform vec3 u_Color3;
uniform float u_BlendIntensity;
varying vec2 v_TexCoord;

void main() {
    // u_Color at the bottom left, u_Color2 across the middle, u_Color3 at the top right
    float t = (v_TexCoord.x + v_TexCoord.y);
    vec3 color = t < 1.0 ? mix(u_Color, u_Color2, t) : mix(u_Color2, u_Color3, t - 1.0);
    gl_FragColor = vec4(color * u_BlendIntensity, 1.0);
}
