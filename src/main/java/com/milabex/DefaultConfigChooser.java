package com.milabex;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import com.belmenix.opengl.utils.GLSurfaceView;

/**
 * Makes a context of the client version stored through setEGLContextClientVersion (none when 0).
 */
public class DefaultConfigChooser implements ConfigChooser {

	private final GLSurfaceView view;

	public DefaultConfigChooser(GLSurfaceView view) {
		this.view = view;
	}

	@Override
	public EGLContext createContext(EGLDisplay display, EGLConfig config) {
		int version = GLSurfaceView.getEGLContextClientVersion(view);
		int[] attribs = version != 0 ? new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE }
				: new int[] { EGL14.EGL_NONE };
		return EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attribs, 0);
	}

	@Override
	public void destroyContext(EGLDisplay display, EGLContext context) {
		EGL14.eglDestroyContext(display, context);
	}
}
