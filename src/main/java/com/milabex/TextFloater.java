/*
 * Moves a point with simple steering physics around an anchor box and draws a shader quad at that
 * point mirrored through the anchor. setTarget sets the anchor and wander half-sizes, places the
 * point randomly on the first call only, and picks a random target. update accelerates toward the
 * target, caps and damps the speed, and picks a new target once near it. A floater with a parent
 * skips the physics and copies the parent's anchor, position, tail factor and size, shifted by a
 * fixed offset. draw needs a ColorShader, or it draws nothing.
 */
package com.milabex;

import android.opengl.Matrix;
import android.util.Log;
import android.util.Pair;

import java.util.Random;

import static android.opengl.GLES20.*;

public class TextFloater implements Floater {
    protected float anchorX, anchorY;

    protected float width, height;
    /**
     * The quad is scaled by refHeight on both axes, while refWidth only rescales parent offsets in
     * draw.
     */
    protected float refWidth = 0.2f;
    protected float refHeight = 0.4f;

    protected float offsetX, offsetY;

    protected float posX, posY;
    protected float velX = 0.0f, velY = 0.0f;

    protected float targetX, targetY;

    /**
     * Multiplier that mirrors the position offset through the anchor; a value of 1.5 places the
     * quad 1.5 times as far out on the opposite side.
     */
    protected float tailFactor = 1.5f;

    protected ColorShader shader;

    protected float stiffness = 0.01f;
    protected float maxSpeed = 0.025f;

    protected Floater parent = null;

    /**
     * Set by the first setTarget, so later setTarget calls keep the current position and change
     * only the anchor and target.
     */
    private boolean initialized;

    public TextFloater() {
        Log.d("BitmapTextFloater","Create pair textFloater");
    }

    // add parent so that one floater (second one) can follow other (parent)
    // using the relative offset
    @Override
    public void setParent(Floater f, float offsetX, float offsetY) {
        this.parent = f;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setShader(ColorShader shader) {
        this.shader = shader;
    }

    @Override
    public void setTarget(float centerX, float centerY, float width, float height) {
        anchorX = centerX;
        anchorY = centerY;
        this.width = width;
        this.height = height;
        initPosition();
        pickNewTarget();
    }

    @Override
    public Pair<Float, Float> getPosition() {
        return new Pair<Float,Float>(Float.valueOf(posX), Float.valueOf(posY));
    }

    @Override
    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    @Override
    public void setScale(float refWidth, float refHeight) {
        this.refWidth = refWidth;
        this.refHeight = refHeight;
    }

    /**
     * Holds 10000 clock-seeded floats in [0,1) that are reused in a cycle, so the sequence repeats
     * after 10000 draws.
     */
    private float[] randomTable;
    private int randomIndex = 0;
    public float nextRandom() {
        if(randomTable == null) {
            randomTable = new float[10000];
            Random random = new Random(System.currentTimeMillis());
            for(int i=0; i<randomTable.length; i++){
                randomTable[i] = random.nextFloat();
            }
        }
        if(randomIndex>=randomTable.length) {
            randomIndex = 0;
        }
        float result = randomTable[randomIndex];
        randomIndex++;
        return result;
    }

    /**
     * With nextRandom in [0,1), the result lies in [x-r, x+r). Example: x = 0, r = 0.5 and a draw
     * of 0.9 give 0.4.
     */
    protected float randomAround(float x, float r) {
        // return in range x-r, x+r
        return x + (2.0f * (nextRandom() - 0.5f) * r);
    }

    protected void pickNewTarget() {
        targetX = randomAround(anchorX, width);
        targetY = randomAround(anchorY, height);
        Log.d("BitmapTextFloater","Target set to "+targetX + "x" + targetY);
    }

    private void initPosition() {
        if(!initialized) {
            posX = randomAround(anchorX, width);
            posY = randomAround(anchorY, height);
            initialized = true;
        }
    }

    @Override
    public void update(float dt) {
        // Trace with stiffness 0.01 and dt 1: each frame adds 0.01 toward the target, caps the
        // speed at 0.025 and then damps it by 0.95. This gives a steady speed of 0.02375, which is
        // multiplied by dt again for the position step.
        if (parent == null) {
            // Steers toward the target by its unit direction; at the target itself there is no
            // direction, so no steering.
            float dirX = targetX - posX;
            float dirY = targetY - posY;
            float dist = (float) Math.sqrt(dirX * dirX + dirY * dirY);

            if (dist > 0) {
                velX += (dirX / dist) * stiffness * dt;
                velY += (dirY / dist) * stiffness * dt;
            }

            float vel = (float) Math.sqrt(velX * velX + velY * velY);
            if (vel > maxSpeed) {
                velX *= maxSpeed / vel;
                velY *= maxSpeed / vel;
            }

            // damp the velocity for more drag
            velX *= 0.95f;
            velY *= 0.95f;

            // update position
            posX += velX * dt;
            posY += velY * dt;

            // dist is measured before the move. With width 0.5 and height 0.3, a new target is
            // picked once the point comes within 0.1 of the target.
            if (dist < 0.2f * Math.max(width, height))
                pickNewTarget();
        } else {
            // The follower copies the parent's current state instead of simulating, so it should
            // be updated after its parent within a frame.
            anchorX = parent.getAnchorX() + offsetX;
            anchorY = parent.getAnchorY() + offsetY;

            posX = parent.getPosX() + offsetX;
            posY = parent.getPosY() + offsetY;

            tailFactor = parent.getTailFactor();

            width = parent.getWidth();
            height = parent.getHeight();
        }
    }

    @Override
    public void draw(GradientShaderProgram gradientProgram, float[] mvp, float spriteCenterX, float spriteCenterDelta, float scale) {
        if (shader==null) return;
        float scaleX = refHeight, scaleY = refHeight;
        float x, y;
        if (parent != null) {
            // Example: parent anchor (0,0), parent position (0.1,0) and tail 1.5 give x = -0.15.
            // With refHeight 0.4 and refWidth 0.2, the offset is then doubled before it is added.
            x = (parent.getAnchorX() - (parent.getPosX() - parent.getAnchorX()) * parent.getTailFactor()) + offsetX * refHeight / refWidth;
            y = (parent.getAnchorY() - (parent.getPosY() - parent.getAnchorY()) * parent.getTailFactor()) + offsetY * refHeight / refWidth;
        } else {
            x = anchorX - (posX - anchorX) * tailFactor;
            y = anchorY - (posY - anchorY) * tailFactor;
        }
        // set gradient width and offset based on x position
        glUniform1f(gradientProgram.widthHandle, spriteCenterX / refHeight);
        glUniform1f(gradientProgram.offsetHandle, (x + spriteCenterDelta * 2.0f * spriteCenterX) /
                refHeight);

        if(shader!=null)
            drawQuad(shader, mvp, x, y, scaleX, scaleY, scale, gradientProgram.positionHandle,
                gradientProgram.texCoordHandle, gradientProgram.mvpHandle);
    }

    /**
     * Scratch matrices reused for every drawQuad call to avoid allocating per frame.
     */
    float[] localMatrix = new float[16];
    float[] mvpMatrix = new float[16];
    // draw a rectangle using provided shader and apply model and projection matrix to it
    protected void drawQuad(ColorShader shader, float[] projectionMatrix, float x, float y, float scaleX, float scaleY,
                            float alpha, int positionHandle, int texCoordHandle,
                            int mvpHandle) {
        // Set basic position
        Matrix.setIdentityM(localMatrix, 0);
        // The translation is applied before the scale, so the vertices are scaled first and then
        // moved to (x, y); projection times local gives the final MVP.
        Matrix.translateM(localMatrix, 0, x, y, 0.0f);
        Matrix.scaleM(localMatrix, 0, scaleX, scaleY, 1.0f);
        // Calculate final MVP matrix from correct frame of reference
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, localMatrix, 0);
        // Pass in the combined matrix.
        glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        // The alpha argument receives draw's scale and passes it to the shader.
        if(shader !=null)
            shader.draw(positionHandle, texCoordHandle, alpha);
    }

