package com.milabex;

/**
 * Preset table for bar visualizers; entries differ only in name, segment image and the last flag, which
 * is false only for the fifth.
 */
public class BarPresets {
	public static final VisualizerPreset presets[] = {
		new VisualizerPreset("Bar 1", "BarSegment.jpg", 2, 1.0f, 1.0f, 0.6f, true, true),
		new VisualizerPreset("Bar 2", "BarSegment2.jpg", 2, 1.0f, 1.0f, 0.6f, true, true),
		new VisualizerPreset("Bar 3", "BarSegment3.jpg", 2, 1.0f, 1.0f, 0.6f, true, true),
		new VisualizerPreset("Bar 4", "BarSegment4.jpg", 2, 1.0f, 1.0f, 0.6f, true, true),
		new VisualizerPreset("Bar 5", "BarSegment5.jpg", 2, 1.0f, 1.0f, 0.6f, true, false)};
}
