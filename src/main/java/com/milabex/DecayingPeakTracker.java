/*
 * Holds a running maximum per band: accumulate raises each band to the larger of its value and the
 * new one, and advance shrinks every band at a fixed rate.
 */
package com.milabex;

/**
 * Peaks are multiplied by decayFactor once per interval of elapsed time; delta is in
 * seconds.
 */
public class DecayingPeakTracker implements PeakTracker {
	protected float elapsed = 0f;
	protected float peaks[] = null;
	protected float interval = 1/50f;
	protected float decayFactor = 0.96f;

	@Override
	public void advance(float delta) {
		elapsed += delta;
		// Time keeps adding up while no peaks exist, so the first advance after data arrives
		// decays at once.
		if (elapsed < interval || peaks == null)
			return;
		// Resetting to zero drops any surplus, so a delta of 0.1 with a 0.02 interval still decays
		// only once.
		elapsed = 0f;
		for (int i = 0; i < peaks.length; i++) {
			peaks[i] *= decayFactor;
		}
	}

	@Override
	public void accumulate(float[] values) {
		// A change in the number of values starts every band again from zero.
		if (peaks == null || peaks.length != values.length) {
			peaks = new float[values.length];
			for (int i = 0; i < peaks.length; i++)
				peaks[i] = 0f;
		}
		for (int i = 0; i < peaks.length;i++)
			peaks[i] = Math.max(peaks[i], values[i]);
	}

	@Override
	public int size() {
		return peaks != null ? peaks.length : 0;
	}

	@Override
	public void copyTo(float[] target) {
		for (int i = 0; i < peaks.length; i++)
			target[i] = peaks[i];
	}

}
