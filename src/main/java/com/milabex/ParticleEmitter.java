/*
 * Simulates and draws a pool of particles for one texture. initialize must run first, because it
 * creates the QuadBatch that draw fills. Each update advances every live particle and moves the
 * dead ones back to a free list owned by this emitter. It may also emit a burst of new particles,
 * whose position, direction, speed, life, size, alpha and spin are the configured values varied by
 * draws from a repeating table of random numbers. draw binds the texture, lets each live particle
 * add itself to the batch, and renders that range.
 */
package com.milabex;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Random;

public class ParticleEmitter{
    public int maxParticles;
    public QuadBatch batch;
    public int textureId;

    public float spawnX = 0.5f;
    public float spawnY = 0.5f;
    public float spawnSpread = 0.5f;
    public float particleSize = 0.2f;
    public float sizeVariance = 0.5f;
    public float angle = -45.f;
    public float angleSpread = 30.f;
    public float speed = 0.1f;
    public float speedVariance = 0.5f;
    public float lifetime = 0.05f;
    public float lifetimeVariance = 0.5f;
    public float emitInterval = 1.0f;

    public float boundsHeight = 1.0f;
    public float boundsWidth = 1.0f;
    public float fadeRange = 1.0f;

    public float alphaVariance = 0.75f;
    public float fadeWindow = 0.2f;

    /**
     * Grows by timeScale times each time step and is zeroed by applyConfig.
     */
    public float elapsed = 0.0f;
    public float timeScale = 0.0f;
    /**
     * These feed rotation rather than motion: initialSpeed and speedRandomness give spin, gravityX
     * and gravityZ give swing, and gravityY and gravityRandomness give swingSpeed.
     */
    public float initialSpeed = 0.0f;
    public float speedRandomness = 0.0f;
    public float gravityX = 0.0f;
    public float gravityY = 0.0f;
    public float gravityZ = 0.0f;
    public float gravityRandomness = 0.0f;

    public boolean strip = false;
    public boolean quadOnly = false;

    protected boolean initialized = false;
    protected boolean inverted = false;
    /**
     * Optional scaling table; each particle picks its entry by seed, and null turns the scaling
     * off.
     */
    protected float[] modulation = null;
    private float[] randomTable;

    /**
     * Free Particle objects, each created bound to this emitter; access is synchronized on the
     * list.
     */
    protected ArrayList<Particle> freeParticles = new ArrayList<Particle>();
    protected long allocations = 0;

    protected ArrayList<Particle> liveParticles = new ArrayList<Particle>();
    protected ArrayList<Particle> deadParticles = new ArrayList<Particle>();

    protected double lastEmitTime = 0.0;
    /**
     * Total simulated seconds; emission compares it with lastEmitTime.
     */
    protected double simTime = 0.0f;

    private int randomIndex = 0;

    public ParticleEmitter() {
        initialized = false;
    }

    /**
     * Pops a free particle, adding 16 new ones when the list is empty, so it never returns null.
     */
    protected Particle acquireParticle() {
        synchronized(freeParticles) {
            if(freeParticles.size() == 0) {
                DebugLog.debug("ParticleEmitter", "ParticleBank exhausted with allocations count " + allocations + "; allocating 16 more...");
                for(int i = 0 ; i < 16 ; i++) {
                    allocations++;
                    freeParticles.add(new Particle(this));
                }
            }
            return freeParticles.remove(freeParticles.size() - 1);
        }
    }

    public void setModulation(float[] rms) {
        this.modulation = rms;
    }

    protected void releaseParticle(Particle part) {
        synchronized(freeParticles) {
            freeParticles.add(part);
        }
    }

    // negative base-10 logarithm of the value
    protected float logScale(float value) {
        return 0.0f - (float)Math.log10(value);
    }

