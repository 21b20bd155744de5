package com.milabex;

/**
 * The background gradient of the three palette colours: u_Color, u_Color2, u_Color3, at
 * u_BlendIntensity.
 */
public class TriColorBlendShaderProgram extends BlendShaderProgram {
    public int color2Handle, color3Handle;

    @Override
    public void loadHandles() {
        super.loadHandles();
        color2Handle = uniform("u_Color2");
        color3Handle = uniform("u_Color3");
    }
}
