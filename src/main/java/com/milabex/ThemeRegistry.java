package com.milabex;

import android.content.Context;

import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.application.WallpaperApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The colour themes and floater styles the settings screen offers, by preference key (the keys of
 * the visualization preference xmls).
 */
public class ThemeRegistry {

	private static ThemeRegistry instance;

	/** Theme key to its three ARGB colours (left, center, right), in settings order. */
	private final LinkedHashMap<String, int[]> themes = new LinkedHashMap<String, int[]>();

	/** Key i is the floater style of TexturePresets.presets[i]. */
	private final List<String> bubbleKeys = Arrays.asList("bubble_ring", "bubble_bar1", "bubble_bar5",
			"bubble_bar3", "bubble_bar4", "bubble_bar6", "bubble_bokeh", "bubble_bubble", "bubble_dandelion",
			"bubble_flower", "bubble_heart", "bubble_hexagon", "bubble_hexagon_blur", "bubble_line_blur",
			"bubble_milk", "bubble_pentagon", "bubble_quadro", "bubble_snowflake", "bubble_star_blur",
			"bubble_skull", "bubble_custom", "bubble_custom_blend");

	private ThemeRegistry(Context context) {
		// springaura holds AppSettings' default colours, mpower those of PreferencesFragment; the
		// rest are the colour groups of VizualizerSurfaceViewActivity.palette.
		themes.put(context.getString(R.string.pref_appearance_theme_springaura_key), new int[] {
				0xFFF575FF, 0xFF9FE2FF, 0xFF6EE401 });
		themes.put(context.getString(R.string.pref_appearance_theme_mpower_key), new int[] {
				0xFF7EF0FF, 0xFF002464, 0xFFBB0500 });
		themes.put("theme_sunset", new int[] { 0xFFFF6F02, 0xFFFFFF00, 0xFFFF6E00 });
		themes.put("theme_violet", new int[] { 0xFF6202FF, 0xFFF100FF, 0xFF6100FF });
		themes.put("theme_fire", new int[] { 0xFFFF0221, 0xFFFF6000, 0xFFFF001D });
		themes.put("theme_lime", new int[] { 0xFFF6FF02, 0xFF73FF00, 0xFFE6FF00 });
		themes.put("theme_aqua", new int[] { 0xFF02FF9D, 0xFF00DCFF, 0xFF00FF9C });
	}

	public static synchronized ThemeRegistry getInstance() {
		if (instance == null) {
			instance = new ThemeRegistry(WallpaperApplication.getAppContext());
		}
		return instance;
	}

	public List<String> getThemeNames() {
		return new ArrayList<String>(themes.keySet());
	}

	/**
	 * The theme's three colours, or null for a key that is no theme.
	 */
	public int[] getColors(String key) {
		return themes.get(key);
	}

	public List<String> getBubbleKeys() {
		return bubbleKeys;
	}
}
