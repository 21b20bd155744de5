package com.milabex;

/**
 * Fades the colour around two centres u_C1 and u_C2 (vec2, model space) by distance times
 * u_FadeScale.
 */
public class TwoColorFadeShaderProgram extends BaseShaderProgram {
    public int fadeScaleHandle, c1Handle, c2Handle;

    @Override
    public void loadHandles() {
        super.loadHandles();
        fadeScaleHandle = uniform("u_FadeScale");
        c1Handle = uniform("u_C1");
        c2Handle = uniform("u_C2");
    }
}
