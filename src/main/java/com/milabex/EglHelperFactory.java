package com.milabex;

/**
 * Type of GLSurfaceView's EGL helper factory slot; nothing sets or calls it.
 */
public interface EglHelperFactory {
}
