package com.milabex;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import com.belmenix.opengl.utils.GLSurfaceView;

/**
 * Chooses an RGB888 config, with a 16-bit depth buffer when asked, renderable with the ES version
 * the view stored through setEGLContextClientVersion.
 */
public class EglConfigChooser implements WindowSurfaceFactory {

	private final GLSurfaceView view;
	private final boolean needDepth;

	public EglConfigChooser(GLSurfaceView view, boolean needDepth) {
		this.view = view;
		this.needDepth = needDepth;
	}

	@Override
	public EGLConfig chooseConfig(EGLDisplay display) {
		int renderableType = GLSurfaceView.getEGLContextClientVersion(view) == 2 ? EGL14.EGL_OPENGL_ES2_BIT
				: EGL14.EGL_OPENGL_ES_BIT;
		int[] attribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, needDepth ? 16 : 0, EGL14.EGL_RENDERABLE_TYPE, renderableType, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
			throw new IllegalArgumentException("No EGL config matches, error " + EGL14.eglGetError());
		}
		return configs[0];
	}
}
