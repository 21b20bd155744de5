/*
 * Checks that WallpaperApplication.onCreate moves settings from the default shared preferences
 * into the "n7wallpaper_prefs" store that AppSettings reads. The moved keys are removed from the
 * old store, while a custom colour set with missing members stays behind. onCreate is called
 * directly, after Robolectric has already started the app, so the move runs over the values
 * written just before.
 */
package com.belmenix.wallpaper.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.belmenix.visualizer.R;
import com.milabex.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Old default-preference values move into AppSettings' store on app start. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperApplicationTest {

	@Test
	public void onCreateMovesOldSettings() {
		WallpaperApplication app = (WallpaperApplication) RuntimeEnvironment.getApplication();
		// The old store is filled with the bubble, the watch position, the three active colours
		// and all three custom colours.
		SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(app);
		old.edit().putString(app.getString(R.string.pref_selected_bubble), "bubble_old")
				.putInt(app.getString(R.string.pref_pos_watch_key), 33)
				.putInt("arg_color1", 0xFF123456).putInt("arg_color2", 0xFF654321).putInt("arg_color3", 0xFFABCDEF)
				.putInt("arg_custom_color1", 0xFF0A0B0C).putInt("arg_custom_color2", 0xFFC0B0A0)
				.putInt("arg_custom_color3", 0xFF00FF7F).commit();

		app.onCreate();

		// The new store is opened by name to check the raw bubble value; the other values are read
		// through AppSettings' getters.
		SharedPreferences moved = app.getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS);
		assertEquals("bubble_old", moved.getString(app.getString(R.string.pref_selected_bubble), null));
		assertEquals(33, AppSettings.getInstance().getWatchPosition());
		// the active colours stay the old theme's; the custom set moves beside them
		assertEquals(0xFF654321, AppSettings.getInstance().getColors()[1].getColor());
		assertEquals(0xFFC0B0A0, AppSettings.getInstance().getCustomColors()[1].getColor());
		assertFalse(old.contains(app.getString(R.string.pref_selected_bubble)));
		assertFalse(old.contains("arg_color1"));
		assertFalse(old.contains("arg_custom_color3"));

		// a partial custom set stays where it is
		old.edit().putInt("arg_custom_color1", 0xFF111111).commit();
		app.onCreate();
		assertEquals(0xFF111111, old.getInt("arg_custom_color1", 0));
	}
}
