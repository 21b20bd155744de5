package com.belmenix.vizualizer;

import static com.belmenix.vizualizer.StatefulDataFeeder.State.BROKEN;
import static com.belmenix.vizualizer.StatefulDataFeeder.State.CHANGING_SESSION_ID;
import static com.belmenix.vizualizer.StatefulDataFeeder.State.STARTED;
import static com.belmenix.vizualizer.StatefulDataFeeder.State.STOPPED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Visualizer;

import com.belmenix.vizualizer.StatefulDataFeeder.State;
import com.milabex.SilenceCallback;
import com.milabex.VisualizerDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/** The audio spectrum: the rules of StatefulDataFeeder and VisualizerDataListener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioDevice.class)
public class StatefulDataFeederTest {

	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void reset() {
		handler = Thread.getDefaultUncaughtExceptionHandler();
		clearStatics();
	}

	@After
	public void restore() {
		clearStatics();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	static void clearStatics() {
		FakeDataFeeder.getInstance(null).stop();
		FakeDataFeeder.instance = null;
		StatefulDataFeeder.instance = null;
		StatefulDataFeeder.lastSessionId = 0;
		Vizualizer.playing = false;
		Vizualizer.forceTemporaryFakeFeeder = false;
		Vizualizer.sForceFakeDataFeederOnInactivity = true;
	}

	/** Waits up to 10 s for the condition, read under the lock its writer holds. */
	static void await(Object lock, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
			synchronized (lock) {
				if (condition.call())
					return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** The audio device captures FFT bytes all of the given value. */
	private static void capture(StatefulDataFeeder f, final int value) {
		ShadowVisualizer device = Shadow.extract(f.visualizer);
		device.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] fft) {
				Arrays.fill(fft, (byte) value);
				return 0;
			}
		});
		device.triggerDataCapture();
	}

	/** Silent captures, each a second after the last, until the feeder answers the silence. */
	private static void silence(StatefulDataFeeder f) {
		int n = 0;
		do {
			f.lastTime = System.currentTimeMillis() - 1000;
			capture(f, 0);
		} while (f.level > 0 && ++n < 100);
	}

	@Test
	public void audioSpectrumReachesBars() throws Exception {
		final Vizualizer v = new Vizualizer(RuntimeEnvironment.getApplication());
		v.onResume();
		await(StatefulDataFeeder.instanceLock, () -> StatefulDataFeeder.instance != null);
		final StatefulDataFeeder f = StatefulDataFeeder.instance;
		await(f.queueLock, () -> f.state == STARTED && f.visualizer != null);
		final Visualizer first = f.visualizer;
		// 24 bands of 128 captured bytes, mirrored: 47 bars in place of the first 63
		await(f.queueLock, () -> {
			capture(f, 100);
			return v.barCount == 47;
		});
		assertEquals(1f, v.waveData[0], 1e-6f);

		StatefulDataFeeder.selectSession(7);
		await(f.queueLock, () -> f.getSession() == 7 && f.state == STARTED && f.visualizer != first);
		final Visualizer second = f.visualizer;

		// long silence on the player's session goes back to the output mix, then to the fake feeder
		Vizualizer.setPlaying(true);
		silence(f);
		await(f.queueLock, () -> f.getSession() == 0 && f.state == STARTED && f.visualizer != second);
		silence(f);
		assertTrue(Vizualizer.forceTemporaryFakeFeeder);
		await(f.queueLock, () -> f.state == STOPPED);
		v.onDrawFrame(null);
		await(Vizualizer.feederLock, () -> FakeDataFeeder.getInstance(null).isRunning());
	}

	@Test
	public void requestMadeAsWorkerGoesIdleIsTaken() throws Exception {
		final StatefulDataFeeder f = new StatefulDataFeeder();
		synchronized (f.eventLock) {
			// the worker has found the queue empty and waits for this lock to sleep on it
			while (f.thread.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			f.start();
		}
		await(f.queueLock, () -> f.state == STARTED);
	}

	/** The queue optimized from these requests, all under the queue lock so the worker never takes them. */
	private static String optimized(StatefulDataFeeder f, State... states) {
		synchronized (f.queueLock) {
			f.stateQueue = new LinkedList<State>(Arrays.asList(states));
			f.optimizeStateQueue();
			String result = f.stateQueue.toString();
			f.stateQueue.clear();
			return result;
		}
	}

	@Test
	public void optimizeStateQueueKeepsNewestRequestAndSessionChange() {
		StatefulDataFeeder f = new StatefulDataFeeder();
		assertEquals("[CHANGING_SESSION_ID, STARTED]",
				optimized(f, STARTED, STOPPED, CHANGING_SESSION_ID, CHANGING_SESSION_ID, STARTED));
		// the newest start or stop wins
		assertEquals("[STOPPED]", optimized(f, STOPPED, STARTED, STOPPED));
		// a change after the last request is kept once
		assertEquals("[STARTED, CHANGING_SESSION_ID]",
				optimized(f, STOPPED, STARTED, CHANGING_SESSION_ID, CHANGING_SESSION_ID));
		// one of each: untouched
		assertEquals("[STOPPED, CHANGING_SESSION_ID]", optimized(f, STOPPED, CHANGING_SESSION_ID));
	}

	@Test
	public void stateHandlersRebuildOnlyWhatTheStateNeeds() {
		StatefulDataFeeder f = new StatefulDataFeeder();
		f.requestedSession = 5;
		// broken: a session change only takes the id, a start makes the Visualizer on it
		assertArrayEquals(new State[] { BROKEN, null }, f.handleBroken(CHANGING_SESSION_ID));
		assertNull(f.visualizer);
		assertArrayEquals(new State[] { STARTED, null }, f.handleBroken(STARTED));
		assertEquals(5, f.getSession());
		Visualizer made = f.visualizer;

		// started or stopped: a session change goes through the change and then back
		assertArrayEquals(new State[] { CHANGING_SESSION_ID, STARTED }, f.handleStarted(CHANGING_SESSION_ID));
		assertArrayEquals(new State[] { CHANGING_SESSION_ID, STOPPED }, f.handleStopped(CHANGING_SESSION_ID));

		// stop disables, start enables the same Visualizer again
		assertArrayEquals(new State[] { STOPPED, null }, f.handleStarted(STOPPED));
		assertFalse(made.getEnabled());
		assertArrayEquals(new State[] { STARTED, null }, f.handleStopped(STARTED));
		assertSame(made, f.visualizer);
		assertTrue(made.getEnabled());

		// the change releases it and lands broken on the new session, keeping the follow-up
		f.requestedSession = 9;
		assertArrayEquals(new State[] { BROKEN, STOPPED }, f.handleChanging(STOPPED));
		assertNull(f.visualizer);
		assertEquals(9, f.getSession());
		assertArrayEquals(new State[] { BROKEN, null }, f.handleStarted(STOPPED));

		// stopped without a Visualizer: start makes a new one
		assertArrayEquals(new State[] { STARTED, null }, f.handleStopped(STARTED));
		assertNotSame(made, f.visualizer);
	}

	@Test
	public void silenceTriesLastSessionThenReportsInactivityWhilePlaying() {
		StatefulDataFeeder f = StatefulDataFeeder.getInstance();
		synchronized (f.queueLock) {
			f.session = 0;
			StatefulDataFeeder.lastSessionId = 3;
			assertFalse(f.onSilence(4.9f));
			assertEquals(0, f.stateQueue.size());
			assertTrue(f.onSilence(5f));
			assertEquals(3, f.requestedSession);
			assertEquals("[CHANGING_SESSION_ID]", f.stateQueue.toString());

			// nothing left to try: inactivity, which forces the fake feeder only while playing
			StatefulDataFeeder.lastSessionId = 0;
			assertTrue(f.onSilence(5f));
			assertFalse(Vizualizer.forceTemporaryFakeFeeder);
			Vizualizer.setPlaying(true);
			assertTrue(f.onSilence(5f));
			assertTrue(Vizualizer.forceTemporaryFakeFeeder);
			assertEquals(STOPPED, f.stateQueue.getLast());
			f.stateQueue.clear();
		}
	}

	/** A listener on a fresh feeder with its feeder thread and a Vizualizer to wake. */
	private static VisualizerDataListener listener(StatefulDataFeeder f, SilenceCallback callback) {
		f.vizualizer = new Vizualizer(RuntimeEnvironment.getApplication());
		f.startFeederThread();
		return new VisualizerDataListener(f, new WeakReference<SilenceCallback>(callback));
	}

	@Test
	public void fftAndWaveformBytesBecomeBands() {
		StatefulDataFeeder f = new StatefulDataFeeder();
		VisualizerDataListener l = listener(f, null);
		// DC, then re/im pairs every 4 bytes; the bytes between pairs are not read
		byte[] fft = { 100, 9, 9, 9, 30, 40, 9, 9, 0, 0, 9, 9, -100, 0, 9, 9 };
		l.onFftDataCapture(null, fft, 0);
		// sqrt(0.5 * log10(power)): 1.414, 1.303, 0, 1.414, divided by the largest
		assertArrayEquals(new float[] { 1f, 0.92168f, 0f, 1f }, f.spectrum, 1e-4f);
		// loud DC alone is near silence: the first band takes the others' energy
		l.onFftDataCapture(null, new byte[] { 100, 0, 0, 0, 1, 0, 0, 0 }, 0);
		assertArrayEquals(new float[] { 0f, 0f }, f.spectrum, 0f);

		// unsigned samples centred at 128: 64, 192, 128 (silence) and 0
		l.onWaveFormDataCapture(null, new byte[] { 64, 9, 9, 9, -64, 9, 9, 9, -128, 9, 9, 9, 0, 9, 9, 9 }, 0);
		assertArrayEquals(new float[] { 0.25f, 0.25f, 0f, -0.5f }, f.spectrum, 0f);
	}

	@Test
	public void silenceGrowsByCapturesAndResets() {
		StatefulDataFeeder f = new StatefulDataFeeder();
		final List<Float> heard = new ArrayList<Float>();
		final boolean[] answer = { false };
		SilenceCallback callback = new SilenceCallback() {
			@Override
			public boolean onSilence(float silence) {
				heard.add(silence);
				return answer[0];
			}
		};
		VisualizerDataListener l = listener(f, callback);
		byte[] quiet = new byte[16], loud = new byte[16];
		Arrays.fill(loud, (byte) 50);

		// at most 0.1 per capture, however long since the last one
		for (int i = 0; i < 2; i++) {
			f.lastTime = System.currentTimeMillis() - 10000;
			l.onFftDataCapture(null, quiet, 0);
		}
		assertEquals(0.2f, f.level, 1e-4f);
		l.onFftDataCapture(null, loud, 0);
		assertEquals(0f, f.level, 0f);

		// an empty capture restarts the clock, so its gap counts nothing
		f.lastTime = System.currentTimeMillis() - 10000;
		l.onFftDataCapture(null, new byte[1], 0);
		l.onFftDataCapture(null, quiet, 0);
		assertTrue(f.level < 0.05f);

		// the callback taking the silence resets it
		answer[0] = true;
		f.lastTime = System.currentTimeMillis() - 10000;
		l.onFftDataCapture(null, quiet, 0);
		assertEquals(0f, f.level, 0f);
		assertEquals(4, heard.size());
		assertEquals(0.1f, heard.get(0), 1e-4f);
	}
}
