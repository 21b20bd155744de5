package com.milabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmenix.WallpaperHost;
import com.belmenix.opengl.utils.GLSurfaceView;
import com.belmenix.opengl.utils.RGBColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live wallpaper draws while visible, pauses while hidden and ends its thread on destroy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLDevice.class)
public class GLWallpaperEngineTest {

	@Test
	public void drawsWhileVisiblePausesWhenHiddenEndsOnDestroy() throws Exception {
		GLWallpaperEngine engine = WallpaperHost.startEngine();
		WallpaperHost.surface(engine, 1080, 1920);
		engine.onVisibilityChanged(true);
		GLSurfaceView view = (GLSurfaceView) WallpaperHost.get(engine, "glSurfaceView");
		Renderer viz = GLSurfaceView.getRenderer(view);
		framesAbove(viz, 3);

		// setPaused returns once the thread has taken the pause, between two frames
		engine.onVisibilityChanged(false);
		long drawn = frames(viz);
		Thread.sleep(200);
		assertEquals("frames while hidden", drawn, frames(viz));

		engine.onVisibilityChanged(true);
		framesAbove(viz, drawn + 3);

		assertTrue("onDestroy returns", ThreadingUtility.runWithTimeLimit(engine::onDestroy, 2000));
		Thread thread = (Thread) WallpaperHost.get(view, "glThread");
		thread.join(2000);
		assertFalse("render thread still running", thread.isAlive());
	}

	@Test
	public void blendWithGainScalesTheBlendedColour() {
		// halfway between red and blue, at half gain
		RGBColor c = new RGBColor(RGBColor.RED, RGBColor.BLUE, 0.5f, 0.5f);
		assertArrayEquals(new float[] { 0.25f, 0f, 0.25f }, new float[] { c.R, c.G, c.B }, 1e-6f);
		RGBColor.bindToShader(7, RGBColor.RED, RGBColor.BLUE, 1f, 2f);
		assertArrayEquals(new float[] { 0f, 0f, 2f }, ShadowGLDevice.uniforms.get(7), 1e-6f);
	}

	/** Frames drawn on the renderer's surface so far. */
	private static long frames(Renderer viz) throws Exception {
		return (Long) WallpaperHost.get(viz, "surfaceFrameCounter");
	}

	/** Waits up to 5 s until more than n frames are drawn; returns the count. */
	private static long framesAbove(Renderer viz, long n) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (frames(viz) <= n && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue("frames drawn: " + frames(viz) + ", wanted more than " + n, frames(viz) > n);
		return frames(viz);
	}
}
