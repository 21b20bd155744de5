package com.milabex;

/**
 * One textured quad for MassQuadDrawer and QuadBatch: centre x, y, the extra value z that the
 * shaders read (alpha or segment fill) and the size; pooled through MassQuadDrawer.acquire/release.
 */
public class QuadData {
    public float x, y, z, width, height;

    public void set(float x, float y, float z, float width, float height) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
    }

    /**
     * A quad standing on y: its bottom edge is at y, so bar segment i placed at i * size sits on
     * the one below it.
     */
    public void setQuad(float x, float y, float z, float width, float height) {
        set(x, y + height * 0.5f, z, width, height);
    }

    /**
     * A quad centred on x, y with z 0.
     */
    public void setRect(float x, float y, float width, float height) {
        set(x, y, 0.0f, width, height);
    }
}
