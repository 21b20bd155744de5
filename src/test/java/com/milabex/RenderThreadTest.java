/*
 * Runs real render threads behind GLSurfaceView instances and checks, through a counting renderer,
 * when a context is created, when a size change is reported and when frames are drawn. start
 * builds each view, fetches its glThread through WallpaperHost.get and records it. It then feeds
 * the view a created surface and a 100x200 changed surface, and returns only after the first
 * frame. Because drawing happens on another thread, waitFor polls up to five seconds for a change,
 * and steady asserts that a count holds still for 100 ms. After every test, exit stops each
 * recorded thread.
 */
package com.milabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belmenix.WallpaperHost;
import com.belmenix.opengl.utils.GLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The wallpaper's render thread rules: GLSurfaceView's RenderThread with a counting renderer. */
@RunWith(RobolectricTestRunner.class)
public class RenderThreadTest {

	/** Counts the renderer's calls and keeps the last width. */
	static class Counter implements Renderer {
		/**
		 * These are atomic because the render thread writes them while the test thread reads them.
		 */
		final AtomicInteger created = new AtomicInteger(), changed = new AtomicInteger(), drawn = new AtomicInteger();
		volatile int width;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			created.incrementAndGet();
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			width = w;
			changed.incrementAndGet();
		}

		public void onDrawFrame(GL10 gl) {
			drawn.incrementAndGet();
		}
	}

	private final List<RenderThread> threads = new ArrayList<RenderThread>();

	/** A view drawing into r in the given render mode, with a 100x200 surface. */
	private GLSurfaceView start(Counter r, int mode, boolean preserve) throws Exception {
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.setEGLContextClientVersion(2);
		view.setPreserveEGLContextOnPause(preserve);
		view.setRenderer(r);
		RenderThread thread = (RenderThread) WallpaperHost.get(view, "glThread");
		threads.add(thread);
		// The tests pass 1 for continuous drawing and 0 for drawing only on request.
		thread.setRenderMode(mode);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 100, 200);
		waitFor("first frame", () -> r.drawn.get() > 0);
		return view;
	}

	@After
	public void exit() throws InterruptedException {
		for (RenderThread t : threads) {
			// The time limit makes a thread that never stops fail the test instead of hanging it.
			assertTrue("requestExitAndWait returns", ThreadingUtility.runWithTimeLimit(t::requestExitAndWait, 2000));
			t.join(2000);
			assertFalse("thread ended", t.isAlive());
		}
	}

	@Test
	public void createdOnceChangedOnNewSizeEventsOnGlThread() throws Exception {
		Counter r = new Counter();
		GLSurfaceView view = start(r, 1, false);
		view.surfaceChanged(view.getHolder(), 0, 300, 200);
		waitFor("changed to 300", () -> r.width == 300);
		assertEquals(1, r.created.get());
		// The second size gives a second change call but no new context.
		assertEquals(2, r.changed.get());
		AtomicReference<Thread> ran = new AtomicReference<Thread>();
		view.queueEvent(() -> ran.set(Thread.currentThread()));
		waitFor("event ran", () -> ran.get() != null);
		// A queued event runs on the render thread itself.
		assertSame(threads.get(0), ran.get());
	}

	@Test
	public void whenDirtyDrawsOnlyWhenAsked() throws Exception {
		Counter r = new Counter();
		GLSurfaceView view = start(r, 0, false);
		int n = steady(r.drawn);
		view.requestRender();
		waitFor("asked frame", () -> r.drawn.get() > n);
		// One request gives exactly one frame, and then drawing stops again.
		assertEquals(n + 1, steady(r.drawn));
	}

	@Test
	public void pauseStopsResumeRestartsKeepingContextOnlyWhenPreserved() throws Exception {
		for (boolean preserve : new boolean[] { false, true }) {
			Counter r = new Counter();
			GLSurfaceView view = start(r, 1, preserve);
			view.onPause();
			int n = steady(r.drawn);
			view.onResume();
			waitFor("frames after resume", () -> r.drawn.get() > n);
			// Without preserve, resume makes a new context, so onSurfaceCreated runs twice; with
			// preserve, it runs once.
			assertEquals("contexts, preserve " + preserve, preserve ? 1 : 2, r.created.get());
		}
	}

	@Test
	public void surfaceDestroyedStopsDrawingNewSurfaceDrawsAgain() throws Exception {
		Counter r = new Counter();
		GLSurfaceView view = start(r, 1, true);
		view.surfaceDestroyed(view.getHolder());
		int n = steady(r.drawn);
		view.surfaceCreated(view.getHolder());
		waitFor("frames on the new surface", () -> r.drawn.get() > n);
		// Preserve is on, so the new surface reuses the context and there is still only one
		// creation.
		assertEquals(1, r.created.get());
	}

	/** Checks that the count stays put for 100 ms; returns it. */
	private static int steady(AtomicInteger count) throws InterruptedException {
		int n = count.get();
		Thread.sleep(100);
		assertEquals("frames went on", n, count.get());
		return n;
	}

	/** Polls c for up to 5 s. */
	private static void waitFor(String what, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!c.call() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		// The condition is checked once more after the loop, so a timeout fails with the given
		// message.
		assertTrue(what, c.call());
	}
}
