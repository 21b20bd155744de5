/*
 * Preference screen for three custom colors, each shown as a round icon on the left, center and
 * right preferences. On creation it reads the stored colors from AppSettings and paints each icon.
 * Clicking one of the three opens a color dialog seeded with that slot's color. The chosen color
 * is broadcast, stored together with the other two slots, and painted on the clicked icon. The
 * random-color preference makes three bright opaque colors, then broadcasts, paints and stores
 * them together.
 */
package com.milabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.belmenix.opengl.utils.RGBColor;
import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.application.WallpaperApplication;

import java.util.Random;

@SuppressLint("NewApi")
public class CustomColorsFragment extends PreferenceFragment  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.colors_preference);
		
		final Preference left = findPreference(getString(R.string.pref_appearance_custom_color_left_key));
		final Preference center = findPreference(getString(R.string.pref_appearance_custom_color_center_key));
		final Preference right = findPreference(getString(R.string.pref_appearance_custom_color_right_key));
		
		// Icons are painted only when all three preferences exist in the loaded XML; if any is
		// missing, none is painted.
		if(left != null && center != null && right != null)
		{
			// getCustomColors is read at indexes 0 to 2, so it must return at least three entries;
			// left, center and right map to those indexes in that order.
			final RGBColor colors[] = AppSettings.getInstance(WallpaperApplication.getAppContext()).getCustomColors();
			
			Log.d("n7.CustomColorsFragment", "Load colors: "
					+ Integer.toHexString(colors[0].getColor()) + " : "
					+ Integer.toHexString(colors[1].getColor()) + " : "
					+ Integer.toHexString(colors[2].getColor()));
			
			// Each icon is an oval with equal intrinsic width and height of 240 pixels, which
			// makes it a circle.
			final float size = 240;
			ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
			shapeDrawable.getPaint().setColor(colors[0].getColor());
			shapeDrawable.setIntrinsicHeight((int)size);
			shapeDrawable.setIntrinsicWidth((int)size);
			
			ShapeDrawable shapeDrawable2 = new ShapeDrawable(new OvalShape());
			shapeDrawable2.getPaint().setColor(colors[1].getColor());
			shapeDrawable2.setIntrinsicHeight((int)size);
			shapeDrawable2.setIntrinsicWidth((int)size);
			
			ShapeDrawable shapeDrawable3 = new ShapeDrawable(new OvalShape());
			shapeDrawable3.getPaint().setColor(colors[2].getColor());
			shapeDrawable3.setIntrinsicHeight((int)size);
			shapeDrawable3.setIntrinsicWidth((int)size);
			
			left.setIcon(shapeDrawable);
			center.setIcon(shapeDrawable2);
			right.setIcon(shapeDrawable3);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

		final Activity activity = getActivity();

		// Without an attached activity there is no context for a dialog, so the click is reported
		// as unhandled and nothing else runs.
		if (activity == null) {
			return false;
		}

		if (preference.getKey().equals(getString(R.string.pref_appearance_custom_color_left_key))) {

			// The stored colors are read once, when the dialog opens; the listener writes slots 1
			// and 2 back from this same array and changes only slot 0.
			final RGBColor colors[] = AppSettings.getInstance(WallpaperApplication.getAppContext()).getCustomColors();
			DialogFactory.createColorDialog(activity, colors[0].getColor(), new ColorSelectedListener() {
				
				@Override
				public void onColorSelected(final int color) {
					Log.d("n7.CustomColorsFragment", "COLOR SLECTED: " + color);
					
					// The broadcast carries only the changed slot: its argument name and the new
					// color, each in a one-element array at the same index.
					PreferencesFragment.sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
							new String[] {"arg_custom_color1", },
							new int[] {color,}
							);
					
					// Stores all three colors in one call, with the new color in the first
					// position.
					AppSettings.getInstance(activity).setCustomColors(color, colors[1].getColor(), colors[2].getColor());

					final float size = 240;
					ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
					shapeDrawable.getPaint().setColor(color);
					
					shapeDrawable.setIntrinsicHeight((int)size);
					shapeDrawable.setIntrinsicWidth((int)size);
				    
					// Only the clicked preference gets a new icon; the other two keep theirs.
					preference.setIcon(shapeDrawable);
				}
			}).show();
		} else if (preference.getKey().equals(getString(R.string.pref_appearance_custom_color_center_key))) {

			// Same flow as the left slot, but for index 1 and argument arg_custom_color2.
			final RGBColor colors[] = AppSettings.getInstance(WallpaperApplication.getAppContext()).getCustomColors();
			DialogFactory.createColorDialog(activity, colors[1].getColor(), new ColorSelectedListener() {
				
				@Override
				public void onColorSelected(final int color) {		
					Log.d("n7.CustomColorsFragment", "COLOR SLECTED: " + color);
					
					PreferencesFragment.sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
							new String[] {"arg_custom_color2", },
							new int[] {color,}
							);
					
					// The new color goes in the middle position, and slots 0 and 2 come from the
					// array read when the dialog opened.
					AppSettings.getInstance(activity).setCustomColors(colors[0].getColor(), color, colors[2].getColor());

					final float size = 240;
					ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
					shapeDrawable.getPaint().setColor(color);
					
					shapeDrawable.setIntrinsicHeight((int)size);
					shapeDrawable.setIntrinsicWidth((int)size);
				    
					preference.setIcon(shapeDrawable);
				}
			}).show();
		} else if (preference.getKey().equals(getString(R.string.pref_appearance_custom_color_right_key))) {
			
			// Same flow again for index 2 and argument arg_custom_color3.
			final RGBColor colors[] = AppSettings.getInstance(WallpaperApplication.getAppContext()).getCustomColors();
			DialogFactory.createColorDialog(activity, colors[2].getColor(), new ColorSelectedListener() {
				
				@Override
				public void onColorSelected(final int color) {
					Log.d("n7.CustomColorsFragment", "COLOR SLECTED: " + color);
					
					PreferencesFragment.sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
							new String[] {"arg_custom_color3", },
							new int[] {color,}
							);
					
					// The new color goes in the last position.
					AppSettings.getInstance(activity).setCustomColors(colors[0].getColor(), colors[1].getColor(), color);
	
					final float size = 240;
					ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
					shapeDrawable.getPaint().setColor(color);
					
					shapeDrawable.setIntrinsicHeight((int)size);
					shapeDrawable.setIntrinsicWidth((int)size);
				    
					preference.setIcon(shapeDrawable);
				}
			}).show();
		} else if (preference.getKey().equals(getString(R.string.pref_appearance_random_color_key))) {
			// Seeded with the current time in milliseconds.
			Random random = new Random(System.currentTimeMillis());
			int opaqueAlpha = 0xFF000000;

			int randomColor1 = random.nextInt();
			// nextInt fills all 32 bits, and OR-ing in 0xFF000000 forces the alpha byte to opaque
			// while the low 24 bits give red, green and blue; for example, 0x12345678 becomes
			// 0xFF345678.
			int androidColor1 = opaqueAlpha | randomColor1;
			
			int randomColor2 = random.nextInt();
			int androidColor2 = opaqueAlpha | randomColor2;

			int randomColor3 = random.nextInt();
			int androidColor3 = opaqueAlpha | randomColor3;
			
			//Make brighter
			
			float[] hsvColor1 = new float[3];
			Color.colorToHSV(androidColor1, hsvColor1);
			float V = 0.3f;
			float S = 0.3f;
			
			// Saturation and value each rise by 0.3, capped at 1.0. For example, 0.4 becomes 0.7,
			// while 0.75 would reach 1.05 and becomes 1.0, as does any sum of 0.99 or more. Both
			// therefore end at 0.3 or above.
			hsvColor1[1] = (hsvColor1[1] + S >= 0.99f) ? 1.0f : hsvColor1[1] + S;
			hsvColor1[2] = (hsvColor1[2] + V >= 0.99f) ? 1.0f : hsvColor1[2] + V;
			// Rebuilds an opaque ARGB int from the unchanged hue and the raised saturation and
			// value.
			int newColor1= Color.HSVToColor(opaqueAlpha, hsvColor1);
			
			float[] hsvColor2 = new float[3];
			Color.colorToHSV(androidColor2, hsvColor2);
			
			hsvColor2[1] = (hsvColor2[1] + S >= 0.99f) ? 1.0f : hsvColor2[1] + S;
			hsvColor2[2] = (hsvColor2[2] + V >= 0.99f) ? 1.0f : hsvColor2[2] + V;

			int newColor2= Color.HSVToColor(opaqueAlpha, hsvColor2);
			
			
			float[] hsvColor3 = new float[3];

			Color.colorToHSV(androidColor3, hsvColor3);
			
			hsvColor3[1] = (hsvColor3[1] + S >= 0.99f) ? 1.0f : hsvColor3[1] + S;
			hsvColor3[2] = (hsvColor3[2] + V >= 0.99f) ? 1.0f : hsvColor3[2] + V;
			
			int newColor3= Color.HSVToColor(opaqueAlpha, hsvColor3);
			
			newColor1 |= opaqueAlpha;
			newColor2 |= opaqueAlpha;
			newColor3 |= opaqueAlpha;
			
			// One broadcast carries all three argument names, paired by index with the three new
			// colors.
			PreferencesFragment.sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
					new String[] {"arg_custom_color1", "arg_custom_color2", "arg_custom_color3"},
					new int[] {newColor1, newColor2, newColor3}
					);
			final float size = 240;
			ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
			shapeDrawable.getPaint().setColor(newColor1);
			shapeDrawable.setIntrinsicHeight((int)size);
			shapeDrawable.setIntrinsicWidth((int)size);
			
			ShapeDrawable shapeDrawable2 = new ShapeDrawable(new OvalShape());
			shapeDrawable2.getPaint().setColor(newColor2);
			shapeDrawable2.setIntrinsicHeight((int)size);
			shapeDrawable2.setIntrinsicWidth((int)size);
			
			ShapeDrawable shapeDrawable3 = new ShapeDrawable(new OvalShape());
			shapeDrawable3.getPaint().setColor(newColor3);
			shapeDrawable3.setIntrinsicHeight((int)size);
			shapeDrawable3.setIntrinsicWidth((int)size);
			
			// The preferences are looked up again here because the references found in onCreate
			// were locals.
			Preference left = findPreference(getString(R.string.pref_appearance_custom_color_left_key));
			Preference center = findPreference(getString(R.string.pref_appearance_custom_color_center_key));
			Preference right = findPreference(getString(R.string.pref_appearance_custom_color_right_key));
			
			left.setIcon(shapeDrawable);
			center.setIcon(shapeDrawable2);
			right.setIcon(shapeDrawable3);
			
			// Stored after the broadcast and the repaint, replacing all three slots at once.
			AppSettings.getInstance(activity).setCustomColors(newColor1, newColor2, newColor3);
		}

		// Every branch, including one that opened a dialog, still returns the superclass's result.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
