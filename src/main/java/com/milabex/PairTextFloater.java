package com.milabex;

import static android.opengl.GLES20.glUniform1f;

/**
 * A TextFloater whose text is a TextTexture rendered from a Typeface (any script), optionally
 * with a bitmap-font sprite as well; both are drawn where TextFloater draws its sprite.
 */
public class PairTextFloater extends TextFloater {
    protected TextTexture texture;

    public void setSprites(ColorShader shader, TextTexture texture) {
        this.shader = shader;
        this.texture = texture;
    }

    @Override
    public void draw(GradientShaderProgram gradientProgram, float[] mvp, float spriteCenterX, float spriteCenterDelta, float scale) {
        if (texture == null) {
            super.draw(gradientProgram, mvp, spriteCenterX, spriteCenterDelta, scale);
            return;
        }
        // Same placement as TextFloater.draw.
        float x, y;
        if (parent != null) {
            x = (parent.getAnchorX() - (parent.getPosX() - parent.getAnchorX()) * parent.getTailFactor()) + offsetX * refHeight / refWidth;
            y = (parent.getAnchorY() - (parent.getPosY() - parent.getAnchorY()) * parent.getTailFactor()) + offsetY * refHeight / refWidth;
        } else {
            x = anchorX - (posX - anchorX) * tailFactor;
            y = anchorY - (posY - anchorY) * tailFactor;
        }
        glUniform1f(gradientProgram.widthHandle, spriteCenterX / refHeight);
        glUniform1f(gradientProgram.offsetHandle, (x + spriteCenterDelta * 2.0f * spriteCenterX) / refHeight);

        // Sets the matrix (and draws the bitmap-font sprite, if any), then the texture on top.
        drawQuad(shader, mvp, x, y, refHeight, refHeight, scale, gradientProgram.positionHandle,
                gradientProgram.texCoordHandle, gradientProgram.mvpHandle);
        texture.setPositionAttrib(gradientProgram.positionHandle);
        texture.setTexCoordAttrib(gradientProgram.texCoordHandle);
        texture.draw(scale);
    }
}
