package com.belmenix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;
import com.belmenix.wallpaper.GLWallpaperService;
import com.milabex.GLWallpaperEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The wallpaper framework's part, which Robolectric leaves out: the engine's attach, a GL ES 2.0
 * device and the window's surface.
 */
public class WallpaperHost {

	/** Creates GLWallpaperService's engine as attach would and runs its onCreate. */
	public static GLWallpaperEngine startEngine() throws Exception {
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		GLWallpaperService service = Robolectric.setupService(GLWallpaperService.class);
		GLWallpaperEngine engine = (GLWallpaperEngine) service.onCreateEngine();
		// attach would give the engine its IWallpaperEngineWrapper, whose mIsPreview isPreview reads
		// (false here); made without its constructor, which would post a second attach
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object wrapper = f.getType().getMethod("allocateInstance", Class.class).invoke(f.get(null),
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		field(engine, "mIWallpaperEngine").set(engine, wrapper);
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	/** Gives the engine's holder a surface of w x h, as the window does. */
	public static void surface(GLWallpaperEngine engine, int w, int h) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(((BaseSurfaceHolder) holder).mCallbacks)) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBX_8888, w, h);
		}
	}

	/** The named field of o's class or a superclass, made readable. */
	public static Field field(Object o, String name) throws NoSuchFieldException {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Reads the named field of o. */
	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}
}
