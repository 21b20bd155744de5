/*
 * Batches many axis-aligned textured quads into one vertex array and draws them with a single
 * glDrawArrays call. Quads arrive as QuadData records, which come from and go back to a static
 * pool shared by every instance. putData turns each record into six vertices of a two-triangle
 * unit square, scaled by width and height and moved to x, y, z. draw points the position and
 * texture attributes at that buffer, so putData must run before draw, which renders whatever the
 * last putData left. Static counters track put and draw calls for logStats.
 */
package com.milabex;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Pushes a big blob of transformed quads to the GPU for drawing in one go.
 *
 */
public class MassQuadDrawer {
    /**
     * Shared free list of QuadData; every access goes through synchronized(bank), so acquire and
     * release can be called from different threads.
     */
    protected static ArrayList<QuadData> bank = new ArrayList<QuadData>(16);
    protected static long allocations = 0;

    private static float[] scratch = new float[6 * 5];

    protected static int drawCalls = 0;
    protected static int putCalls = 0;
    protected static int quadsDrawn = 0;
    protected static int quadsPut = 0;

    /**
     * Pops the last pooled record, first refilling the pool with 16 new ones when it is empty, so
     * it never returns null; no field of the record is reset here.
     */
    public static QuadData acquire() {
        synchronized(bank) {
            if(bank.size() == 0) {
                DebugLog.debug("MassQuadDrawer", "QuadBank exhausted with allocations count " + allocations + "; allocating 16 more...");
                for(int i = 0 ; i < 16 ; i++) {
                    allocations++;
                    bank.add(new QuadData());
                }
            }
            return bank.remove(bank.size() - 1);
        }
    }

    /**
     * Returns a record to the pool; the caller should stop using it, because a later acquire may
     * hand it out again.
     */
    public static void release(QuadData qd) {
        synchronized (bank){
            bank.add(qd);
        }
    }

    /**
     * Two triangles (vertices 0,1,2 and 3,4,5) cover a unit square centred on the origin; each
     * vertex is x, y, z followed by u, v, with u and v running from 0 to 1.
     */
    private final float[] quadTemplate = {
        -0.5f, -0.5f, 0.f,
            0.0f, 0.0f,

            0.5f, -0.5f, 0.f,
            1.0f, 0.0f,

            0.5f, 0.5f, 0.f,
            1.0f, 1.0f,

            0.5f, 0.5f, 0.f,
            1.0f, 1.0f,

            -0.5f, 0.5f, 0.f,
            0.0f, 1.0f,

            -0.5f, -0.5f, 0.f,
            0.0f, 0.0f,
    };

    private FloatBuffer vertexBuffer = null;
    public int vertexCount = 0;

    protected int capacity = 0;
    /**
     * Number of quads written by the last putData; draw takes six vertices per quad from it.
     */
    protected int quadsThisFrame = 0;
    protected boolean useArray = false;
    private IntBuffer intView = null;

    private ByteBuffer byteBuffer = null;
    /**
     * Heap mirror of the vertex data, edited in place and then copied into the direct buffer with
     * one bulk put.
     */
    private float[] cpuData = null;
    private FloatBuffer cpuBuffer = null;

