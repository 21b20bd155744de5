package com.milabex;

/**
 * Per-particle modulation for each floater texture, one row per TexturePresets entry (same
 * index). A particle picks a value by its seed and scales its size by 0.7 + 0.7 * value; the
 * blurred textures get the wider spread.
 */
public class FloaterColors {
    private static final float[] EVEN = {0.4f, 0.6f, 0.5f, 0.7f, 0.3f, 0.5f};
    private static final float[] WIDE = {0.1f, 0.9f, 0.4f, 1.0f, 0.2f, 0.6f};

    public static final float[][] colors = {
        EVEN, // Ring
        EVEN, EVEN, EVEN, EVEN, EVEN, // bar segments
        WIDE, // bokeh
        EVEN, EVEN, EVEN, EVEN, EVEN, // bubble, dandelion, flower, heart, hexagon
        WIDE, WIDE, // hexagon_blur, line_blur
        EVEN, EVEN, EVEN, EVEN, // milk, pentagon, quadro, snowflake
        WIDE, // star_blur
        EVEN, // skull
        EVEN, EVEN // the user's own image
    };
}
