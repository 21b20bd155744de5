/*
 * Runs once per process start: it saves the application context in a static field for
 * getAppContext, then moves old settings from the default SharedPreferences into AppSettings. Most
 * keys are copied only if present and are then deleted with commit(), so they are not copied again
 * on later starts. The watch format, fake and fixed vertical keys are copied only while the
 * separate "n7wallpaper_prefs" file lacks the same key; their old entries stay. The two color
 * triples move only as complete sets, custom colors before active colors.
 */
package com.belmenix.wallpaper.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belmenix.visualizer.R;
import com.milabex.AppSettings;

public class WallpaperApplication extends Application {

	/**
	 * Null until onCreate has run; getAppContext returns whatever is stored here.
	 */
	private static Context appContext;
	private final String logTag = "n7.WallpaperApplication";
	
	public WallpaperApplication () {
		super();
	}
	
	@Override 
	public void onCreate () {
		super.onCreate();
		appContext = getApplicationContext();
		Log.d(logTag, "Application start");	
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		String key = getString(R.string.pref_selected_bubble);
		

		// The value is read as a String and deleted before AppSettings receives it; "" is returned
		// only if no String is stored.
		if(pref.contains(key)) {
			String val = pref.getString(key, "");
			
			Log.d(logTag, "Relocate sharedprefs: " + key + " : " + val);
			
			pref.edit().remove(key).commit();	
			
			AppSettings.getInstance().setSelectedBubble(val);	
		}
		
		key = getString(R.string.pref_selected_theme);

		if(pref.contains(key)) {
			String val = pref.getString(key, "");
			
			Log.d(logTag, "Relocate sharedprefs: " + key + " : " + val);

			pref.edit().remove(key).commit();	
			
			AppSettings.getInstance().setSelectedTheme(val);
		}
		
		
		key = getString(R.string.pref_pos_metadata_key);
		if(pref.contains(key)) {
			// The key was just checked, so the fallback 60 is not used for a stored int.
			int pos = pref.getInt(key, 60);
			pref.edit().remove(key).commit();
			AppSettings.getInstance().setMetadataPosition(pos);
		}
		
		key = getString(R.string.pref_pos_watch_key);
		if(pref.contains(key)) {
			int pos = pref.getInt(key, 60);
			pref.edit().remove(key).commit();
			AppSettings.getInstance().setWatchPosition(pos);
		}
		
		
		key = getString(R.string.pref_format_watch_key);
		// Opened in MODE_MULTI_PROCESS; it is only read in this method, to check whether a key of
		// the same name is already there.
		SharedPreferences appSettingsPrefs = appContext.getSharedPreferences("n7wallpaper_prefs", android.content.Context.MODE_MULTI_PROCESS);
		// The old entry is not removed, so on later starts only the check against appSettingsPrefs
		// stops another copy.
		if(pref.contains(key) && !appSettingsPrefs.contains(key)) {
			boolean val = pref.getBoolean(key, false);
				AppSettings.getInstance().setWatch24HourFormat(val);
		}
		
		// Runs even when the old key is missing, so AppSettings then receives the fallback false;
		// the fixed position below uses true.
		if(!appSettingsPrefs.contains(getString(R.string.pref_pos_fakev_key))) {
			boolean val = pref.getBoolean(getString(R.string.pref_pos_fakev_key), false);
			Log.d(logTag, "Relocate preferences Fake Visualizer. val: " + val);
			AppSettings.getInstance().setFakeVerticalPosition(val);
		}
		
		if(!appSettingsPrefs.contains(getString(R.string.pref_pos_fixv_key))) {
			boolean val = pref.getBoolean(getString(R.string.pref_pos_fixv_key), true);
			Log.d(logTag, "Relocate preferences Fix Visualizer. val: " + val);
			AppSettings.getInstance().setFixedVerticalPosition(val);	
		}
		
		if(pref.contains(getString(R.string.pref_format_watch_default_changed_key))) {
			Log.d(logTag, "Relocate default change key");
			// The stored value is ignored: when the key exists, false is always written, and the
			// old key is not removed.
			AppSettings.getInstance().setWatchFormatDefaultChanged(false);	
		}
		
		key = getString(R.string.pref_show_metadata_key);
		if(pref.contains(key)) {
			Log.d(logTag, "Relocate default change key");
			// Show-metadata and show-watch are copied on every start while their old keys exist,
			// because those keys are never deleted.
			boolean val = pref.getBoolean(key, true);
			AppSettings.getInstance().setShowMetadata(val);
		}
		
		key = getString(R.string.pref_show_watch_key);
		if(pref.contains(key)) {
			Log.d(logTag, "Relocate default change key");
			boolean val = pref.getBoolean(key, true);
			AppSettings.getInstance().setShowWatch(val);
		}
		
		key = getString(R.string.pref_bubbles_number_key);
		if(pref.contains(key)) {
			int val = 2;
			try {
				// The count is stored as text. For example "3" gives 3; "abc", or a value that is
				// not a String, throws inside the try and leaves 2.
				val = Integer.parseInt(pref.getString(getString(R.string.pref_bubbles_number_key), "2"));
			}catch (Exception e) {}
			AppSettings.getInstance().setBubblesNumber(val);
		}
		
		String [] keys = new String[]{"arg_custom_color1", "arg_custom_color2", "arg_custom_color3"};
		// Colors move only when all three keys exist; a partial set stays untouched. The custom set
		// moves first, as setCustomColors also overwrites the active colors.
		boolean foundOld = true;
		for(String s : keys) {
			if(!pref.contains(s)) {
				foundOld = false;
			}
		}
		if(foundOld) {
			AppSettings.getInstance().setCustomColors(pref.getInt(keys[0], Color.RED), pref.getInt(keys[1], Color.GREEN), pref.getInt(keys[2], Color.BLUE));
			for(String s : keys) {
				// Each key is removed in its own commit, one write per key.
				pref.edit().remove(s).commit();
			}
		}
		
		keys = new String[]{"arg_color1", "arg_color2", "arg_color3"};
		foundOld = true;
		for(String s : keys) {
			if(!pref.contains(s)) {
				foundOld = false;
			}
		}
		if(foundOld) {
			// All three keys exist here, so these fallback colors are not used for stored ints.
			AppSettings.getInstance().setColors(pref.getInt(keys[0], 0xFFF575FF), pref.getInt(keys[1], 0xFF9FE2FF), pref.getInt(keys[2], 0xFF6EE401));
			for(String s : keys) {
				pref.edit().remove(s).commit();
			}
		}
	}
	
	/**
	 * Returns null if called before onCreate.
	 */
	public static Context getAppContext() {
		return appContext;
	}
}
