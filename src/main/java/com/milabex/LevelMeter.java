package com.milabex;

/**
 * Cross-fades the clock and the now-playing text: while visible (clock mode) the clock fades in
 * and the title/artist fade out, otherwise the other way round, each over FADE_TIME seconds.
 */
public class LevelMeter {
    protected static final float FADE_TIME = 1.0f;
    protected float textScale = 0.0f, timeScale = 0.0f;

    public void update(boolean visible, float dt) {
        float step = dt / FADE_TIME;
        timeScale = Math.max(0.0f, Math.min(1.0f, timeScale + (visible ? step : -step)));
        textScale = Math.max(0.0f, Math.min(1.0f, textScale + (visible ? -step : step)));
    }

    public boolean isTextReady() {
        return textScale > 0.0f;
    }

    public boolean isTimeReady() {
        return timeScale > 0.0f;
    }

    public float getTextScale() {
        return textScale;
    }

    public float getTimeScale() {
        return timeScale;
    }
}