    /**
     * Stores the new spin and swing settings before calling resetParticles, so live particles are
     * re-randomized with them.
     */
    public void applyConfig(EmitterConfig config) {
        setVelocity(config.timeScale,  config.initialSpeed,  config.speedRandomness,  config.quadOnly);
        setGravity(config.gravityX,  config.gravityY,  config.gravityZ,  config.gravityRandomness,  config.strip);
        inverted = config.inverted;
        resetParticles();
        this.elapsed = 0.f;
    }

    public void setVelocity(float timeScale, float initialSpeed, float speedRandomness, boolean quadOnly) {
        this.timeScale = timeScale;
        this.initialSpeed = initialSpeed;
        this.speedRandomness = speedRandomness;
        this.quadOnly = quadOnly;
    }

    public void setGravity(float gX, float gY, float gZ, float gRand, boolean strip) {
        this.strip = strip;
        this.gravityX = gX;
        this.gravityY = gY;
        this.gravityRandomness = gRand;
        this.gravityZ = gZ;
    }

    /**
     * The 10000-entry table of uniform floats in [0,1) is built on first use; after that the index
     * wraps, so the sequence repeats every 10000 calls.
     */
    public float nextRandom() {
        if(randomTable == null){
            randomTable = new float[10000];
            Random random = new Random();
            for(int i = 0 ; i < 10000 ; i++) {
                randomTable[i] = random.nextFloat();
            }
        }

        if(randomIndex >= 10000) {
            randomIndex = 0;
        }

        float rand = randomTable[randomIndex];
        randomIndex++;
        return rand;
    }

    protected void emitParticle() {
        // Each spread is centred: a draw r gives (r - 0.5) times the spread, so angle -45 with
        // spread 30 ranges from -60 to -30 degrees.
        float spawnOffset = (nextRandom() - 0.5f) * spawnSpread;
        float newAngle = angle + (nextRandom() - 0.5f) * angleSpread;
        float newSpeed = speed + (nextRandom() - 0.5f) * speedVariance * speed;
        // newLife becomes the particle's decay rate; since life starts at 1, a lifetime of 0.05
        // means roughly 1 / 0.05 = 20 seconds.
        float newLife = lifetime + (nextRandom() - 0.5f) * lifetimeVariance * lifetime;

        // The spawn offset runs perpendicular to the travel direction, at newAngle + 90 degrees.
        float spawnX = this.spawnX + spawnOffset * (float)Math.cos((newAngle + 90.f)*Math.PI/180.f);
        float spawnY = this.spawnY + spawnOffset * (float)Math.sin((newAngle + 90.f)*Math.PI/180.f);

        // Inverted emitters mirror the spawn height around 1.0; Particle.update also flips the
        // vertical velocity for them.
        if(inverted) {
            spawnY = 1.0f - spawnY;
        }

        float speedX = newSpeed * (float)Math.cos(newAngle*Math.PI/180.f);
        float speedY = newSpeed * (float)Math.sin(newAngle*Math.PI/180.f);

        float wobbleX = (float)Math.cos((newAngle + 90.f)*Math.PI/180.f) * nextRandom() * particleSize * 0.5f;
        float wobbleY = (float)Math.sin((newAngle + 90.f)*Math.PI/180.f) * nextRandom() * particleSize * 0.5f;

        float wobbleFreq = (0.25f + 0.5f * nextRandom());
        // -log10 of a draw is 1 at 0.1 and near 0 for draws near 1, so with size 0.2 and variance
        // 0.5 the size starts at about 0.15, reaches 0.25 at a draw of 0.1, and grows for smaller
        // draws.
        float size = this.particleSize + (logScale(nextRandom()) - 0.5f)* this.sizeVariance * this.particleSize;
        // With the defaults 1.0 and 0.75, brightness lies between 0.25 and 1.
        float alpha = fadeRange - alphaVariance * nextRandom();

        float rotation = 0.0f;
        float spin = (initialSpeed)*(1.0f + nextRandom()*speedRandomness);
        float swing = gravityX * (1.0f + nextRandom()*gravityZ);
        float swingSpeed = gravityY * (1.0f + nextRandom()*gravityRandomness);

        Particle p = acquireParticle();
        p.init(spawnX, spawnY, speedX, speedY, newLife, alpha, size, wobbleX, wobbleY, wobbleFreq, rotation, spin, swing, swingSpeed);
        liveParticles.add(p);
    }

