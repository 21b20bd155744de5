/*
 * Drives an Android Visualizer through a small state machine that runs on one worker thread.
 * Callers never touch the Visualizer directly: start, pause and setSession only append a requested
 * state to stateQueue under queueLock and notify eventLock. run() collapses the queue, takes the
 * oldest request and passes it to the handler for the current state. Each handler returns the next
 * state and an optional request to put back at the front of the queue, which is how a session
 * change walks STARTED to CHANGING_SESSION_ID to BROKEN and back to STARTED. A separate feeder
 * thread hands pendingData to the vizualizer.
 */
package com.belmenix.vizualizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.Log;

import com.milabex.DebugLog;
import com.milabex.ExceptionHandlingThread;
import com.milabex.SilenceCallback;
import com.milabex.ThreadingUtility;
import com.milabex.VisualizerDataListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class StatefulDataFeeder implements SilenceCallback, Runnable {

	public enum State {
		BROKEN, CHANGING_SESSION_ID, STARTED, STOPPED
	};

	/**
	 * Session id last reported through selectSession; onSilence uses it to leave the default
	 * session 0 and then clears it, so that switch happens only once.
	 */
	protected static int lastSessionId = 0;

	protected static Object instanceLock = new Object();
	protected static StatefulDataFeeder instance = null;

	public static int barCount = 24;

	public Context context = null;

	/**
	 * Lazily creates the single instance under instanceLock; the first call also starts the worker
	 * thread from the constructor.
	 */
	public static StatefulDataFeeder getInstance() {
		synchronized (instanceLock) {
			if (instance == null)
				instance = new StatefulDataFeeder();

			return instance;
		}
	};

	/**
	 * Current state, assigned only in run() on the worker thread; it starts as BROKEN, so the
	 * first STARTED request goes through initVisualizer.
	 */
	protected State state = State.BROKEN;

	protected Visualizer visualizer = null;

	public Vizualizer vizualizer = null;
	public float[] spectrum;

	public void setVizualizer(Vizualizer vizualizer) {
		this.vizualizer = vizualizer;
	}

	/**
	 * Session the visualizer is attached to, set on the worker thread, while requestedSession
	 * holds the id passed to setSession until a handler adopts it.
	 */
	protected int session = 0;

	public int getSession() {
		return session;
	}

	/**
	 * Only queues the change; session keeps its old value until the worker thread reaches
	 * handleChanging or handleBroken, so getSession can still return the previous id right after
	 * this call.
	 */
	public void setSession(int session) {
		synchronized (queueLock) {
			this.requestedSession = session;
			stateQueue.addLast(State.CHANGING_SESSION_ID);
		}
		synchronized (eventLock) {
			eventLock.notifyAll();
		}
	}

	public int sampleCount = 4;
	public Thread feederThread = null;
	public Object feederLock = new Object();

	// already summed data that should be passed over to vizualizer with next
	// appropriate call
	public float[] pendingData = null;

	public void pause() {
		DebugLog.debug("StatefulDataFeeder", "Vizualizer PAUSE start");
		synchronized (queueLock) {
			stateQueue.addLast(State.STOPPED);
		}
		synchronized (eventLock) {
			eventLock.notifyAll();
		}
		DebugLog.debug("StatefulDataFeeder", "Vizualizer PAUSE finish");
	}

	public void start() {
		DebugLog.debug("StatefulDataFeeder", "Vizualizer START start");
		synchronized (queueLock) {
			stateQueue.addLast(State.STARTED);
		}
		synchronized (eventLock) {
			eventLock.notifyAll();
		}
		DebugLog.debug("StatefulDataFeeder", "Vizualizer START finish");
	}

	public static void setLastSessionId(int lastSessionId) {
		StatefulDataFeeder.lastSessionId = lastSessionId;
	}

	/**
	 * The id is always recorded as lastSessionId, but a change is queued only when it differs from
	 * the session currently in use.
	 */
	public static void selectSession(int sessionId) {
		setLastSessionId(sessionId);
		if (getInstance().getSession() != sessionId)
			getInstance().setSession(sessionId);
	}

	public float level = 0;
	public long lastTime = -1;

	protected Object eventLock = new Object();
	protected Object queueLock = new Object();
	protected LinkedList<State> stateQueue = new LinkedList<State>();

	protected int requestedSession = 0;

	protected Thread thread = null;

	protected boolean highResolution = false;

	/**
	 * The worker thread that runs the state machine is started here, once, from getInstance.
	 */
	protected StatefulDataFeeder() {
		logEffects();
		thread = new ExceptionHandlingThread(this, "StatefulDataFeederThread");
		thread.start();
	}

	protected static void logEffects() {
		try {
			// Logs each audio effect the device offers; an OutOfMemoryError from the query is
			// swallowed so construction continues.
			AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
			for (int i = 0; i < effects.length; i++) {
				Log.d("Effect",
						"+" + effects[i].name + " " + effects[i].type + " "
								+ effects[i].uuid);
			}
		} catch (OutOfMemoryError e) {
		}

	}

	/**
	 * Only one feeder thread exists at a time. It sleeps on its own monitor and, when notified,
	 * hands pendingData to the vizualizer and clears it, so at most one pending frame is delivered
	 * per wake-up. An interrupt seen at the top of the loop nulls feederThread so a later call can
	 * start a new one; an interrupt during the wait ends the thread without clearing feederThread.
	 */
	protected void startFeederThread() {
		synchronized (feederLock) {
			if (feederThread == null) {
				feederThread = new ExceptionHandlingThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("StatefulDataFeeder",
								"FeederThread id " + toString() + " STARTING!!!");
						for (;;) {
							// The monitor is the feederThread object itself, so a frame is handed
							// over only when that object is notified or the 1000000 ms wait runs
							// out.
							synchronized (feederThread) {
								if (Thread.interrupted()) {
									synchronized (feederLock) {
										feederThread = null;
									}
									break;
								}
								try {
									feederThread.wait(1000000);
								} catch (InterruptedException e) {
									break;
								}
								if (pendingData != null && vizualizer != null) {
									vizualizer.updateSpectrum(pendingData);
								}
								pendingData = null;
							}
						}
					}
				}, "FeederThread");
				feederThread.start();
			}
		}
	}

	@SuppressLint("NewApi")
	protected boolean initVisualizer(final int sessionId) {
		try {
			DebugLog.debug("StatefulDataFeeder", "Initializing vizualizer for session " + sessionId);

			boolean success = false;
			if (context != null) {
				DebugLog.debug("StatefulDataFeeder",
						"Current volume (before init) == "
								+ ((AudioManager) context
										.getSystemService(Context.AUDIO_SERVICE))
										.getStreamVolume(AudioManager.STREAM_MUSIC));
			}

			// The setup runs under a 3000 ms limit; a false result is logged as a timeout and
			// visualizer is cleared, so the calling handler keeps its current state and a later
			// request can retry.
			success = ThreadingUtility.runWithTimeLimit(new Runnable() {
				@Override
				public void run() {
					visualizer = new Visualizer(sessionId);
					session = sessionId;

					visualizer.setEnabled(false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						visualizer
								.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
					}
					DebugLog.debug("StatefulDataFeeder",
							"Visualizer.getCaptureSizeRange() "
									+ Visualizer.getCaptureSizeRange()[0]
									+ ":"
									+ Visualizer.getCaptureSizeRange()[1]);
					// The capture size is 128 clamped into the device range; for example, a range
					// of 256..1024 gives 256.
					int preferedCaptureSize = 128;
					preferedCaptureSize = Math.max(
							Visualizer.getCaptureSizeRange()[0],
							Math.min(preferedCaptureSize,
									Visualizer.getCaptureSizeRange()[1]));

					visualizer.setCaptureSize(preferedCaptureSize);

					// Without high resolution, sampleCount scales with the capture size: 128 * 32
					// / 1024 = 4, or 8 for a clamped size of 256.
					sampleCount = highResolution ? 2
							: (preferedCaptureSize * 32 / 1024); // 128/1024*32
					barCount = highResolution ? 255 : 24;

					// The feeder thread is started before capture is enabled; the listener gets a
					// weak reference to this object as its SilenceCallback.
					startFeederThread();
					WeakReference<SilenceCallback> self = new WeakReference<SilenceCallback>(
							StatefulDataFeeder.this);
					// High resolution asks for waveform capture, otherwise FFT capture, at the
					// maximum rate the device allows.
					visualizer.setDataCaptureListener(
							new VisualizerDataListener(
									StatefulDataFeeder.this, self),
							Visualizer.getMaxCaptureRate(), highResolution,
							!highResolution);
					DebugLog.debug("StatefulDataFeeder", "Enabling vizualizer");
					visualizer.setEnabled(true);
				}
			}, 3000);

			if (!success) {
				Log.e("StatefulDataFeeder",
						"Initialization of vizualizer timed-out");
				visualizer = null;
			} else if (context != null) {
				DebugLog.debug("StatefulDataFeeder",
						"Current volume (after init) == "
								+ ((AudioManager) context
										.getSystemService(Context.AUDIO_SERVICE))
										.getStreamVolume(AudioManager.STREAM_MUSIC));
			}

			return success;
		} catch (Throwable e) {
			visualizer = null;
			Log.e("StatefulDataFeeder",
					"Initialization of vizualizer failed -> " + e.toString());
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Release is limited to 1000 ms; visualizer is cleared whether release finished, timed out or
	 * threw, so the next start always builds a new one.
	 */
	protected void releaseVisualizer() {
		try {
			boolean success = ThreadingUtility.runWithTimeLimit(
					new Runnable() {
						@Override
						public void run() {
							if (visualizer != null) {
								visualizer.release();
							}
						}
					}, 1000);

			if (!success) {
				DebugLog.error("StatefulDataFeeder",
						"mAndroidVisualizer.release(); timed-out");
			}

			visualizer = null;
		} catch (Exception e) {
			visualizer = null;
			Log.e("StatefulDataFeeder",
					"Exception while releasing AndroidVisualiser DataFeeder -> "
							+ e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public boolean onSilence(float silenceLevel) {
		if (silenceLevel < 5) {
			return false;
		}

		if (this.session != 0) {
			DebugLog.debug("StatefulDataFeeder",
					"Inactivity on non-zero session - switching to the default one");
			StatefulDataFeeder.setLastSessionId(0);
			StatefulDataFeeder.selectSession(0);
		} else {
			if (StatefulDataFeeder.lastSessionId > 0) {
				DebugLog.debug("StatefulDataFeeder",
						"Inactivity on session 0 - switching to the last reported one");
				int lastSessionId = StatefulDataFeeder.lastSessionId;
				// selectSession records the id, so it is cleared after the switch - avoid looping!
				StatefulDataFeeder.selectSession(lastSessionId);
				StatefulDataFeeder.setLastSessionId(0);
			} else {
				Vizualizer.reportInactivity();
			}
		}
		return true;
	}

	/**
	 * In BROKEN there is no visualizer: a session change just adopts requestedSession, and only
	 * STARTED tries to build one; STOPPED or an empty queue keeps the state BROKEN.
	 */
	protected State[] handleBroken(State desiredState) {
		if (desiredState != null) {
			switch (desiredState) {
			case CHANGING_SESSION_ID:
				this.session = this.requestedSession;

				break;

			case STARTED:
				if (initVisualizer(session)) {
					// visualizer created succesfully
					return new State[] { State.STARTED, null };
				}
				break;
			}

		}

		return new State[] { State.BROKEN, null };
	}

	/**
	 * A session change is deferred by moving to CHANGING_SESSION_ID with STOPPED put back in the
	 * queue. For STARTED, the existing visualizer is re-enabled within 3000 ms; if that times out
	 * or fails, it is released and rebuilt for the current session.
	 */
	protected State[] handleStopped(State desiredState) {
		if (desiredState != null) {
			switch (desiredState) {
			case CHANGING_SESSION_ID:
				return new State[] { State.CHANGING_SESSION_ID, State.STOPPED };
			case STARTED:
				boolean recreate = true;
				if (visualizer != null) {
					try {
						boolean success = ThreadingUtility.runWithTimeLimit(
								new Runnable() {
									@Override
									public void run() {
										visualizer.setEnabled(true);
									}
								}, 3000);

						if (success) {
							recreate = false;
							// visualizer reactivated succesfully
							return new State[] { State.STARTED, null };
						}

						DebugLog.error("StatefulDataFeeder",
								"mAndroidVisualizer.setEnabled(true); timed-out");
					} catch (Exception e) {
						Log.e("StatefulDataFeeder",
								"mAndroidVisualizer.setEnabled(true); failed -> "
										+ e.toString());
						e.printStackTrace();
					}
				}

				if (recreate) {
					if (visualizer != null) {
						releaseVisualizer();
					}
					if (initVisualizer(this.session)) {
						// visualizer created succesfully
						return new State[] { State.STARTED, null };
					}
				}

				break;
			}
		}

		return new State[] { State.STOPPED, null };
	}

	/**
	 * A session change moves to CHANGING_SESSION_ID and puts STARTED back in the queue, so capture
	 * resumes on the new session. A stop disables capture within 3000 ms; a timeout or exception
	 * releases the visualizer and falls to BROKEN, as does a missing visualizer.
	 */
	protected State[] handleStarted(State desiredState) {
		if (desiredState != null) {
			switch (desiredState) {
			case CHANGING_SESSION_ID:
				return new State[] { State.CHANGING_SESSION_ID, State.STARTED };
			case STOPPED:
				if (visualizer == null) {
					return new State[] { State.BROKEN, null };
				}
				try {
					boolean success = ThreadingUtility.runWithTimeLimit(
							new Runnable() {
								@Override
								public void run() {
									visualizer.setEnabled(false);
								}
							}, 3000);

					if (!success) {
						DebugLog.error("StatefulDataFeeder",
								"mAndroidVisualizer.setEnabled(false); timed-out");
						releaseVisualizer();
						return new State[] { State.BROKEN, null };
					}

					return new State[] { State.STOPPED, null };
				} catch (Exception e) {
					Log.e("StatefulDataFeeder",
							"mAndroidVisualizer.setEnabled(false); failed -> "
									+ e.toString());
					e.printStackTrace();
					releaseVisualizer();
					return new State[] { State.BROKEN, null };
				}
			}
		}
		return new State[] { State.STARTED, null };
	}

	/**
	 * Example: in STARTED, setSession(5) makes handleStarted return CHANGING_SESSION_ID with
	 * STARTED re-queued. This method then takes that STARTED, releases the old visualizer, sets
	 * session to 5 and returns BROKEN with STARTED again. handleBroken(STARTED) then builds the
	 * visualizer for session 5.
	 */
	protected State[] handleChanging(State desiredState) {
		// go through the broken state
		if (visualizer != null) {
			releaseVisualizer();
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.session = requestedSession;
		return new State[] { State.BROKEN, desiredState };
	}

	/**
	 * Collapses bursts of requests. Scanning from newest to oldest, only the newest start/stop is
	 * kept, plus at most one session change on each side of it. Example:
	 * STARTED;STOPPED;CHANGING;CHANGING;STARTED becomes CHANGING;STARTED.
	 */
	protected void optimizeStateQueue() {
		if (stateQueue.size() <= 1)
			return;

		// Counts each kind of request; the queue is rebuilt only when one kind appears more than
		// once.
		int stateRequests = 0;
		int sessionRequests = 0;

		Iterator<State> iterator = stateQueue.iterator();
		while (iterator.hasNext()) {
			State state = iterator.next();

			if (state == State.STARTED || state == State.STOPPED) {
				stateRequests++;
			}

			if (state == State.CHANGING_SESSION_ID) {
				sessionRequests++;
			}
		}

		// nothing to collapse
		if (stateRequests <= 1 && sessionRequests <= 1)
			return;

		String translation = "";
		iterator = stateQueue.iterator();
		while (iterator.hasNext()) {
			State state = iterator.next();
			translation += state.name() + ";";
		}

		DebugLog.debug("StatefulDataFeeder",
				"OPTIMIZING - State queue before optimization -> "
						+ translation);

		LinkedList<State> newStateQueue = new LinkedList<State>();

		boolean startStopKept = false;
		boolean sessionChangeKept = false;

		// walk from the newest request, keeping only the latest start/stop
		// and the latest session change before it
		for (int a = stateQueue.size() - 1; a >= 0; a--) {
			State state = stateQueue.get(a);

			if (state == State.STARTED || state == State.STOPPED) {
				if (startStopKept)
					continue;

				startStopKept = true;
				// Resetting the flag lets one older session change survive too, so
				// CHANGING;STARTED;CHANGING is kept whole.
				sessionChangeKept = false;
			}

			if (state == State.CHANGING_SESSION_ID) {
				if (sessionChangeKept)
					continue;

				sessionChangeKept = true;
			}

			newStateQueue.addFirst(state);
		}

		// The list is replaced, not edited in place; run() calls this while holding queueLock.
		stateQueue = newStateQueue;

		translation = "";
		iterator = stateQueue.iterator();
		while (iterator.hasNext()) {
			State state = iterator.next();
			translation += state.name() + ";";
		}

		DebugLog.debug("StatefulDataFeeder",
				"OPTIMIZING - State queue after optimization -> "
						+ translation);
	}

	@Override
	public void run() {
		for (;;) {
			try {
				State desiredState = null;
				synchronized (queueLock) {
					optimizeStateQueue();

					if (stateQueue.size() > 0) { // take next state (from the
													// top
													// of the queue)
						desiredState = stateQueue.getFirst();
						stateQueue.removeFirst();
					}
				}
				State[] newStates = null;

				// The dequeued request may be null when the queue is empty; null keeps BROKEN,
				// STARTED and STOPPED as they are, while CHANGING_SESSION_ID still moves on to
				// BROKEN.
				switch (state) {
				case BROKEN:
					newStates = handleBroken(desiredState);
					break;
				case CHANGING_SESSION_ID:
					newStates = handleChanging(desiredState);
					break;
				case STARTED:
					newStates = handleStarted(desiredState);
					break;
				case STOPPED:
					newStates = handleStopped(desiredState);
					break;
				}

				try {
					Thread.sleep(200); // let's give the system a break
				} catch (Throwable e) {
				}

				synchronized (queueLock) {
					if (newStates != null) {
						// The re-queued request goes to the front, ahead of any newer requests,
						// before the next optimizeStateQueue pass.
						state = newStates[0];
						if (newStates[1] != null) {
							stateQueue.addFirst(newStates[1]);
						}
						DebugLog.debug("StatefulDataFeeder",
								"State change - current "
										+ (state == null ? "null"
												: state.name())
										+ " desired "
										+ (newStates[1] == null ? "null"
												: newStates[1].name()));

						String translation = "";
						Iterator<State> iterator = stateQueue.iterator();
						while (iterator.hasNext()) {
							State state = iterator.next();
							translation += state.name() + ";";
						}

						DebugLog.debug("StatefulDataFeeder", "State queue -> "
								+ translation);
					}

					if (stateQueue.size() != 0)
						continue; // don't sleep, if any elements in queue
				}
				synchronized (eventLock) {
					// a request queued since the check above has already notified
					if (stateQueue.size() == 0)
						eventLock.wait(100000);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
