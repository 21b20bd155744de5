package com.milabex;

/**
 * Tints a texture (u_Texture) with the three palette colours spread across x: the colour at x is
 * taken at (x + u_Offset) / u_Width along u_Color, u_Color2, u_Color3.
 */
public class GradientShaderProgram extends BaseShaderProgram {
    public int widthHandle, offsetHandle, textureHandle, color2Handle, color3Handle;

    @Override
    public void loadHandles() {
        super.loadHandles();
        widthHandle = uniform("u_Width");
        offsetHandle = uniform("u_Offset");
        textureHandle = uniform("u_Texture");
        color2Handle = uniform("u_Color2");
        color3Handle = uniform("u_Color3");
    }
}
