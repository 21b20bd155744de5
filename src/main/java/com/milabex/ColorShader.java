package com.milabex;

/**
 * A text sprite drawn with a bitmap font at a fixed size; the alpha goes to the vertices' z,
 * which the gradient shader reads.
 */
public class ColorShader {
    protected final String text;
    protected final BitmapText font;
    protected final float size;

    public ColorShader(String text, BitmapText font, float size) {
        this.text = text;
        this.font = font;
        this.size = size;
    }

    public void draw(int positionHandle, int texCoordHandle, float alpha) {
        font.setPositionAttrib(positionHandle);
        font.setTexCoordAttrib(texCoordHandle);
        font.drawText(text, size, alpha);
    }
}
