package com.milabex;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Collects up to maxQuads quads per frame between begin and end, each as two triangles of six
 * x, y, z, u, v vertices like MassQuadDrawer, and draws any run of them with drawRange.
 */
public class QuadBatch {
    /**
     * Corners of the six vertices, a unit square centred on the origin; u, v are corner + 0.5.
     */
    private static final float[] CORNERS = {-0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f, 0.5f, 0.5f, -0.5f, 0.5f, -0.5f, -0.5f};

    protected final int maxQuads;
    protected int quadCount = 0;
    private float[] vertices;
    private FloatBuffer vertexBuffer;
    private int positionLoc = -1, texCoordLoc = -1;

    public QuadBatch(int maxQuads) {
        this.maxQuads = maxQuads;
    }

    public void init() {
        vertices = new float[maxQuads * 6 * 5];
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadCount = 0;
    }

    public void begin() {
        quadCount = 0;
    }

    /**
     * Copies the quad, so the caller may reuse or release it at once.
     */
    public void add(QuadData q) {
        int index = quadCount * 30;
        for (int i = 0; i < 6; i++) {
            index = put(index, CORNERS[i * 2] * q.width + q.x, CORNERS[i * 2 + 1] * q.height + q.y, q.z, i);
        }
        quadCount++;
    }

    /**
     * Corners in order bottom-left, bottom-right, top-right, top-left of the texture; alpha goes
     * in z.
     */
    public void addRotatedQuad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float alpha) {
        int index = put(quadCount * 30, x1, y1, alpha, 0);
        index = put(index, x2, y2, alpha, 1);
        index = put(index, x3, y3, alpha, 2);
        index = put(index, x3, y3, alpha, 3);
        index = put(index, x4, y4, alpha, 4);
        put(index, x1, y1, alpha, 5);
        quadCount++;
    }

    private int put(int index, float x, float y, float z, int corner) {
        vertices[index] = x;
        vertices[index + 1] = y;
        vertices[index + 2] = z;
        vertices[index + 3] = CORNERS[corner * 2] + 0.5f;
        vertices[index + 4] = CORNERS[corner * 2 + 1] + 0.5f;
        return index + 5;
    }

    public void end() {
        vertexBuffer.position(0);
        vertexBuffer.put(vertices, 0, quadCount * 30);
        vertexBuffer.position(0);
    }

    public void bindAttributes(int positionLoc, int texCoordLoc) {
        this.positionLoc = positionLoc;
        this.texCoordLoc = texCoordLoc;
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        vertexBuffer.position(0);
    }

    public void drawRange(int firstQuad, int count) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstQuad * 6, count * 6);
    }

    public void unbind() {
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
    }
}
