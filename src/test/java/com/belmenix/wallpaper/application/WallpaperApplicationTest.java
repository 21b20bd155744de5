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

/** J1: old default-preference values move into AppSettings' store on app start. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperApplicationTest {

	@Test
	public void onCreateMovesOldSettings() {
		WallpaperApplication app = (WallpaperApplication) RuntimeEnvironment.getApplication();
		SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(app);
		old.edit().putString(app.getString(R.string.pref_selected_bubble), "bubble_old")
				.putInt(app.getString(R.string.pref_pos_watch_key), 33)
				.putInt("arg_color1", 0xFF010203).putInt("arg_color2", 0xFF040506).putInt("arg_color3", 0xFF070809)
				.putInt("arg_custom_color1", 0xFF111111).putInt("arg_custom_color2", 0xFF222222)
				.commit();

		app.onCreate();

		SharedPreferences moved = app.getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS);
		assertEquals("bubble_old", moved.getString(app.getString(R.string.pref_selected_bubble), null));
		assertEquals(33, AppSettings.getInstance().getWatchPosition());
		assertEquals(0xFF040506, AppSettings.getInstance().getColors()[1].getColor());
		assertFalse(old.contains(app.getString(R.string.pref_selected_bubble)));
		assertFalse(old.contains("arg_color1"));
		// a partial custom set stays where it is
		assertEquals(0xFF111111, old.getInt("arg_custom_color1", 0));
	}
}
