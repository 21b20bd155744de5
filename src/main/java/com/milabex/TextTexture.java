/*
 * Renders a string into an OpenGL texture through an Android Canvas and draws it as a single
 * textured quad. generate measures the text and halves the font size until the power-of-two
 * texture width fits GL_MAX_TEXTURE_SIZE. It then draws the text into a bitmap, uploads it with
 * mipmaps, replaces any earlier texture and resizes the quad to the texture's aspect ratio. draw
 * writes a new scale into each vertex's z when the scale changes, then draws six vertices. The
 * constructor, generate, draw and release all call GL, so they need a current GL context on the
 * calling thread.
 */
package com.milabex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class TextTexture {
    protected int textureId = -1;
    private FloatBuffer vertexBuffer;
    /**
     * Six vertices of (x, y, z, u, v) forming a unit square from two triangles. v = 0 lies at y =
     * 1, matching the top-down row order of an Android bitmap, and z starts at 1 and later holds
     * the draw scale.
     */
    private float[] quadVertices = {
            0, 1, 1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0
    };

    protected int positionAttrib = 0;
    protected int texCoordAttrib = 0;

    protected int textureWidth = -1;
    protected int textureHeight = -1;
    protected int textWidth = -1;
    protected int textHeight = -1;

    /**
     * Starts at 1.0, matching the initial z values, so a first draw at scale 1 needs no rewrite.
     */
    protected float lastScale = 1.0f;

    public void setPositionAttrib(int index) {
        positionAttrib = index;
    }

    public void setTexCoordAttrib(int index) {
        texCoordAttrib = index;
    }

    public TextTexture(Typeface typeface, String text, int fontSize) {
        generate(typeface, text, fontSize, false);
    }

    public synchronized void draw(float scale) {

        if(textureId<0 || vertexBuffer==null)
            return;

        // Rewrites z only when the scale changes. position(0) is needed first because the previous
        // draw left the buffer's position at 3.
        if(scale != lastScale) {
            for (int i = 0; i < 6; i++) {
                quadVertices[i * 5 + 2] = scale;
            }
            vertexBuffer.position(0);
            vertexBuffer.put(quadVertices).position(0);
        }

        // draw it
        glActiveTexture(GL_TEXTURE0);
        // Bind the texture to this unit.
        glBindTexture(GL_TEXTURE_2D, textureId);

        vertexBuffer.position(0);
        glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 5*4, vertexBuffer);
        vertexBuffer.position(3);
        glEnableVertexAttribArray(positionAttrib);
        glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 5*4, vertexBuffer);
        glEnableVertexAttribArray(texCoordAttrib);

        glDrawArrays(GL_TRIANGLES, 0, 6);
        lastScale = scale;
    }

    public synchronized void generate(Typeface typeface, String text, int fontSize, boolean measureOnly) {
        // Space in pixels left of the text, which is also added to the measured width.
        final int padding = 8;
        final int margin = 0;

        // Empty or null text becomes a single space, so measuring and drawing always have a glyph.
        if(text==null || text.length()==0)
            text = " ";


        float aRatio = 1.0f;
        float widthFraction = 1.0f;

        // get the text paint
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);

        // get max texture size
        int[] maxCount = new int[1];
        glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxCount, 0);
        int maxTextureSize = maxCount[0];
        Log.d("Text","Max texture size -> " + maxTextureSize);
        // Below 32 no texture is made, and draw returns early because textureId is -1 and
        // vertexBuffer is null.
        if(maxTextureSize<32) {
            textureId = -1;
            vertexBuffer = null;
            return;
        }

        // Example: if the rounded width is 1024 and the maximum is 512, the font size is halved
        // and the text is measured again.
        while(true) {
            textPaint.setTextSize(fontSize);

            // get the text bounds.
            Rect textBbox = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBbox);
            Rect textBbox2 = new Rect();
            // Measuring "yX" makes the height cover an ascender and a descender even for text such
            // as "ace"; textHeight takes the larger of the two.
            textPaint.getTextBounds("yX", 0, "yX".length(), textBbox2);
            int h1 = Math.abs(textBbox.top - textBbox.bottom);
            int h2 = Math.abs(textBbox2.top - textBbox2.bottom);
            Log.d("Text","Text height 1 " + h1 + " text height 2 " + h2);
            textWidth = (textBbox.right - textBbox.left);
            textHeight = Math.max(h1, h2);

            // save the drawing bounds.
            textureWidth = PowerOfTwo.nextPowerOfTwo(Math.abs(textWidth + padding + margin));
            textureHeight = PowerOfTwo.nextPowerOfTwo(Math.abs(textHeight + margin));

            if(textureWidth > maxTextureSize) {
                // if texture is bigger than max.. shrink text and retry
                fontSize /= 2;
                Log.d("Text", "Text too long for the given resolution -> shrinking " + textureWidth + " > " + maxTextureSize);
                continue;
            }
            // Make the bitmap and draw everything on it
            break;
        }

        // Example: textWidth 100 plus padding 8 over a 128-pixel texture gives 0.84375, and times
        // 1.1 gives about 0.928.
        widthFraction = ((float)(textWidth + padding + margin) / textureWidth) * 1.1f; // extra 10% margin

        Log.d("Text", "Text bounds of " + text + "(" + textWidth + "x" + textHeight + ") calculated as " + textureWidth + "x" + textureHeight);
        // For example, a 128x32 texture gives an aspect ratio of 4.
        aRatio = ((float)textureWidth) / textureHeight;

        // With measureOnly set only sizes and the quad are computed; no texture is made.
        if (!measureOnly) {

            // create the bitmap
            Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            bitmap.eraseColor(0x00000000);

            // draw a background
            Paint bg = new Paint();
            bg.setARGB(0, 0, 0, 0);
            bg.setStyle(Paint.Style.FILL);
            Rect r = new Rect(0, 0, textureWidth, textureHeight);

            canvas.drawRect(r, bg);

            canvas.drawText(text, padding, margin + textureHeight / 2, textPaint);

            // alright, the bitmap is good.  Now send it to the GL layer.
            int[] textures = new int[1];
            glGenTextures(1, textures, 0);
            glBindTexture(GL_TEXTURE_2D, textures[0]);

            // The mipmap min filter needs the glGenerateMipmap call after the upload.
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
            glGenerateMipmap(GL_TEXTURE_2D);

            // The old texture is deleted only after the new one is uploaded, so regenerating swaps
            // textures in place.
            if (textureId >= 0) {
                glDeleteTextures(1, new int[] {textureId}, 0);
            }
            this.textureId = textures[0];
            // After texImage2D, GL holds the pixels, so the bitmap can be freed.
            bitmap.recycle();
        }

            // adjust the quadVertices to the right size.
            for (int i=0; i<6; i++) {
                // Each x and u is 0 or a positive scale of 1, so signum gives back the unit quad and
                // a further generate does not compound on the previous result.
                quadVertices[i * 5] = Math.signum(quadVertices[i * 5]) * aRatio * widthFraction;
                // For the 128x32 example, the right-hand x becomes 4*0.928 ≈ 3.71 and u becomes
                // 0.928, while y and v are unchanged.
                quadVertices[i * 5 + 3] = Math.signum(quadVertices[i * 5 + 3]) * widthFraction;
            }

            // A new buffer is built on every generate, even with measureOnly, so draw picks up the
            // new quad size.
            vertexBuffer = ByteBuffer.allocateDirect(6*5*4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(quadVertices).position(0);
    }

    /**
     * Setting textureId to -1 makes draw return early. A later generate can rebuild the texture
     * and buffer.
     */
    public synchronized void release() {
        if(vertexBuffer!=null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if(textureId>=0) {
            glDeleteTextures(1,new int[] {textureId},0);
        }

        textureId = -1;
    }
}
