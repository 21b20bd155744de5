/*
 * Shows the main layout and keeps the screen bright while the activity is in the foreground,
 * taking the wake lock in onResume and giving it back in onPause.
 */
package com.belmenix.vizualizer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;

import com.belmenix.opengl.utils.RGBColor;
import com.belmenix.visualizer.R;

public class VizualizerSurfaceViewActivity extends Activity {

	/**
	 * Created once in onCreate; acquired and released in pairs by onResume and onPause.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Six groups of three colours each, every RGB component in the 0..1 range.
	 */
	protected RGBColor[][] palette = new RGBColor[][] {
			{
					new RGBColor(0.9607843f, 0.45882353f, 1.0f),
					new RGBColor(0.62352943f, 0.8862745f, 1.0f),
					new RGBColor(0.43137255f, 0.89411765f, 0.003921569f) },
			{ new RGBColor(1.0f, 0.43529412f, 0.007843138f),
					new RGBColor(1.0f, 1.0f, 0.0f),
					new RGBColor(1.0f, 0.43137255f, 0.0f) },
			{ new RGBColor(0.38431373f, 0.007843138f, 1.0f),
					new RGBColor(0.94509804f, 0.0f, 1.0f),
					new RGBColor(0.38039216f, 0.0f, 1.0f) },
			{ new RGBColor(1.0f, 0.007843138f, 0.12941177f),
					new RGBColor(1.0f, 0.3764706f, 0.0f),
					new RGBColor(1.0f, 0.0f, 0.11372549f) },
			{ new RGBColor(0.9647059f, 1.0f, 0.007843138f),
					new RGBColor(0.4509804f, 1.0f, 0.0f),
					new RGBColor(0.9019608f, 1.0f, 0.0f) },
			{ new RGBColor(0.007843138f, 1.0f, 0.6156863f),
					new RGBColor(0.0f, 0.8627451f, 1.0f),
					new RGBColor(0.0f, 1.0f, 0.6117647f) },
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held; it is only
		// created here and is not acquired until onResume.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"VizualizerSurfaceViewActivity");
	}

	@Override
	public boolean onTouchEvent(MotionEvent et) {
		return super.onTouchEvent(et);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releasing here mirrors the acquire in onResume, so the lock is held only between
		// onResume and onPause.
		if (wakeLock != null)
			wakeLock.release();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (wakeLock != null)
			wakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
