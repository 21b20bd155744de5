package com.milabex;

/**
 * Adds u_BlendIntensity, the strength the background is drawn with.
 */
public class BlendShaderProgram extends BaseShaderProgram {
    public int blendIntensityHandle;

    @Override
    public void loadHandles() {
        super.loadHandles();
        blendIntensityHandle = uniform("u_BlendIntensity");
    }
}
