package com.milabex;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * EGL context factory role of GLSurfaceView: makes and destroys the rendering context.
 */
public interface ConfigChooser {

	EGLContext createContext(EGLDisplay display, EGLConfig config);

	void destroyContext(EGLDisplay display, EGLContext context);
}
