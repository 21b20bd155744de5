package com.belmenix.vizualizer;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the phone's audio device, which can't be had under Robolectric (there the
 * Visualizer's native capture size range is null). It reports the usual 128..1024 byte range; the
 * captured bytes come from ShadowVisualizer's setSource and triggerDataCapture. Use with
 * {@code @Config(shadows = ShadowAudioDevice.class)}.
 */
@Implements(Visualizer.class)
public class ShadowAudioDevice extends ShadowVisualizer {
	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] { 128, 1024 };
	}
}
