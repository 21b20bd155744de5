/*
 * Plain data record pairing an index, a weight and a delay with a shader program.
 */
package com.milabex;

public class ParticleTemplate {
    public int index;
    public float weight;
    public float delay;
    public BaseShaderProgram effect;
}
