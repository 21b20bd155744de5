package com.milabex;

import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * EGL window surface factory role of GLSurfaceView: makes and destroys the surface drawn into.
 */
public interface ContextFactory {

	EGLSurface createWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow);

	void destroySurface(EGLDisplay display, EGLSurface surface);
}