    public MassQuadDrawer(int quadCapacity, boolean temp) {
        useArray = true;
        capacity = quadCapacity;
        if(useArray) {
            // 120 bytes per quad (6 vertices of 5 four-byte floats), so a capacity of 100 quads
            // allocates 12000 bytes; native order lets GL read the floats.
            byteBuffer = ByteBuffer.allocateDirect(quadCapacity * 20 * 6).order(ByteOrder.nativeOrder());
            intView = byteBuffer.asIntBuffer();
            vertexBuffer = byteBuffer.asFloatBuffer();
            vertexBuffer.position(0);

            cpuData = new float[6 * 5 * quadCapacity];
            cpuBuffer = FloatBuffer.wrap(cpuData);

            // Both copies start as capacity repeats of the template, so every slot already holds
            // its texture coordinates; putData later rewrites only x, y and z.
            int index = 0;
            for(int v = 0 ; v < quadCapacity ; v++) {
                for(int i = 0 ; i < 6 ; i++) {
                    for(int j = 0 ; j < 5 ; j++) {
                        cpuData[index] = quadTemplate[i*5 + j];
                        vertexBuffer.put(quadTemplate[i*5 + j]);
                        index++;
                    }
                }
            }
            vertexBuffer.position(0);
        }else {
            vertexBuffer = ByteBuffer.allocateDirect(quadCapacity * 20 * 6).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        quadsThisFrame = 0;
        vertexBuffer.position(0);
    }

    /**
     * Rebuilds the vertex data from the start on each call, so quads from an earlier call are
     * dropped. Null entries are logged and skipped without taking a slot, so quadsThisFrame counts
     * only non-null quads. The non-null count must not exceed capacity, because index advances 30
     * floats per quad.
     */
    public void putData(ArrayList<QuadData> data) {
        if(useArray) {
            quadsThisFrame = 0;
            int index = 0;
            for(int j = 0 ; j < data.size() ; j++) {
                QuadData quad = data.get(j);
                if(quad != null) {
                    for(int i = 0; i < 6 ; i++) {
                        // Scale the template corner by the quad size, then translate. A quad at x
                        // 10, y 20 with width 4 and height 2 gets its first corner at (-0.5*4+10,
                        // -0.5*2+20) = (8, 19); every vertex gets the same depth quad.z.
                        cpuData[index + 0] = quadTemplate[i*5 + 0]*quad.width + quad.x;
                        cpuData[index + 1] = quadTemplate[i*5 + 1]*quad.height + quad.y;
                        cpuData[index + 2] = quad.z;
                        index += 5;
                    }
                    quadsThisFrame++;
                }else {
                    DebugLog.error("MassQuadDrawer", "putData ->  data.get(j) == null!!!!11111oneoneone");
                }
            }

            vertexBuffer.position(0);
            // Only the filled prefix is copied, 30 floats per quad; slots beyond it keep older
            // data but are not drawn.
            vertexBuffer.put(cpuData, 0, quadsThisFrame * 6 * 5);
            vertexBuffer.position(0);

        }else {
            vertexBuffer.position(0);

            quadsThisFrame = 0;
            for(int j = 0 ; j < 6 * 5 ; j++) {
                scratch[j] = quadTemplate[j];
            }

            for(int j = 0 ; j < data.size() ; j++) {
                final QuadData quad = data.get(j);
                if(quad != null) {
                    for(int i = 0; i < 6 ; i++) {
                        scratch[i*5 + 0] = quadTemplate[i*5 + 0]*quad.width + quad.x;
                        scratch[i*5 + 1] = quadTemplate[i*5 + 1]*quad.height + quad.y;
                        scratch[i*5 + 2] = quad.z;
                    }
                    quadsThisFrame++;
                    vertexBuffer.put(scratch);
                }else {
                    DebugLog.error("MassQuadDrawer", "putData ->  data.get(j) == null!!!!11111oneoneone");
                }
            }

            vertexBuffer.position(0);
        }
        quadsPut += quadsThisFrame;
        putCalls++;
    }

    public static void resetStats() {
        drawCalls = 0;
        putCalls = 0;
        quadsDrawn = 0;
        quadsPut = 0;
    }

    /**
     * The ratios are average quads per draw and per put; before any call they divide zero by zero
     * in float and print NaN rather than throwing.
     */
    public static void logStats() {
        DebugLog.debug("MassQuadDrawer", "MassQuadDrawer total " + (drawCalls + putCalls) + " alld " + drawCalls + " countd " + putCalls + " ppad " + ((float)quadsDrawn)/(float)drawCalls + " ppcd " + ((float)quadsPut)/(float)putCalls);
    }

    /**
     * Updates the static stats, then describes the interleaved layout: a 20-byte stride, positions
     * at float 0 and texture coordinates at float 3 of each vertex.
     */
    public void draw(int vPositionLoc, int vTexCoordsLoc){
        quadsDrawn += quadsThisFrame;
        drawCalls++;

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(vPositionLoc, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        // The buffer position at each glVertexAttribPointer call sets where that attribute starts,
        // so the position moves to float 3 before the texture-coordinate pointer is set.
        vertexBuffer.position(3);
        GLES20.glEnableVertexAttribArray(vPositionLoc);
        GLES20.glVertexAttribPointer(vTexCoordsLoc, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(vTexCoordsLoc);

        // Six vertices per quad; zero quads draw nothing.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, quadsThisFrame * 6);
    }
}
