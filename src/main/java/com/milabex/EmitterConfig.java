package com.milabex;

/**
 * Motion settings that ParticleEmitter.applyConfig copies in one go (the speed and gravity values
 * double as spin and swing, see ParticleEmitter.emitParticle).
 */
public class EmitterConfig {
    public float timeScale, initialSpeed, speedRandomness;
    public float gravityX, gravityY, gravityZ, gravityRandomness;
    public boolean quadOnly, strip, inverted;
}
