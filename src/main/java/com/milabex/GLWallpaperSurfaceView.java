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
	 * Weak references keep neither the visualizer nor the engine alive through this view; both may
	 * read as null later.
	 */
	private WeakReference<Vizualizer> visualizerRef;
	private WeakReference<GLWallpaperEngine> engineRef;

	public void bind(Vizualizer visualizer, GLWallpaperEngine glEngine)
	{
		visualizerRef = new WeakReference<Vizualizer>(visualizer);
		engineRef = new WeakReference<GLWallpaperEngine>(glEngine);
	}
	
	@Override
	public void onResume() {
		DebugLog.debug("WallpaperGLSurfaceView", "WallpaperGLSurfaceView RESUME");
		super.onResume();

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
		// init() added the callback to the view's own holder; the engine's holder is the one that
		// gets a surface.
		engine.getSurfaceHolder().addCallback(this);
		Log.d("WallpaperGLSurfaceView", "WallpaperGLSurfaceView(" + context + ")");
	}
	
	@Override
	public SurfaceHolder getHolder() {
		// GLSurfaceView's constructor calls this before engine is set: the view's own holder serves
		// until then.
		if (engine == null) {
			return super.getHolder();
		}
		Log.d("WallpaperGLSurfaceView", "getHolder(): returning " + engine.getSurfaceHolder());
		Throwable t = new Throwable();
		t.fillInStackTrace();
		t.printStackTrace();
		return engine.getSurfaceHolder();
	}

	public void onWallpaperDestroy() {
		Log.d("WallpaperGLSurfaceView", "onWallpaperDestroy()");
		super.onDetachedFromWindow();
	}
	@Override
	public void onPause() {
		DebugLog.debug("WallpaperGLSurfaceView", "WallpaperGLSurfaceView PAUSE");
		super.onPause();

		// Only the visualizer is checked; the engine is not needed to pause.
		Vizualizer visualizer = visualizerRef.get();
		if (visualizer != null)
		{
			visualizer.onPause();
		}
	}
	
	
}
