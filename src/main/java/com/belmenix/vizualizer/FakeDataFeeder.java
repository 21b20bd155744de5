/*
 * Generates synthetic spectrum frames on a background thread and pushes each into a Vizualizer
 * through updateSpectrum. getInstance hands out one shared feeder. start launches a thread running
 * run(), which waits beatInterval seconds (50 ms) and then builds one frame for the current mode.
 * BEATER gives 24 decaying noise bands with a periodic lift, and WAVER gives 96 signed samples
 * summed from sines. Muted frames are all zeros. stop ends the loop and swaps in a fresh shared
 * instance.
 */
package com.belmenix.vizualizer;

import com.milabex.DebugLog;
import com.milabex.ExceptionHandlingThread;

import java.util.Random;

public class FakeDataFeeder implements Runnable {
    /**
     * Bands per BEATER frame; WAVER frames are four times longer.
     */
    protected static int bandCount = 24;
    protected static FakeDataFeeder instance = null;
    
    protected Vizualizer vizualizer;
    
    /**
     * Both the wait between frames in seconds and the phase step, so with threshold 0.90 a beat
     * lands about every 18 frames, roughly 0.9 s.
     */
    protected float beatInterval = 0.05f;
    /**
     * Band i is scaled by 0.95^i, so the last band peaks near 0.31.
     */
    protected float bandDecay = 0.95f;
    protected float beatThreshold = 0.90f;
    protected float beatPhase = 0.0f;
    
    /**
     * Each beat adds the same lift, between 0.1 and 0.2, to every band.
     */
    protected float beatBoost = 0.1f;
    protected float beatBoostRange = 0.1f;
    
    protected boolean stopped = false;
    protected Thread feederThread = null;
    protected boolean muted = false;
    protected Mode mode = Mode.BEATER;

    public void setMuted(boolean muted) {
	this.muted = muted;
    }

    public boolean isRunning() {
	return feederThread != null && !stopped;
    }

    protected FakeDataFeeder(Vizualizer vizualizer) {
	this.vizualizer = vizualizer;
    }

    /**
     * A null argument keeps the current viewer, so a first call with null yields a feeder whose
     * frames are dropped.
     */
    public static FakeDataFeeder getInstance(Vizualizer vizualizer) {
	if (instance == null) {
	    instance = new FakeDataFeeder(vizualizer);
	}
	if (vizualizer != null) {
	    instance.vizualizer = vizualizer;
	}
	return instance;
    }

    /**
     * Always unmutes, but starts a thread only when none is running.
     */
    public synchronized void start() {
	DebugLog.debug("FakeDataFeeder", "Fake datafeeder START command");
	muted = false;	
	if (feederThread == null) {
	    DebugLog.debug("FakeDataFeeder", "Fake datafeeder ordered to start");
	    stopped = false;
	    feederThread = new ExceptionHandlingThread(this, "FakeDataFeeder");
	    feederThread.start();
	}
    }
    
    public synchronized void stop() {
	DebugLog.debug("FakeDataFeeder", "Fake datafeeder STOP command");
	if (feederThread != null) {
	    DebugLog.debug("FakeDataFeeder", "Fake datafeeder ordered to die");
	    // The old loop exits at its next check of stopped. Nulling the viewer discards any frame
	    // it still builds. The replacement instance lets a later start run on a new object.
	    this.stopped = true;
	    feederThread = null;
	    Vizualizer v = this.vizualizer;
	    this.vizualizer = null;
	    instance = new FakeDataFeeder(v);
	}
    }
    
    private float[] noiseTable;
    private int noiseIndex = 0;
    /**
     * The 10000 values in [0,1) are made on first use and then replayed in order, wrapping at the
     * end.
     */
    public float nextNoise() {
	if (noiseTable == null) {
	    noiseTable = new float[10000];
	    Random random = new Random();
	    for (int i=0; i<noiseTable.length; i++) {
		noiseTable[i] = random.nextFloat();
	    }
	}
	if (noiseIndex >= noiseTable.length) {
	    noiseIndex = 0;
	}
	float result = noiseTable[noiseIndex];
	noiseIndex++;
	return result;
    }
    