    /**
     * Keeps position and life, but zeroes rotation and draws fresh spin and swing values for every
     * live particle.
     */
    protected void resetParticles() {
        for(Particle p : liveParticles) {
            float spin = (initialSpeed)*(1.0f + nextRandom()*speedRandomness);
            float swing = gravityX * (1.0f + nextRandom()*gravityZ);
            float swingSpeed = gravityY * (1.0f + nextRandom()*gravityRandomness);
            p.rotation = 0.0f;
            p.spin = spin;
            p.swingSpeed = swingSpeed;
            p.swing = swing;
        }
    }

    public void update(float deltaTime, int emitNew) {
        simTime += deltaTime;

        elapsed += timeScale*deltaTime;
        // Dead particles are collected first and removed afterwards, so removal does not shift
        // indices inside the update loop.
        deadParticles.clear();

        for(int i = 0; i < liveParticles.size() ; i++) {
            Particle particle = liveParticles.get(i);
            particle.update(deltaTime);
            if (particle.isDead())
                deadParticles.add(particle);
        }

        for(int i = 0; i < deadParticles.size() ; i++) {
            Particle particle = deadParticles.get(i);
            releaseParticle(particle);
            liveParticles.remove(particle);
        }

        // A burst needs a non-zero emitNew, fewer live particles than maxParticles, and more than
        // emitInterval seconds since the last burst. The cap is checked once per burst, so a burst
        // of emitNew can take the count above maxParticles.
        if(emitNew != 0) {
            if(liveParticles.size() < maxParticles) {
                if(simTime - lastEmitTime > emitInterval) {
                    lastEmitTime = simTime;
                    for(int i = 0 ; i < emitNew ; i++) {
                        emitParticle();
                    }
                }
            }
        }
    }

    /**
     * Requires initialize, since batch is created there; the range drawn is the live count once
     * each particle has added its quad.
     */
    public void draw(int vPositionLoc, int vTexCoordLoc) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        batch.begin();
        for(int i = 0; i < liveParticles.size() ; i++) {
            Particle particle = liveParticles.get(i);
            particle.draw(batch);
        }
        batch.end();
        batch.bindAttributes(vPositionLoc, vTexCoordLoc);
        batch.drawRange(0, liveParticles.size());
        batch.unbind();
    }

    public void setTextureId(int textId) {
        textureId = textId;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Builds a batch sized for maxParticles quads; calling it again replaces the batch.
     */
    public void initialize(int textureId, int maxParticles) {
        DebugLog.debug("ParticleEmitter", "initialize");
        this.textureId = textureId;
        this.maxParticles = maxParticles;
        batch = new QuadBatch(maxParticles);
        batch.init();
        initialized = true;
    }

    public void setBounds(float w, float h) {
        boundsHeight = h;
        boundsWidth = w;
    }

    public void setSpawn(float x, float y) {
        spawnX = x;
        spawnY = y;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setAngleSpread(float angleSpread) {
        this.angleSpread = angleSpread;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSpeedVariance(float speedVariance) {
        this.speedVariance = speedVariance;
    }

    public void setSize(float size) {
        this.particleSize = size;
    }

    public void setSizeVariance(float sizeVariance) {
        this.sizeVariance = sizeVariance;
    }

    public void setSpawnSpread(float spawnSpread) {
        this.spawnSpread = spawnSpread;
    }

    public void setLifetime(float lifetime) {
        this.lifetime = lifetime;
    }

    public void setEmitInterval(float emitInterval) {
        this.emitInterval = emitInterval;
    }
}
