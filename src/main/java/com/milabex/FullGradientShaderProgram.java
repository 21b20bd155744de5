package com.milabex;

/**
 * The gradient program for untextured geometry (LINE mode strokes): same uniforms as
 * GradientShaderProgram, the colour alone with z as alpha.
 */
public class FullGradientShaderProgram extends GradientShaderProgram {
}