    protected void generateBeat() {
	// The phase advances even when muted or when there is no viewer.
	beatPhase += beatInterval;
	if (vizualizer != null) {
	    float background[] = new float[FakeDataFeeder.bandCount];
	    if (muted) {
		for (int i=0; i<FakeDataFeeder.bandCount; i++) {
		    background[i] = 0.0f;
		}
	    } else {
		float power = 1.0f;
		for (int i=0; i<FakeDataFeeder.bandCount; i++) {
		    background[i] = nextNoise()*power;
		    power *= bandDecay;
		}
		
		if (beatPhase >= beatThreshold) {
		    // Resets to zero rather than subtracting the threshold.
		    beatPhase = 0.0f;
		    float lift = beatBoost + beatBoostRange*nextNoise();
		    for (int i=0; i<FakeDataFeeder.bandCount; i++) {
			background[i] += lift;
		    }
		}
	    }
	    vizualizer.updateSpectrum(background);
	}
    }

    /**
     * Low components span 1 to 5 cycles across the 96 samples with amplitude 0.5/32. The high ones
     * use 10π, giving 5 to 30 cycles at 0.25/32.
     */
    protected void generateWave() {
	if (vizualizer != null) {
	    float background[] = new float[4*FakeDataFeeder.bandCount];
	    for (int i=0; i<background.length; i++) {
		background[i] = 0.0f;
	    }
	    if (!muted) {
		int COMPONENTS = 32;
		// low-frequency components
		for (int component=0; component<COMPONENTS; component++) {
		    float waves = 1.0f + 4.0f*nextNoise();
		    float offset = 3.14f*nextNoise();
		    float amp = 0.5f/COMPONENTS;
		    for (int i=0; i<background.length; i++) {
			float omega = (float)i / background.length * (2.0f * (float) Math.PI * waves);
			background[i] += Math.sin(omega + offset) * amp;
		    }
		}
		// high-frequency components
		COMPONENTS = 32;
		for (int component=0; component<COMPONENTS; component++) {
		    float waves = 1.0f + 5.0f*nextNoise();
		    float offset = 3.14f*nextNoise();
		    float amp = 0.25f/COMPONENTS;
		    for (int i=0; i<background.length; i++) {
			float omega = (float)i / background.length * (10.0f * (float) Math.PI * waves);
			background[i] += Math.sin(omega + offset) * amp;
		    }
		}
		// push values away from zero
		for (int i=0; i<background.length; i++) {
		    // Adds 0.1 to the magnitude and keeps the sign; an exact zero stays zero because
		    // signum(0) is 0.
		    background[i] = (Math.abs(background[i]) + 0.10f) * Math.signum(background[i]);
		}
		// amplify and clamp
		for (int i=0; i<background.length; i++) {
		    // Example: 0.2 times 3 is 0.6, which clamps to 0.5.
		    background[i] = Math.max(-0.5f, Math.min(0.5f, background[i]*3.0f));
		}
	    }
	    vizualizer.updateSpectrum(background);
	}
    }
    
    public enum Mode {
	BEATER,
	WAVER,
    }

    @Override
    public void run() {
	DebugLog.debug("FakeDataFeeder", "Fake datafeeder starting");
	while (!stopped) {
	    // Frames are built while holding the monitor, so start and stop wait for the current frame
	    // to finish.
	    synchronized (this) {
		try {
		    // wait releases the monitor during the pause. An interruption is only logged, and the
		    // frame is still generated.
		    wait((long)(beatInterval*1000));
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		
		switch (mode) {
		case BEATER:
		    generateBeat();
    		    break;
		case WAVER:
		    generateWave();
		    break;
		default:
		    break;
		}
	    }
	}
	DebugLog.debug("FakeDataFeeder", "Fake datafeeder dying");
    }
}
