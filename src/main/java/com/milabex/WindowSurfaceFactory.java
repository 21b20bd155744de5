package com.milabex;

import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * EGL config chooser role of GLSurfaceView: picks the frame buffer configuration of a display.
 */
public interface WindowSurfaceFactory {

	EGLConfig chooseConfig(EGLDisplay display);
}