    @Override
    public float getAnchorX() {
        return anchorX;
    }

    @Override
    public float getAnchorY() {
        return anchorY;
    }

    @Override
    public float getPosX() {
        return posX;
    }

    @Override
    public float getPosY() {
        return posY;
    }

    @Override
    public float getTailFactor() {
        return tailFactor;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public float getRefWidth() {
        return refWidth;
    }

    @Override
    public float getRefHeight() {
        return refHeight;
    }

    @Override
    public float getVelX() {
        return velX;
    }

    @Override
    public float getVelY() {
        return velY;
    }

    @Override
    public float getTargetX() {
        return targetX;
    }

    @Override
    public float getTargetY() {
        return targetY;
    }

    @Override
    public float getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public float getOffsetX() {
        return offsetX;
    }

    @Override
    public float getOffsetY() {
        return offsetY;
    }

    /**
     * Copies the motion and layout state and the parent, but not the shader, the random table or
     * initialized. A copy's first setTarget therefore re-randomizes the position.
     */
    public void copyFrom(Floater f) {
        anchorX = f.getAnchorX();
        anchorY = f.getAnchorY();

        width = f.getWidth();
        height = f.getHeight();

        stiffness = f.getStiffness();

        refWidth = f.getRefWidth();
        refHeight = f.getRefHeight();

        posX = f.getPosX();
        posY = f.getPosY();

        velX = f.getVelX();
        velY = f.getVelY();

        targetX = f.getTargetX();
        targetY = f.getTargetY();

        tailFactor = f.getTailFactor();

        maxSpeed = f.getMaxSpeed();

        offsetX = f.getOffsetX();
        offsetY = f.getOffsetY();

        parent = f.getParent();
    }

    @Override
    public float getStiffness() {
        return stiffness;
    }

    @Override
    public Floater getParent() {
        return parent;
    }
}
