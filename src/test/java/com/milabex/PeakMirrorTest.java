/*
 * Unit tests, run without Robolectric, for MirrorFrameMapper and DecayingPeakTracker.
 * MirrorFrameMapper lays values out mirrored around their first value; DecayingPeakTracker keeps
 * per-band peaks that decay over time.
 */
package com.milabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The spectrum's peaks and their mirrored bar layout. */
public class PeakMirrorTest {

	@Test
	public void mirrorPutsFirstValueInTheMiddle() {
		MirrorFrameMapper mapper = new MirrorFrameMapper();
		float[] source = { 1, 2, 3 }, target = new float[5];
		// n values mirror to 2n - 1 slots, so 3 values need 5.
		assertEquals(5, mapper.mirroredLength(source));
		assertEquals(5, mapper.mirror(source, target));
		assertArrayEquals(new float[] { 3, 2, 1, 2, 3 }, target, 0f);
	}

	@Test
	public void peaksHoldDecayPerIntervalAndRestartOnNewLength() {
		DecayingPeakTracker peaks = new DecayingPeakTracker();
		float[] out = new float[2];
		peaks.accumulate(new float[] { 1f, 0.5f });
		// accumulate keeps the maximum per band: {1, 0.5} then {0.2, 0.6} gives {1, 0.6}.
		peaks.accumulate(new float[] { 0.2f, 0.6f });
		// under one interval (1/50 s) nothing decays; once it is full, one step of 0.96
		peaks.advance(0.015f);
		peaks.copyTo(out);
		assertArrayEquals(new float[] { 1f, 0.6f }, out, 0f);
		peaks.advance(0.015f);
		peaks.copyTo(out);
		// The two advances add up to 0.03 s, which completes one 0.02 s interval: 1 × 0.96 = 0.96
		// and 0.6 × 0.96 = 0.576.
		assertArrayEquals(new float[] { 0.96f, 0.576f }, out, 1e-6f);

		// Input of a different length replaces the old peaks outright instead of merging with
		// them.
		peaks.accumulate(new float[] { 0.1f, 0.2f, 0.3f });
		out = new float[3];
		peaks.copyTo(out);
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.3f }, out, 0f);
	}
}
