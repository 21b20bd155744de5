package com.milabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belmenix.opengl.utils.GLSurfaceView;
import com.belmenix.vizualizer.Vizualizer;

import java.lang.ref.WeakReference;

/**
 * GL surface view that draws into the engine's surface holder instead of a window's.
 */
public class GLWallpaperSurfaceView extends GLSurfaceView {
	
	final GLWallpaperEngine engine;
	/**
	 * Weak references let the view outlive neither the visualizer nor the engine; both may read as
	 * null later.
	 */
	private WeakReference<Vizualizer> visualizerRef;
	private WeakReference<GLWallpaperEngine> engineRef;

	public void bind(Vizualizer visualizer, GLWallpaperEngine glEngine)
	{
		visualizerRef = new WeakReference<Vizualizer>(visualizer);
		engineRef = new WeakReference<GLWallpaperEngine>(glEngine);
	}
	
	@Override
	public void d() {
		DebugLog.debug("WallpaperGLSurfaceView", "WallpaperGLSurfaceView RESUME");
		super.d();

		// Either reference may already be cleared; each is checked before use.
		Vizualizer visualizer = visualizerRef.get();
		GLWallpaperEngine glEngine = engineRef.get();
		
		if (visualizer != null)
		{
			if (glEngine != null)
			{
				// The preview flag is refreshed on every resume because the same visualizer may
				// serve preview and live use.
				boolean isPreview = (glEngine.isPreview());
				DebugLog.debug("WallpaperGLSurfaceView", "Wallpaper is in preview mode? " + isPreview);
				visualizer.setPreviewFlag(isPreview);
			}
			visualizer.onResume();
		}
	}
	
	@SuppressLint("NewApi")
	GLWallpaperSurfaceView(GLWallpaperEngine engine, Context context) {
		super(context);
		this.engine = engine;
		Log.d("WallpaperGLSurfaceView", "WallpaperGLSurfaceView(" + context + ")");
	}
	
	@Override
	public SurfaceHolder getHolder() {
		Log.d("WallpaperGLSurfaceView", "getHolder(): returning " + engine.getSurfaceHolder());
		Throwable t = new Throwable();
		t.fillInStackTrace();
		t.printStackTrace();
		return engine.getSurfaceHolder();
	}

	public void onWallpaperDestroy2() {
		Log.d("WallpaperGLSurfaceView", "onWallpaperDestroy()");
		super.onDetachedFromWindow();
	}
	@Override
	public void c() {
		DebugLog.debug("WallpaperGLSurfaceView", "WallpaperGLSurfaceView PAUSE");
		super.c();

		// Only the visualizer is checked; the engine is not needed to pause.
		Vizualizer visualizer = visualizerRef.get();
		if (visualizer != null)
		{
			visualizer.onPause();
		}
	}
	
	
}
