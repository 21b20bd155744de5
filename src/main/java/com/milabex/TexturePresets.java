/*
 * Texture presets in the same VisualizerPreset form as BarPresets, using 0.5f and 0.8f where
 * BarPresets uses 1.0f and 0.6f. The images include a ring, bar segment images, textures under
 * textures/<name>/image.png and an image read from external storage.
 */
package com.milabex;

import android.os.Environment;

public class TexturePresets {
	/**
	 * Display names repeat, so the many entries labelled Bar 6 differ only by image path. The
	 * hexagon_blur entry is the only one that uses 1.4f as its fourth argument. The
	 * external-storage path is built once, when the class initializes, and the last two entries
	 * differ only in their final flag.
	 */
	public static final VisualizerPreset presets[] = {
		new VisualizerPreset("Ring 1", "Ring.png", 2, 1.0f, 0.5f, 0.8f, true, true),

		new VisualizerPreset("Bar 1", "BarSegment.jpg", 2, 1.0f, 0.5f, 0.8f, true, true),
		new VisualizerPreset("Bar 5", "BarSegment6.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 3", "BarSegment3.jpg", 2, 1.0f, 0.5f, 0.8f, true, true),
		new VisualizerPreset("Bar 4", "BarSegment4.jpg", 2, 1.0f, 0.5f, 0.8f, true, true),
		new VisualizerPreset("Bar 6", "BarSegment12.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/bokeh/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/bubble/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/dandelion/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/flower/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/heart/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/hexagon/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/hexagon_blur/image.png", 2, 1.4f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/line_blur/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/milk/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/pentagon/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/quadro/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/snowflake/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/star_blur/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 6", "textures/skull/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 7", "file://"+Environment.getExternalStorageDirectory()+"/visualizer_texture/image.png", 2, 1.0f, 0.5f, 0.8f, true, false),
		new VisualizerPreset("Bar 7", "file://"+Environment.getExternalStorageDirectory()+"/visualizer_texture/image.png", 2, 1.0f, 0.5f, 0.8f, true, true)
	};
}
