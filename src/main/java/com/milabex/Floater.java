package com.milabex;

import android.util.Pair;

/**
 * A text layer that drifts around an anchor (or follows a parent at an offset) and draws itself
 * with the gradient shader; TextFloater is the implementation.
 */
public interface Floater {
    void setParent(Floater f, float offsetX, float offsetY);

    void setTarget(float centerX, float centerY, float width, float height);

    Pair<Float, Float> getPosition();

    void setStiffness(float stiffness);

    void setScale(float refWidth, float refHeight);

    void update(float dt);

    void draw(GradientShaderProgram gradientProgram, float[] mvp, float spriteCenterX, float spriteCenterDelta, float scale);

    float getAnchorX();

    float getAnchorY();

    float getPosX();

    float getPosY();

    float getTailFactor();

    float getWidth();

    float getHeight();

    float getRefWidth();

    float getRefHeight();

    float getVelX();

    float getVelY();

    float getTargetX();

    float getTargetY();

    float getMaxSpeed();

    float getOffsetX();

    float getOffsetY();

    float getStiffness();

    Floater getParent();
}
