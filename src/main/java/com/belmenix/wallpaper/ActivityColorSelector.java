package com.belmenix.wallpaper;

import android.app.Activity;
import android.os.Bundle;

import com.milabex.CustomColorsFragment;

/**
 * Shows CustomColorsFragment on its own screen, where dialog fragments can't host it (before API
 * 17).
 */
public class ActivityColorSelector extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				new CustomColorsFragment()).commit();
	}
}
