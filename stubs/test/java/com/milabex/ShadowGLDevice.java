package com.milabex;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GL device, which can't be had under Robolectric (there, glGetString gives null
 * and glGetIntegerv leaves its array). It names a plain GL ES 2.0 device without framebuffer fetch
 * and a 4096 texel texture limit, so the renderer's own code runs. It keeps the textures deleted
 * and the last vec3 set on each uniform location, as a GL debugger shows them. Use with
 * {@code @Config(shadows = ShadowGLDevice.class)}.
 */
@Implements(GLES20.class)
public class ShadowGLDevice extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_EXTENSIONS:
                return "GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_element_index_uint";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0 stand-in";
            default:
                return "stand-in";
        }
    }

    public static final List<Integer> deletedTextures = Collections.synchronizedList(new ArrayList<Integer>());
    public static final Map<Integer, float[]> uniforms = new ConcurrentHashMap<Integer, float[]>();

    @Resetter
    public static void reset() {
        deletedTextures.clear();
        uniforms.clear();
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            deletedTextures.add(textures[offset + i]);
        }
    }

    @Implementation
    protected static void glUniform3f(int location, float x, float y, float z) {
        uniforms.put(location, new float[] { x, y, z });
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = 4096;
        }
    }
}
