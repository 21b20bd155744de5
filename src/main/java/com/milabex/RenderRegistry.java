package com.milabex;

/**
 * Type of GLSurfaceView's static GL manager slot; nothing sets or calls it.
 */
public interface RenderRegistry {
}
