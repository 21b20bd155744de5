/*
 * Holds the state of one pooled particle: position, velocity, remaining life, and the wobble, spin
 * and swing parameters that animate it. init resets it for reuse and update advances it by a time
 * step. draw adds it to a QuadBatch either as a rotated quad or as an axis-aligned QuadData, and
 * isDead tells the emitter when to return it to the pool. Inversion, fade window, modulation and
 * bounds are read from the owning emitter on every call.
 */
package com.milabex;

import java.util.Random;

public class Particle {
    final ParticleEmitter emitter;
    public float posX, posY, velX, velY, decayRate, size, life, brightness;
    public float wobbleX, wobbleY, wobbleFreq;
    public float age;
    public float rotation, spin, swing, swingSpeed;
    /**
     * Set once in the constructor and left unchanged by init, so a reused particle keeps the same
     * modulation entry.
     */
    public int seed;

    public void init(float posX, float posY, float velX, float velY, float decayRate, float brightness, float size, float wobbleX, float wobbleY, float wobbleFreq, float rotation, float spin, float swing, float swingSpeed){
        life = 1.0f;
        this.posX = posX;
        this.posY = posY;
        this.velX = velX;
        this.velY = velY;
        this.decayRate = decayRate;
        this.size = size;
        this.brightness = brightness;
        this.wobbleX = wobbleX;
        this.wobbleY = wobbleY;
        this.wobbleFreq = wobbleFreq;
        age = 0.0f;

        this.rotation = rotation;
        this.spin = spin;
        this.swing = swing;
        this.swingSpeed = swingSpeed;
    }

    public Particle(ParticleEmitter emitter) {
        this.emitter = emitter;
        seed = new Random().nextInt(65536);
    }

    /**
     * rotation and spin are in degrees, since draw converts them with PI/180.
     */
    public void update(float time) {
        life -= decayRate*time; // life cycle len% per sec
        posX += velX*time;
        posY += (emitter.inverted)?-velY*time:velY*time;
        age += time;
        rotation += spin*time;
    }

    public void draw(QuadBatch batch) {
        float alpha = 1.0f;
        // Life runs from 1 down to 0; alpha ramps up over the first fadeWindow of life and down
        // over the last. With fadeWindow 0.2, life 0.9 gives (1-0.9)/0.2 = 0.5 and life 0.1 gives
        // 0.1/0.2 = 0.5.
        if ( life > 1.0f - emitter.fadeWindow ) {
            alpha = (1.0f - life)/emitter.fadeWindow;
        } else if(life < emitter.fadeWindow){
            alpha = life/emitter.fadeWindow;
        }

        float realSize = size;
        alpha *= brightness;

        if(emitter.modulation != null){
            int posIndex = seed % emitter.modulation.length;
            realSize *= 0.7f + (emitter.modulation[posIndex]*0.7f);//particle may be 70% to 140% of size
            alpha *= Math.min(1.0f, 0.9f + emitter.modulation[posIndex]*0.1f);//particle may be 90% of alpha to full alpha
        }

        if(emitter.quadOnly || emitter.strip){
            float x1 = posX + wobbleX*(float)Math.sin(age*wobbleFreq);
            float y1 = posY + wobbleY*(float)Math.sin(age*wobbleFreq);

            float fade = (1.0f - life);
            // (rx, ry) is a half-size vector along swingAngle and (rxx, rxy) is the same vector
            // turned 90 degrees; the corners are the centre plus or minus both. At angle 0 with
            // size 2, this gives the square from (x-1, y-1) to (x+1, y+1).
            float swingAngle = rotation + swing*(float)Math.cos(fade*swingSpeed*Math.PI/180.f);
            float rx = 0.5f*realSize*(float)Math.cos(swingAngle*Math.PI/180.f);
            float ry = 0.5f*realSize*(float)Math.sin(swingAngle*Math.PI/180.f);
            swingAngle += 90.0f;
            float rxx = 0.5f*realSize*(float)Math.cos(swingAngle*Math.PI/180.f);
            float rxy = 0.5f*realSize*(float)Math.sin(swingAngle*Math.PI/180.f);

            batch.addRotatedQuad(x1 - rx - rxx,
                    y1 - ry - rxy,
                    x1 + rx - rxx,
                    y1 + ry - rxy,
                    x1 + rx + rxx,
                    y1 + ry + rxy,
                    x1 - rx + rxx,
                    y1 - ry + rxy,
                    alpha);
        }else {
            QuadData qd = MassQuadDrawer.acquire();
            if(qd != null) {
                qd.set(posX + wobbleX * (float) Math.sin(age * wobbleFreq), posY + wobbleY * (float) Math.sin(age * wobbleFreq), alpha, realSize, realSize);
                batch.add(qd);
            }
            // The QuadData goes back to the pool right after add.
            MassQuadDrawer.release(qd);
        }
    }

    public boolean isDead() {
        // A particle is dead once life is negative, or once it lies wholly outside x from
        // -boundsWidth to 2*boundsWidth or y from -boundsHeight to 2*boundsHeight, after padding
        // by 1.5 times its size.
        return life < 0.f || posX +(size*1.5f) < -emitter.boundsWidth || posX -(size*1.5f) > emitter.boundsWidth*2.0f || posY +(size*1.5f) < -emitter.boundsHeight || posY -(size*1.5f) > emitter.boundsHeight*2.0f;
    }
}
