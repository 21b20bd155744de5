package com.milabex;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the frames of a GLSurfaceView; called on its render thread. The render thread uses EGL14
 * and passes null for the GL10 and EGLConfig arguments.
 */
public interface Renderer {

	void onSurfaceCreated(GL10 gl, EGLConfig config);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame(GL10 gl);
}
