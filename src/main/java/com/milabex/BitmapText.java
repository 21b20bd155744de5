/*
 * Draws a string as a row of textured quads taken from a glyph atlas. load reads a PNG atlas and a
 * comma-separated width table from the app assets, then sizes a reusable vertex array for
 * maxLength characters. drawText maps each character code to a grid cell of the atlas and writes
 * two triangles per character, each vertex holding position and texture coordinates. It advances
 * horizontally by that character's width, then uploads the vertices and issues one draw call. The
 * attribute locations must be set before drawing, and drawText does nothing until both the atlas
 * and the widths are loaded.
 */
package com.milabex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class BitmapText {
    /**
     * Scratch array for one character's four (u,v) corners, filled by computeUvs. It is reused for
     * every character so no array is allocated per glyph.
     */
    private float[] uvs = new float[8];

    /**
     * Indexed by character code 0..255 and holding width times scale; codes absent from the cfg
     * file stay 0.
     */
    protected float[] charWidths = null;
    protected Texture bitmap = null;
    /**
     * Interleaved x, y, z, u, v for six vertices per character, so 30 floats per character up to
     * maxLength.
     */
    protected float[] vertices = null;
    protected int maxLength = 32;
    protected float scale = 1.0f;

    protected int positionAttrib = -1;
    protected FloatBuffer vertexBuffer = null;
    protected int texCoordAttrib = -1;
    protected boolean useSymbols = false;

    /**
     * The atlas is a columns-by-columns grid whose first cell holds code firstIndex; symbol mode
     * switches to 4 columns starting at code 48.
     */
    protected int columns = 16;
    protected int firstIndex = 0;

    public void setPositionAttrib(int index) {
        positionAttrib = index;
    }

    public void setTexCoordAttrib(int index) {
        texCoordAttrib = index;
    }

    /**
     * Each line has the form "code,width". Lines with no comma, or with the comma first, are
     * skipped, and unparsable lines print a trace and are skipped. The result is false only if the
     * file cannot be opened or read. Widths are multiplied by the current scale, so load sets
     * scale before calling this.
     */
    protected boolean loadCharWidths(Context context, String filename) {
        boolean result = false;
        DebugLog.debug("BitmapText", "Loaded config from " + filename);
        BufferedReader rd = null;
        try {
            charWidths = new float[256];
            for(int i=0; i<256; i++) {
                charWidths[i]=0.0f;
            }

            InputStream is = context.getAssets().open(filename);
            InputStreamReader isr = new InputStreamReader(is);
            rd = new BufferedReader(isr);
            String line = null;
            while( (line = rd.readLine()) != null ) {
                int idx = line.indexOf(',');
                if(idx>0) {
                    try {
                        Integer c = Integer.valueOf(line.substring(0, idx));
                        Integer w = Integer.valueOf(line.substring(idx + 1));
                        // Example: the line "65,12" with scale 0.01 stores 0.12 at charWidths[65].
                        charWidths[c] = w.intValue()*scale;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if(rd != null) {
                try {
                    rd.close();
                } catch (Exception ignore) { }
            }
        }
        return result;
    }

    protected boolean loadBitmap(Context context, String filename) {
        // Returns true on every call, so the overall success of load rests on the width file.
        bitmap = new Texture(context, filename);
        DebugLog.debug("BitmapText", "Loaded bitmap from " + filename + " width is " + bitmap.getWidth()
            + " height is " + bitmap.getHeight());
        return true;
    }

    public boolean load(Context context, String name, int maxLength, float scale, boolean useSymbols) {
        this.maxLength = maxLength;
        this.scale = scale;
        vertices = new float[this.maxLength * 30];
        // Native byte order is needed because the GL driver reads this direct buffer as raw
        // floats; the size is 30 floats of 4 bytes per character.
        vertexBuffer = ByteBuffer.allocateDirect(this.maxLength*30*4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        this.useSymbols = useSymbols;
        if( this.useSymbols ) {
            columns = 4;
            firstIndex = 48;
        }

        // The && short-circuits, so the widths are read only after loadBitmap returns.
        return loadBitmap(context, name + ".png") && loadCharWidths(context, name + ".cfg");
    }

    // Calculate uv texture coords for character index
    protected void computeUvs(int index, float[] uvs_out) {
        // Example with 16 columns and firstIndex 0: code 65 gives col 1 and row 4, and the cell
        // step is 1/16 = 0.0625. u runs from 0.0625 to 0.125 and v from 0.25 to 0.3125, and corner
        // 0 is (0.0625, 0.3125). Rows are also divided by columns, so the grid is square.
        int i = index - firstIndex;
        float col = i%columns;
        float row = i/columns;
        uvs_out[0]=col*(1.0f/columns); uvs_out[1]=(row+1)*(1.0f/columns);
        uvs_out[2]=(col+1)*(1.0f/columns); uvs_out[3]=(row+1)*(1.0f/columns);
        uvs_out[4]=(col+1)*(1.0f/columns); uvs_out[5]=(row)*(1.0f/columns);
        uvs_out[6]=(col)*(1.0f/columns); uvs_out[7]=(row)*(1.0f/columns);
    }

    public void drawText(String text, float scale, float zoffset) {
        if(charWidths == null || bitmap == null)
            return;
        if(text == null)
            return;
        // Truncating keeps vIndex within the vertices array, which holds only maxLength
        // characters.
        if( text.length()>maxLength) {
            text = text.substring(0,maxLength);
        }
        int vIndex = 0;
        // startX starts at 0.5 * scale and is multiplied by scale again when written, so the
        // starting offset grows with scale squared.
        float startX = 0.5f * scale;
        for (int i = 0; i < text.length(); i++) {
            computeUvs(text.charAt(i), uvs);

            // triangle 012
            vertices[vIndex++] = startX * scale; vertices[vIndex++] = 0.5f * scale; vertices[vIndex++] = zoffset; vertices[vIndex++] = uvs[0]; vertices[vIndex++] = uvs[1];
            vertices[vIndex++] = (startX + 1.0f) * scale; vertices[vIndex++] = 0.5f * scale; vertices[vIndex++] = zoffset; vertices[vIndex++] = uvs[2]; vertices[vIndex++] = uvs[3];
            vertices[vIndex++] = (startX + 1.0f) * scale; vertices[vIndex++] = 1.5f * scale; vertices[vIndex++] = zoffset; vertices[vIndex++] = uvs[4]; vertices[vIndex++] = uvs[5];
            // triangle 345
            vertices[vIndex++] = (startX + 1.0f) * scale; vertices[vIndex++] = 1.5f*scale; vertices[vIndex++] = zoffset; vertices[vIndex++] = uvs[4]; vertices[vIndex++] = uvs[5];
            vertices[vIndex++] = startX * scale; vertices[vIndex++] = 1.5f * scale; vertices[vIndex++] = zoffset; vertices[vIndex++] = uvs[6]; vertices[vIndex++] = uvs[7];
            vertices[vIndex++] = startX * scale; vertices[vIndex++] = 0.5f * scale; vertices[vIndex++] = zoffset; vertices[vIndex++] = uvs[0]; vertices[vIndex++] = uvs[1];

            // Advances by width times columns. For example, a width of 0.05 with 16 columns moves
            // startX by 0.8, so the next quad starts 0.8*scale further right.
            startX += charWidths[text.charAt(i)]*columns;
        }

        // The whole array is uploaded, stale tail included, but glDrawArrays reads only
        // text.length()*6 vertices.
        vertexBuffer.clear();
        vertexBuffer.put(vertices).position(0);

        // draw it
        glActiveTexture(GL_TEXTURE0);
        // Bind the texture to this unit.
        glBindTexture(GL_TEXTURE_2D, bitmap.getTextureId());
        // Each pointer call takes the buffer's current position as the attribute start. Position 0
        // is x and position 3 is u, within a 20-byte stride.
        vertexBuffer.position(0);
        glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 5*4, vertexBuffer);
        vertexBuffer.position(3);
        glEnableVertexAttribArray(positionAttrib);
        glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 5*4, vertexBuffer);
        glEnableVertexAttribArray(texCoordAttrib);

        glDrawArrays(GL_TRIANGLES, 0, text.length()*6);
    }

}
