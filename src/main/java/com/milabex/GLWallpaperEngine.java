/*
 * Live wallpaper engine that renders a visualizer through an OpenGL surface view bound to the
 * engine's surface holder. onCreate sets up crash reporting and builds the view and the
 * visualizer. It installs the renderer only when OpenGL ES 2.0 is available. Visibility changes
 * then pause or resume the view, and resuming also broadcasts a request for an audio session id.
 * Destroying the engine tears down the view.
 */
package com.milabex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.StrictMode;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.belmenix.vizualizer.Vizualizer;
import com.belmenix.wallpaper.GLWallpaperService;

import java.lang.ref.WeakReference;

public class GLWallpaperEngine extends WallpaperService.Engine {

	private Vizualizer visualizer;

	private GLWallpaperSurfaceView glSurfaceView;
	/**
	 * Set only after the renderer is installed; while it is false, visibility changes do nothing.
	 */
	private boolean visualizerReady;
	final GLWallpaperService service;

	@SuppressWarnings("deprecation")
	public GLWallpaperEngine(GLWallpaperService service) {
		// Engine is an inner class of WallpaperService, so its superclass constructor must be
		// called on the enclosing service instance.
		service.super();
		this.service = service;
	}
	
	/* (non-Javadoc)
	 * @see android.service.wallpaper.WallpaperService.Engine#onCreate(android.view.SurfaceHolder)
	 */
	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		CrashReporter.getInstance().init(service);

		// The VM policy detects every kind of violation and only logs them.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());

		super.onCreate(surfaceHolder);
		Log.d("GLEngine", "onCreate(" + surfaceHolder + ")");
		glSurfaceView = new GLWallpaperSurfaceView(this, service);
		// The service holds a weak reference, so its list does not keep the view alive.
		service.surfaceViewRefs.add(new WeakReference<GLWallpaperSurfaceView>(glSurfaceView));
		
		final ActivityManager activityManager = (ActivityManager) service
				.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0.
		final ConfigurationInfo configurationInfo = activityManager
				.getDeviceConfigurationInfo();

		// Emulators on API 15+ are treated as ES 2.0 capable
		final boolean supportsEs2 =
				configurationInfo.reqGlEsVersion >= 0x20000
						|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
							(Build.FINGERPRINT.startsWith("generic")
						  || Build.FINGERPRINT.startsWith("unknown")
						  || Build.MODEL.contains("google_sdk")
						  || Build.MODEL.contains("Emulator")
						  || Build.MODEL.contains("Android SDK built for x86")));
		visualizer = new Vizualizer(service);
		// Binding happens before the renderer is set, so the view can reach the visualizer and the
		// engine on resume and pause.
		glSurfaceView.bind(visualizer, this);
		if(supportsEs2) {
			glSurfaceView.setEGLContextClientVersion(2);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Keeps the GL context across pauses on API 11 and up.
				glSurfaceView.setPreserveEGLContextOnPause(true);
			}
			glSurfaceView.setRenderer(visualizer);
			visualizerReady = true;
			// The service is told only on this path; without ES 2.0 a toast appears and no
			// renderer is set.
			service.onVisualizerReady();
		} else {
			Toast.makeText(service, "This device does"
					+ " not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
		}

	}

	/* (non-Javadoc)
	 * @see android.service.wallpaper.WallpaperService.Engine#onVisibilityChanged(boolean)
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		DebugLog.debug("GLEngine", "GLEngine onVisibilityChanged - " + visible);
		super.onVisibilityChanged(visible);
		Log.d("GLEngine", "onVisibilityChanged(" + visible + ")");
		
		if(visualizerReady)
		{
			if(visible) {
				glSurfaceView.onResume();
				Intent i = new Intent("com.belmenix.nplayer.GET_AUDIO_SESSION_ID");
			    // Sent through the application context each time the wallpaper becomes visible.
			    service.getApplicationContext().sendBroadcast(i);
				
			} else {
				glSurfaceView.onPause();
			}
			// Runs after either branch, passing whether the wallpaper is a preview.
			glSurfaceView.setEGLConfigChooser(isPreview());
		}
	}

	/* (non-Javadoc)
	 * @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged(float, float, float, float, int, int)
	 */
	@Override
	public void onOffsetsChanged(final float xOffset, final float yOffset,
			float xStep, float yStep, int xPixels, int yPixels) {
		glSurfaceView.queueEvent(new Runnable() {
			public void run() {
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.service.wallpaper.WallpaperService.Engine#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("GLEngine", "onDestroy()");
		// Called after the superclass teardown; the view then runs its detach-from-window cleanup.
		glSurfaceView.onWallpaperDestroy();
	}
}
