/*
 * Turns Android Visualizer captures, both waveform and FFT, into a per-band float array on a
 * shared StatefulDataFeeder. It hands that array to the feeder thread and tracks how long the
 * signal has stayed near silent. Each callback sizes feeder.spectrum, fills it, updates
 * feeder.level and reports it to the SilenceCallback. It then publishes the array as pendingData
 * with notifyAll and stamps feeder.lastTime. The callback is held through a WeakReference, so once
 * it is collected, silence is still counted but is only reset by sound.
 */
package com.milabex;

import android.media.audiofx.Visualizer;

import com.belmenix.vizualizer.StatefulDataFeeder;

import java.lang.ref.WeakReference;

public class VisualizerDataListener implements Visualizer.OnDataCaptureListener {
	final StatefulDataFeeder feeder;
	protected WeakReference<SilenceCallback> callback = null;
	
	public VisualizerDataListener(StatefulDataFeeder feeder, WeakReference<SilenceCallback> callback) {
		super();
		this.feeder = feeder;
		this.callback = callback;
	}
	
	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
		       int samplingRate)
	    {
		// Even with no usable data, lastTime is stamped, so the next silence increment is measured
		// from this call and not from an older capture.
		if (feeder.vizualizer == null || bytes == null || bytes.length <= 1) {
			feeder.lastTime = System.currentTimeMillis();
			return;
		}
		
	    	// There is one band per sampleCount bytes, capped at barCount. The array is
	    	// reallocated only when that count changes, so pendingData and the next capture share
	    	// the same array.
	    	int bands = Math.min(StatefulDataFeeder.barCount, bytes.length / feeder.sampleCount);
	    	 if (feeder.spectrum == null || feeder.spectrum.length != bands) {
	    		 feeder.spectrum = new float[bands];
	    	 }
	    	
	    	// Scales an unsigned 8-bit sample centred at 128 to about -0.5..0.5 (1/256); band 0 is
	    	// stored as an absolute value, the others keep their sign.
	    	feeder.spectrum[0] = Math.abs(((bytes[0] & 0xFF) - 128) * 0.00390625f);
	    	float energy = 0f;
	    	for (int i = 1; i < feeder.spectrum.length; i++) {
	    		feeder.spectrum[i] = ((bytes[feeder.sampleCount*i] & 0xFF) - 128) * 0.00390625f;
	    		energy += Math.abs(feeder.spectrum[i]);
	    	}
	    	if (feeder.spectrum[0] + energy < 0.01f) {
	    		// Adds the seconds since the last capture, clamped to 0..0.1: captures 50 ms apart
	    		// add 0.05, while a 2 s gap adds only 0.1.
	    		feeder.level += Math.max(0f, Math.min(0.1f, (System.currentTimeMillis()-feeder.lastTime)*0.001f));
	    		SilenceCallback silenceCallback = callback.get();
    			if (silenceCallback != null && silenceCallback.onSilence(feeder.level)) {
    				feeder.level = 0f;
    			}
	    	}
	    	else {
	    		feeder.level = 0f;
	    	}
	    	// notifyAll needs the feederThread monitor, which is held here, and pendingData is
	    	// assigned under the same monitor so the woken thread sees it.
	    	synchronized(feeder.feederThread) {
	    		feeder.pendingData = feeder.spectrum;
		    	synchronized(feeder.feederLock) {
		    		if (feeder.feederThread != null) {
		    			feeder.feederThread.notifyAll();
		    		}
		    	}
	    	}
	    	
	    	feeder.lastTime = System.currentTimeMillis();
	    }
	 
	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
       int samplingRate)
    {
		// Installs CrashReporter as the process-wide default handler on every FFT capture, which
		// covers threads that have no handler of their own.
		Thread.setDefaultUncaughtExceptionHandler(CrashReporter.getInstance());
		if (feeder.vizualizer == null || bytes == null || bytes.length <= 1) {
			feeder.lastTime = System.currentTimeMillis();
			return;
		}
		int bands = Math.min(StatefulDataFeeder.barCount, bytes.length / feeder.sampleCount);
		// Fewer bytes than one sampleCount step gives zero bands, which counts as silence, and
		// nothing is published.
		if (bands < 1) {
    		feeder.level += Math.max(0f, Math.min(0.1f, (System.currentTimeMillis()-feeder.lastTime)*0.001f));
    		SilenceCallback silenceCallback = callback.get();
			if (silenceCallback != null && silenceCallback.onSilence(feeder.level)) {
				feeder.level = 0f;
			}
			feeder.lastTime = System.currentTimeMillis();
			return;
		}
    	 if (feeder.spectrum == null || feeder.spectrum.length != bands) {
    		 feeder.spectrum = new float[bands];
    	 }
    	
    	float maxVal = 0f;
    	float real = (float)bytes[0];
    	// Band 0 takes only bytes[0] as its real part, with no imaginary byte.
    	feeder.spectrum[0] = (float)Math.min(100f, Math.pow(Math.max(0f, 0.5f * (float)Math.log10(real*real)), 0.5));
    	maxVal = Math.max(0f, feeder.spectrum[0]);
    	float energy = 0f;
    	for (int i = 1; i < feeder.spectrum.length; i++) {
    		int re = bytes[feeder.sampleCount*i];
    		int im = bytes[feeder.sampleCount*i + 1];
    		real = (float)(re*re+im*im);
    		// Since 0.5*log10(m squared) equals log10(m), each band is the square root of log10 of
    		// the magnitude, clamped to 0..100. For re 10 and im 0, m squared is 100, which gives
    		// 1. A zero bin gives log10(0), negative infinity, which max turns into 0.
    		feeder.spectrum[i] = (float)Math.min(100f, Math.pow(Math.max(0f, 0.5f * (float)Math.log10(real)), 0.5));
    		maxVal = Math.max(maxVal, feeder.spectrum[i]);
    		energy += feeder.spectrum[i];
    	}
    	
    	// This only ever shrinks values: with a peak of 2 every band is halved, and a peak at or
    	// below 1 leaves them unscaled.
    	if (maxVal > 1f) {
    		for (int i = 0; i < feeder.spectrum.length; i++) {
    			feeder.spectrum[i] = feeder.spectrum[i] / maxVal;
    		}
    	}
    	// energy was summed before normalization, so both this test and the 0.1 test below use the
    	// unscaled values.
    	if (feeder.spectrum[0] + energy < 0.01f) {
    		feeder.level += Math.max(0f, Math.min(0.1f, (System.currentTimeMillis()-feeder.lastTime)*0.001f));
    		SilenceCallback silenceCallback = callback.get();
			if (silenceCallback != null && silenceCallback.onSilence(feeder.level)) {
				feeder.level = 0f;
			}
    	}
    	else {
    		feeder.level = 0f;
    	}
    	
    	// near silence the first band carries the summed energy of the others
    	if (energy < 0.1f) {
    		feeder.spectrum[0] = energy;
    	}
    	synchronized(feeder.feederThread) {
    		feeder.pendingData = feeder.spectrum;
	    	synchronized(feeder.feederLock) {
	    		if (feeder.feederThread != null) {
	    			feeder.feederThread.notifyAll();
	    		}
	    	}
    	}
    	
    	// Stamped on every published frame, so the next silence increment measures the gap between
    	// captures.
    	feeder.lastTime = System.currentTimeMillis();
    }
}
