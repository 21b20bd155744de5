package com.milabex;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Makes the window surface on the view's holder; answers null when the window is unusable.
 */
public class DefaultContextFactory implements ContextFactory {

	@Override
	public EGLSurface createWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow) {
		try {
			return EGL14.eglCreateWindowSurface(display, config, nativeWindow, new int[] { EGL14.EGL_NONE }, 0);
		} catch (IllegalArgumentException e) {
			// Thrown when the surface went away between the callback and this call.
			DebugLog.error("DefaultContextFactory", "eglCreateWindowSurface", e);
			return null;
		}
	}

	@Override
	public void destroySurface(EGLDisplay display, EGLSurface surface) {
		EGL14.eglDestroySurface(display, surface);
	}
}
