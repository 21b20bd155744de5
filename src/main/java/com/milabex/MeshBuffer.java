/*
 * Keeps a client-side array of position-plus-texture vertices and a GPU index buffer holding the
 * sequence 0 to 16383, so each drawn line joins two consecutive vertices. The constructor fills
 * every slot with a default vertex, and setVertices then overwrites positions. uploadIndices must
 * run with a GL context before bindAttributes and drawIndexed do anything. bindAttributes must
 * come before drawIndexed, so that the element buffer and attribute pointers are in place, and
 * unbind clears the element buffer binding.
 */
package com.milabex;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Five-float vertices drawn as GL_LINES through an index buffer object.
 *
 */
public class MeshBuffer {
    private final float[] defaultVertex = {
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f,
    };

    private FloatBuffer vertexFloats = null;
    private ShortBuffer indexBuffer;
    public int offset = 0;

    protected int vertexCapacity = 0;
    protected int filledCount = 0;

    private ByteBuffer byteBuffer = null;
    private float[] vertexData = null;

    /**
     * Index buffer name; it stays -1 until uploadIndices generates one, and the draw methods use
     * that value as their not-ready test.
     */
    private int[] bufferIds = new int[1];

    public MeshBuffer(int maxVertices) {
        vertexCapacity = maxVertices;
        // Sized at 20 bytes per vertex, so this holds maxVertices five-float vertices; 100 vertices
        // give 2000 bytes.
        byteBuffer = ByteBuffer.allocateDirect(maxVertices * 20).order(ByteOrder.nativeOrder());
        vertexFloats = byteBuffer.asFloatBuffer();

        // copy default vertices in
        vertexFloats.position(0);

        // Heap copy mirroring the direct buffer; setVertices edits it and then bulk-copies the
        // used prefix.
        vertexData = new float[maxVertices * 5];
        int index = 0;
        for(int v = 0 ; v < maxVertices ; v++) {
            for(int j = 0 ; j < 5 ; j++) {
                vertexData[index] = defaultVertex[j];
                vertexFloats.put(defaultVertex[j]);
                index++;
            }
        }
        vertexFloats.position(0);
        bufferIds[0] = -1;

        filledCount = 0;
        vertexFloats.position(0);
    }

    /**
     * Builds identity indices, so line k is drawn from vertices 2k and 2k+1, and the 16384 indices
     * allow at most 8192 lines. Each call generates a new buffer object and leaves it unbound
     * afterward.
     */
    public void uploadIndices() {
        short[] indices = new short[16384];
        for(int i = 0 ; i < indices.length; i++) {
            indices[i] = (short)i;
        }

        // 16 bits per short over 8 bits per byte: 16384 indices take 32768 bytes.
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 16 / 8).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.position(0);
        indexBuffer.put(indices);
        indexBuffer.position(0);

        GLES20.glGenBuffers(1, bufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 16 / 8, indexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Takes packed x, y, z triples; a trailing partial triple is ignored. Texture coordinates keep
     * their default values. More triples than maxVertices overruns vertexData.
     */
    public void setVertices(float[] vertices) {
        // filledCount ends as the number of whole triples; for example, 7 floats give 2 vertices.
        filledCount = 0;

        int index = 0;
        for(int v = 0 ; v < vertices.length / 3 ; v++) {
            vertexData[index + 0] = vertices[v*3 + 0];
            vertexData[index + 1] = vertices[v*3 + 1];
            vertexData[index + 2] = vertices[v*3 + 2];
            index += 5;
            filledCount++;
        }

        vertexFloats.position(0);
        vertexFloats.put(vertexData, 0, filledCount * 5);
        vertexFloats.position(0);
    }

    public void bindAttributes(int vPositionLoc, int vTexCoordLoc) {
        // Until indices are uploaded, neither the element buffer nor the attributes are set up.
        if(bufferIds[0] >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[0]);

            vertexFloats.position(0);
            // The stride is 20 bytes; positions start at float 0 and texture coordinates at float
            // 3, read from the buffer position at the moment each pointer is set.
            GLES20.glVertexAttribPointer(vPositionLoc, 3, GLES20.GL_FLOAT, false, 20, vertexFloats);
            vertexFloats.position(3);
            GLES20.glEnableVertexAttribArray(vPositionLoc);

            GLES20.glVertexAttribPointer(vTexCoordLoc, 2, GLES20.GL_FLOAT, false, 20, vertexFloats);
            GLES20.glEnableVertexAttribArray(vTexCoordLoc);
        }
    }

    public void unbind() {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * lineOffset and lineCount count lines, not vertices; with identity indices, lineOffset plus
     * lineCount must stay within 8192, and vertices past filledCount keep their earlier values.
     */
    public void drawIndexed(int lineOffset, int lineCount) {
        if(bufferIds[0] >= 0) {
            // The last argument is a byte offset: two indices per line, two bytes per index, so
            // lineOffset 10 starts at byte 40.
            GLES20.glDrawElements(GLES20.GL_LINES, lineCount * 2, GLES20.GL_UNSIGNED_SHORT, lineOffset * 2 * 2);
        }
    }
}
