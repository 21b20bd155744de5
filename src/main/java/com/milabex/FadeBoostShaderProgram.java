package com.milabex;

/**
 * The two-centre fade plus u_FadeVBoost, which makes the fade fall off faster vertically (the
 * reflected bars).
 */
public class FadeBoostShaderProgram extends TwoColorFadeShaderProgram {
    public int fadeVBoostHandle;

    @Override
    public void loadHandles() {
        super.loadHandles();
        fadeVBoostHandle = uniform("u_FadeVBoost");
    }
}
