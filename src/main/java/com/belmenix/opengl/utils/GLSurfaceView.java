/*
 * Runs an OpenGL render thread behind a SurfaceView. The view registers itself as its own
 * SurfaceHolder callback and forwards surface events, pause and resume, render requests and queued
 * runnables to its RenderThread. setRenderer fills in a default surface factory, config chooser
 * and context factory where none was set, then starts the thread. The thread gets only a weak
 * reference to the view, and the static getters let it read the view's private settings. Setters
 * guarded by ensureNotStarted must run before setRenderer. Detaching stops the thread, and
 * reattaching builds a new one that keeps the old render mode.
 */
package com.belmenix.opengl.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.milabex.DefaultConfigChooser;
import com.milabex.DefaultContextFactory;
import com.milabex.WindowSurfaceFactory;
import com.milabex.ConfigChooser;
import com.milabex.ContextFactory;
import com.milabex.RenderThread;
import com.milabex.RenderThreadManager;
import com.milabex.EglHelperFactory;
import com.milabex.RenderRegistry;
import com.milabex.Renderer;
import com.milabex.EglConfigChooser;
import com.milabex.SystemIntProperties;

import java.lang.ref.WeakReference;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Static, so every view shares it and each init overwrites it; it stays 0 until a view is
	 * built or when the system property is absent.
	 */
	private static int glesVersion = 0;

	public static int getGlesVersion() {
		return glesVersion;
	}

	private static RenderRegistry glManager = null;
	/**
	 * One manager per process, shared by all views.
	 */
	private static final RenderThreadManager threadManager = new RenderThreadManager();

	public static RenderRegistry getGlManager() {
		return glManager;
	}

	private Renderer renderer;
	/**
	 * The render thread receives only this reference, so the thread alone does not keep the view
	 * reachable, which lets finalize run and stop it.
	 */
	private final WeakReference<GLSurfaceView> viewRef = new WeakReference<GLSurfaceView>(this);
	private RenderThread glThread;
	private WindowSurfaceFactory surfaceFactory;
	private ConfigChooser configChooser;
	private ContextFactory contextFactory;
	private EglHelperFactory eglHelperFactory;
	private int debugFlags;
	private int eglContextClientVersion;
	private boolean preserveEGLContextOnPause;
	/**
	 * Set when the view is detached and cleared on attach; it tells onAttachedToWindow that the
	 * old thread has exited and must be replaced.
	 */
	private boolean detached;

	/**
	 * This and the other forwarding methods need setRenderer first, since before that glThread is
	 * null and the call throws NullPointerException.
	 */
	public void onPause() {
		glThread.onPause();
	}

	public void setPaused(boolean paused) {
		glThread.setPaused(paused);
	}

	public boolean isPaused() {
		return glThread.isPaused();
	}

	public GLSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Stops the thread if the view is collected while still running.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (glThread != null) {
				glThread.requestExitAndWait();
			}
		} finally {
			super.finalize();
		}
	}

	private void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Falls back to 0 when the property cannot be read.
		glesVersion = SystemIntProperties.getSystemInt(context, "ro.opengles.version", 0);
	}

	public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
		preserveEGLContextOnPause = preserveOnPause;
	}

	/**
	 * Can succeed only once per instance. The defaults below replace only null fields, so
	 * factories set earlier are kept.
	 */
	public void setRenderer(Renderer renderer) {
		ensureNotStarted();

		if (surfaceFactory == null) {
			surfaceFactory = new EglConfigChooser(this, true);
		}
		if (configChooser == null) {
			configChooser = new DefaultConfigChooser(this);
		}
		if (contextFactory == null) {
			contextFactory = new DefaultContextFactory();
		}
		this.renderer = renderer;
		// The thread is created after every field is set, because it reads them back through the
		// static getters.
		glThread = new RenderThread(viewRef);
		glThread.start();
	}

	public void setWindowSurfaceFactory(WindowSurfaceFactory factory) {
		surfaceFactory = factory;
	}

	public void setEGLConfigChooser(boolean needDepth) {
		setWindowSurfaceFactory(new EglConfigChooser(this, needDepth));
	}

	public void setEGLContextClientVersion(int version) {
		// The version is read when the context is made, so it can only be set before setRenderer.
		ensureNotStarted();
		this.eglContextClientVersion = version;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		glThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		glThread.surfaceDestroyed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		glThread.onWindowResize(w, h);
	}

	public void onResume() {
		glThread.onResume();
	}

	public void requestRender() {
		glThread.requestRender();
	}

	public void queueEvent(Runnable r) {
		glThread.queueEvent(r);
	}

	/**
	 * Rebuilds the thread only if an earlier detach stopped it and a renderer exists; a first
	 * attach just clears the flag.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (detached && renderer != null) {
			// 1 is the continuous render mode
			int renderMode = 1;
			if (glThread != null) {
				renderMode = glThread.getRenderMode();
			}
			glThread = new RenderThread(viewRef);
			// Only a mode other than 1 is copied, so otherwise the new thread keeps its own
			// initial mode.
			if (renderMode != 1) {
				glThread.setRenderMode(renderMode);
			}
			glThread.start();
		}
		detached = false;
	}

	@Override
	public void onDetachedFromWindow() {
		// glThread is kept after exit so onAttachedToWindow can read its render mode.
		if (glThread != null) {
			glThread.requestExitAndWait();
		}
		detached = true;
		super.onDetachedFromWindow();
	}

	private void ensureNotStarted() {
		if (glThread != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
	}

	public static RenderThreadManager getThreadManager() {
		return threadManager;
	}

	/**
	 * Static accessors taking the view let code that holds only the view reach these private
	 * settings.
	 */
	public static Renderer getRenderer(GLSurfaceView obj) {
		return obj.renderer;
	}

	public static WindowSurfaceFactory getWindowSurfaceFactory(GLSurfaceView obj) {
		return obj.surfaceFactory;
	}

	public static ConfigChooser getConfigChooser(GLSurfaceView obj) {
		return obj.configChooser;
	}

	public static ContextFactory getContextFactory(GLSurfaceView obj) {
		return obj.contextFactory;
	}

	public static EglHelperFactory getEglHelperFactory(GLSurfaceView obj) {
		return obj.eglHelperFactory;
	}

	public static int getDebugFlags(GLSurfaceView obj) {
		return obj.debugFlags;
	}

	public static int getEGLContextClientVersion(GLSurfaceView obj) {
		return obj.eglContextClientVersion;
	}

	public static boolean isPreserveEGLContextOnPause(GLSurfaceView obj) {
		return obj.preserveEGLContextOnPause;
	}
}
