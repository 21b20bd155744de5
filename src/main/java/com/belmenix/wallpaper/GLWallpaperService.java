package com.belmenix.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.service.wallpaper.WallpaperService;

import com.belmenix.opengl.utils.RGBColor;
import com.belmenix.vizualizer.StatefulDataFeeder;
import com.belmenix.vizualizer.Vizualizer;
import com.milabex.AppSettings;
import com.milabex.GLWallpaperEngine;
import com.milabex.GLWallpaperSurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The live wallpaper. Applies the settings screen's "com.belmenix.action.*" intents to the running
 * visualizer, and follows the music player's audio session and track metadata.
 */
public class GLWallpaperService extends WallpaperService {

	private static final String ACTION = "com.belmenix.action.";

	/** The surface views of this service's engines; each engine adds its own. */
	public List<WeakReference<GLWallpaperSurfaceView>> surfaceViewRefs = new ArrayList<WeakReference<GLWallpaperSurfaceView>>();

	/** What the player last told: artist, track and whether it plays. */
	private String artist, track;
	private boolean playing;

	private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int session = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
			if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
				StatefulDataFeeder.selectSession(session);
			} else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
				// The player's session is gone: back to the global output mix.
				if (StatefulDataFeeder.getInstance().getSession() == session)
					StatefulDataFeeder.selectSession(0);
			} else {
				if (intent.hasExtra("artist"))
					Vizualizer.setCustomArtist(artist = intent.getStringExtra("artist"));
				if (intent.hasExtra("track"))
					Vizualizer.setCustomTitle(track = intent.getStringExtra("track"));
				playing = intent.getBooleanExtra("playing", playing);
				Vizualizer.setPlaying(playing);
				showClockOrText();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
		filter.addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		filter.addAction("com.android.music.metachanged");
		filter.addAction("com.android.music.playstatechanged");
		registerReceiver(playerReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(playerReceiver);
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new GLWallpaperEngine(this);
	}

	/**
	 * Called by an engine once its visualizer is attached; drops the views of engines that are
	 * gone.
	 */
	public void onVisualizerReady() {
		for (Iterator<WeakReference<GLWallpaperSurfaceView>> it = surfaceViewRefs.iterator(); it.hasNext();) {
			if (it.next().get() == null)
				it.remove();
		}
	}

	/**
	 * The settings screen has already saved each value in AppSettings (Vizualizer.onResume reads
	 * them again); this makes the running visualizer show it at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		int pos = intent.getIntExtra("arg_pos", 0);
		boolean toggle = intent.getIntExtra("arg_toggle", 0) == 1;
		if (action == null || !action.startsWith(ACTION))
			return START_NOT_STICKY;
		action = action.substring(ACTION.length());
		if (action.equals("WATCH_POSITION")) {
			Vizualizer.setPositionOffset(pos);
		} else if (action.equals("ACTION_METADATA_POSITION")) {
			Vizualizer.setPositionScale(pos);
		} else if (action.equals("ACTION_BARS_POSITION")) {
			Vizualizer.setVerticalOffset(pos / 200f);
		} else if (action.equals("ACTION_COLOR_SET")) {
			int[] c = readColors(intent, "arg_color", AppSettings.getInstance().getColors());
			AppSettings.getInstance().setColors(c[0], c[1], c[2]);
		} else if (action.equals("ACTION_CUSTOM_COLOR_SET")) {
			// Colours the intent leaves out stay as saved; the custom palette becomes the active one.
			int[] c = readColors(intent, "arg_custom_color", AppSettings.getInstance().getCustomColors());
			AppSettings.getInstance().setCustomColors(c[0], c[1], c[2]);
		} else if (action.equals("ACTION_FLOATER_SET")) {
			Vizualizer.setFloaterIndex(intent.getIntExtra("arg_index", 0));
		} else if (action.equals("SHOW_METADATA") || action.equals("HIDE_METADATA")) {
			Vizualizer.setTextEnabled(action.equals("SHOW_METADATA"));
			showClockOrText();
		} else if (action.equals("SHOW_WATCH") || action.equals("HIDE_WATCH")) {
			Vizualizer.setWatchEnabled(action.equals("SHOW_WATCH"));
		} else if (action.equals("24_FORMAT") || action.equals("12_FORMAT")) {
			Vizualizer.set24HourClock(action.equals("24_FORMAT"));
		} else if (action.equals("ACTION_SHOW_BARS")) {
			Vizualizer.setBarsEnabled(toggle);
		} else if (action.equals("ACTION_PULSING_FLOATERS")) {
			Vizualizer.setWaveformEnabled(toggle);
		} else if (action.equals("ACTION_FORCE_FAKE_VISUALIZER")) {
			Vizualizer.setPreviewMode(toggle);
		} else if (action.equals("ACTION_FORCE_FIX_VISUALIZER")) {
			Vizualizer.setFakeFeederOnInactivity(toggle);
		}
		// SET_NUMBER_OF_BUBBLES: Vizualizer has no setter for it; onResume reads it from AppSettings.
		return START_NOT_STICKY;
	}

	/**
	 * Reads the colours prefix1..prefix3 (a missing one keeps its current value) and hands them to
	 * the visualizer.
	 */
	private int[] readColors(Intent intent, String prefix, RGBColor[] current) {
		int[] c = new int[3];
		for (int i = 0; i < 3; i++)
			c[i] = intent.getIntExtra(prefix + (i + 1), current[i].getColor());
		Vizualizer.setPendingColors(new RGBColor(c[0]), new RGBColor(c[1]), new RGBColor(c[2]));
		return c;
	}

	/**
	 * The clock shows unless metadata is enabled and something plays with an artist or title, as
	 * Vizualizer.onResume decides.
	 */
	private void showClockOrText() {
		Vizualizer.setPendingVisible(!AppSettings.getInstance().isShowMetadata() || !playing
				|| ((artist == null || artist.equals("")) && (track == null || track.equals(""))));
	}
}
