/*
 * Runs the app end to end under Robolectric with a shadowed GL device. It draws the settings
 * activity into a 480 by 800 PNG, then starts the wallpaper engine through WallpaperHost and shows
 * it for three seconds. Afterwards it reads the frame, spectrum and clock fields of the renderer
 * by reflection, and asserts only that at least one frame was drawn.
 */
package com.belmenix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

import com.belmenix.opengl.utils.GLSurfaceView;
import com.belmenix.wallpaper.ActivityPreferences;
import com.milabex.AppSettings;
import com.milabex.GLWallpaperEngine;
import com.milabex.ShadowGLDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (README): the application, the settings screen (target/settings.png) and the live
 * wallpaper drawing frames from the fake feeder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGLDevice.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		// never destroyed: ActivityPreferences.onDestroy exits the process
		Activity settings = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
		// Runs posted main-thread work so the settings screen is complete before it is measured
		// and drawn.
		ShadowLooper.idleMainLooper();
		View decor = settings.getWindow().getDecorView();
		// The decor view has no real window to size it, so it is measured and laid out by hand at
		// exact sizes.
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/settings.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("settings screen: target/settings.png");
		// what the settings screen saves for "fake visualizer"
		AppSettings.getInstance().setFakeVerticalPosition(true);

		GLWallpaperEngine engine = WallpaperHost.startEngine();
		// Calls each holder callback's surfaceCreated and surfaceChanged, as the window would for
		// a 1080 by 1920 surface.
		WallpaperHost.surface(engine, 1080, 1920);
		engine.onVisibilityChanged(true);
		// The render thread draws during these three seconds while the engine is visible.
		Thread.sleep(3000);
		engine.onVisibilityChanged(false);
		GLSurfaceView view = (GLSurfaceView) WallpaperHost.get(engine, "glSurfaceView");
		Object viz = GLSurfaceView.getRenderer(view);
		long frames = (Long) WallpaperHost.get(viz, "surfaceFrameCounter");
		engine.onDestroy();
		Thread thread = (Thread) WallpaperHost.get(view, "glThread");
		// onDestroy should end the render thread; joining for up to two seconds gives it time, and
		// the printed isAlive result shows whether it did.
		thread.join(2000);
		System.out.println("frames drawn: " + frames);
		// updateSpectrum counts two ticks per spectrum in bar mode
		System.out.println("spectrum updates: " + (Long) WallpaperHost.get(viz, "frameTick") / 2
				+ ", bars: " + WallpaperHost.get(viz, "barCount"));
		System.out.println("clock: " + WallpaperHost.get(viz, "mTimeText"));
		System.out.println("render thread ended: " + !thread.isAlive());
		assertTrue("no frames drawn", frames > 0);
	}
}
