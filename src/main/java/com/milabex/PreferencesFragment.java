/*
 * Builds and drives the wallpaper's settings screen. It loads the full or the basic preference XML
 * depending on the pro license, paints color icons for the custom-color slots and the registered
 * themes, and makes the theme and floater checkboxes behave as single-choice groups. Clicks open
 * position sliders, color pickers, the live wallpaper chooser or the purchase flow, and changes to
 * stored preferences arrive through the shared-preferences listener. Both paths save the new value
 * in AppSettings and then send it to GLWallpaperService as a started-service Intent, carrying an
 * action string and int extras built by the static send helpers. The change listener is registered
 * only between onResume and onPause.
 */
package com.milabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.Log;

import com.belmenix.opengl.utils.RGBColor;
import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.GLWallpaperService;
import com.belmenix.wallpaper.application.WallpaperApplication;

import java.util.HashMap;
import java.util.Random;

/**
 * Fragment that is both the preference UI and its own SharedPreferences change listener. The
 * NewApi suppression covers the framework PreferenceFragment calls it makes.
 */
@SuppressLint("NewApi")
public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Maps a theme key to three ARGB colors and is filled by registerMpowerTheme. The theme icons
     * and theme broadcasts in this class read their colors from ThemeRegistry instead.
     */
    public HashMap<String, int[]> themeColors = new HashMap<String, int[]>();

    /**
     * getString resolves the key from resources, so the fragment must already be attached;
     * onCreate calls this right after super.onCreate.
     */
    public void registerMpowerTheme() {
        themeColors.put(getString(R.string.pref_appearance_theme_mpower_key), new int[] {
                0xFF7EF0FF, 0xFF002464, 0xFFBB0500 });
    }

    /**
     * Order matters here: preferences must be added from XML before any findPreference call,
     * because every lookup below returns null until the hierarchy exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerMpowerTheme();
        // full preferences only when pro version is enabled:
        if (LicenseManager.getInstance().hasProVersion()) {
            // The pro license loads the full variants of both screens. Each
            // addPreferencesFromResource call adds to the same hierarchy, so both files' keys are
            // searchable afterwards.
            addPreferencesFromResource(R.xml.visualization_preference_full);
            addPreferencesFromResource(R.xml.main_preference_full);
        } else {
            addPreferencesFromResource(R.xml.visualization_preference);
            addPreferencesFromResource(R.xml.main_preference);
        }

        // Icons are set only when all three slot preferences are found in the loaded XML; if any
        // one is missing, the whole block is skipped.
        Preference colorLeft = findPreference(getString(R.string.pref_appearance_custom_color_left_key));
        Preference colorCenter = findPreference(getString(R.string.pref_appearance_custom_color_center_key));
        Preference colorRight = findPreference(getString(R.string.pref_appearance_custom_color_right_key));
        if (colorLeft != null && colorCenter != null && colorRight != null) {
            // The result is indexed 0, 1 and 2 for left, center and right, so getCustomColors must
            // return at least three entries.
            RGBColor[] customColors = AppSettings.getInstance(WallpaperApplication.getAppContext())
                    .getCustomColors();
            Log.d("n7.FragmentPreferences", "Load colors: " + Integer.toHexString(customColors[0].getColor())
                    + " : " + Integer.toHexString(customColors[1].getColor()) + " : "
                    + Integer.toHexString(customColors[2].getColor()));
            // Each preview is a 240x240 oval filled with the slot color. The click handlers repeat
            // the same recipe, so a newly picked color replaces the icon with a matching shape.
            ShapeDrawable sdLeft = new ShapeDrawable(new OvalShape());
            sdLeft.getPaint().setColor(customColors[0].getColor());
            sdLeft.setIntrinsicHeight(240);
            sdLeft.setIntrinsicWidth(240);

            ShapeDrawable sdCenter = new ShapeDrawable(new OvalShape());
            sdCenter.getPaint().setColor(customColors[1].getColor());
            sdCenter.setIntrinsicHeight(240);
            sdCenter.setIntrinsicWidth(240);

            ShapeDrawable sdRight = new ShapeDrawable(new OvalShape());
            sdRight.getPaint().setColor(customColors[2].getColor());
            sdRight.setIntrinsicHeight(240);
            sdRight.setIntrinsicWidth(240);

            colorLeft.setIcon(sdLeft);
            colorCenter.setIcon(sdCenter);
            colorRight.setIcon(sdRight);
        }

        // Theme checkboxes:
        String selectedTheme = AppSettings.getInstance().getSelectedTheme();
        Log.d("n7.FragmentPreferences", "Selected theme: " + selectedTheme);
        // Checks the box of the stored theme and clears every other theme box, so the screen opens
        // in step with AppSettings.
        updateThemeCheckboxes(selectedTheme);

        for (String themeName : ThemeRegistry.getInstance().getThemeNames()) {
            Preference themePreference = findPreference(themeName);
            if (themePreference != null) {
                // mutate gives each theme its own copy of the shared layer drawable. Without it,
                // recoloring the three shapes for one theme would also repaint the icons of themes
                // already handled in this loop.
                LayerDrawable layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.theme_aqua)
                        .mutate();
                GradientDrawable gd1 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_first);
                GradientDrawable gd2 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_second);
                GradientDrawable gd3 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_third);
                // A theme for which the registry returns no colors keeps the icon from the XML.
                // Otherwise the first, second and third layers take colors 0, 1 and 2.
                int colors[] = ThemeRegistry.getInstance().getColors(themeName);
                if (colors != null) {
                    gd1.setColor(colors[0]);
                    gd2.setColor(colors[1]);
                    gd3.setColor(colors[2]);
                    themePreference.setIcon(layerDrawable);
                }
            }
        }

        // Floater checkboxes:
        String selectedFloater = AppSettings.getInstance().getSelectedBubble();
        // Same single-choice setup as the themes: only the stored floater's box ends up checked.
        updateFloaterCheckboxes(selectedFloater);

        // Set summary for bubbles number:
        int bubblesNumber = AppSettings.getInstance().getBubblesNumber();
        String[] bubblesStrings = getResources().getStringArray(R.array.bubbles_number_array);
        Preference prefBubblesNo = findPreference(getString(R.string.pref_bubbles_number_key));
        // The stored bubble count is an index into the label array, so it must lie between 0 and
        // the array length minus one; a stored 2, for example, shows the third label as the
        // summary.
        prefBubblesNo.setSummary(bubblesStrings[bubblesNumber]);

        // 24 hour format:
        if (AppSettings.getInstance().isWatchFormatDefaultChanged()) {
            // While the default-changed flag is set, the checkbox follows the system 12/24-hour
            // setting. onSharedPreferenceChanged clears the flag when the user toggles the box,
            // after which the saved choice is left alone.
            CheckBoxPreference watch24Format = (CheckBoxPreference) findPreference(getString(R.string.pref_format_watch_key));
            boolean b24Format = DateFormat.is24HourFormat(getActivity());
            watch24Format.setChecked(b24Format);
        }
    }

    /**
     * Dispatches on the clicked key. Every branch falls through to the superclass call at the end,
     * so that return value decides whether the click counts as handled.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        final Activity activity = getActivity();
        // Dialogs and intents all need the host activity, so a detached fragment reports the click
        // as unhandled.
        if (activity == null)
            return false;

        String key = preference.getKey();
        if (preference != null) {

            if (preference.getKey().equals(getString(R.string.pref_help_key))) {
                Intent intent = new Intent();
                // Above API 15 the intent names GLWallpaperService as the extra component, so the
                // system preview opens directly on this wallpaper. Older releases get only the
                // generic chooser.
                if (Build.VERSION.SDK_INT > 15) {
                    intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                    String packageName = WallpaperApplication.getAppContext().getPackageName();
                    String className = GLWallpaperService.class.getCanonicalName();
                    intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(packageName,
                            className));

                } else {
                    intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                }

                // Any exception from starting the activity, not only a missing handler, falls back
                // to a dialog with manual instructions.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("How to set wallpaper");
                    alertDialog.setMessage(getString(R.string.pref_help_setwallpaper));
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.create().show();
                }
            } else if (preference.getKey().equals(getString(R.string.pref_pos_watch_key))) {
                // When the seek dialog reports a value, the listener first stores the position in
                // AppSettings and then pushes it to the service under arg_pos. The dialog opens at
                // the currently stored position.
                SeekValueListener listener = new SeekValueListener() {
                    @Override
                    public void onSeekValueSet(int value) {
                        AppSettings.getInstance().setWatchPosition(value);
                        sendIntExtra(activity, "com.belmenix.action.WATCH_POSITION", "arg_pos",
                                value);
                    }
                };
                DialogFactory.createSeekDialog(activity, "Clock vertical position", null,
                        AppSettings.getInstance().getWatchPosition(), listener).show();
            } else if (preference.getKey().equals(getString(R.string.pref_pos_metadata_key))) {
                // Same pattern as the clock slider, for the metadata position and its own action
                // string.
                SeekValueListener listener = new SeekValueListener() {
                    @Override
                    public void onSeekValueSet(int value) {
                        AppSettings.getInstance().setMetadataPosition(value);
                        sendIntExtra(activity, "com.belmenix.action.ACTION_METADATA_POSITION", "arg_pos",
                                value);
                    }
                };
                DialogFactory.createSeekDialog(activity, "Metadata vertical position", null,
                        AppSettings.getInstance().getMetadataPosition(), listener).show();
            } else if (preference.getKey().equals(getString(R.string.pref_pos_bars_key))) {
                // Same pattern again, for the bar position.
                SeekValueListener listener = new SeekValueListener() {
                    @Override
                    public void onSeekValueSet(int value) {
                        AppSettings.getInstance().setBarPosition(value);
                        sendIntExtra(activity, "com.belmenix.action.ACTION_BARS_POSITION", "arg_pos", value);
                    }
                };
                // Read back from AppSettings, where the listener saves it (40 by default).
                DialogFactory.createSeekDialog(activity, "Bars vertical position", null,
                        AppSettings.getInstance().getBarPosition(), listener).show();
            }

            else if (preference.getKey().equals(getString(R.string.pref_appearance_custom_color_left_key))) {
                // The colors are read once, when the dialog opens. The listener writes the picked
                // color into the left slot and rewrites center and right from this snapshot.
                RGBColor[] customColors = AppSettings.getInstance(WallpaperApplication.getAppContext())
                        .getCustomColors();

                ColorSelectedListener listener = new ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        Log.d("n7.FragmentPreferences", "COLOR SLECTED: " + color);

                        // Only the changed slot is sent, under arg_custom_color1; the other two
                        // color extras are absent from this intent.
                        sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
                                new String[] { "arg_custom_color1" },
                                new int[] { color });

                        AppSettings.getInstance(activity).setCustomColors(color, customColors[1].getColor(),
                                customColors[2].getColor());

                        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                        sd.getPaint().setColor(color);
                        sd.setIntrinsicHeight(240);
                        sd.setIntrinsicWidth(240);
                        // preference is the clicked slot, captured as final, so its icon is
                        // replaced by a fresh oval in the new color.
                        preference.setIcon(sd);

                    }
                };
                DialogFactory.createColorDialog(activity, customColors[0].getColor(), listener).show();

            } else if (preference.getKey().equals(getString(R.string.pref_appearance_custom_color_center_key))) {
                // Center slot: the picked color goes to index 1 of the stored colors and is sent
                // as arg_custom_color2, while the left and right colors come from the snapshot.
                RGBColor[] customColors = AppSettings.getInstance(WallpaperApplication.getAppContext())
                        .getCustomColors();

                ColorSelectedListener listener = new ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        Log.d("n7.FragmentPreferences", "COLOR SLECTED: " + color);

                        sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
                                new String[] { "arg_custom_color2" },
                                new int[] { color });

                        AppSettings.getInstance(activity).setCustomColors(customColors[0].getColor(), color,
                                customColors[2].getColor());

                        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                        sd.getPaint().setColor(color);
                        sd.setIntrinsicHeight(240);
                        sd.setIntrinsicWidth(240);
                        preference.setIcon(sd);

                    }
                };
                DialogFactory.createColorDialog(activity, customColors[1].getColor(), listener).show();
            } else if (preference.getKey().equals(getString(R.string.pref_appearance_custom_color_right_key))) {
                // Right slot: the picked color goes to index 2 and is sent as arg_custom_color3,
                // while the left and center colors come from the snapshot.
                RGBColor[] customColors = AppSettings.getInstance(WallpaperApplication.getAppContext())
                        .getCustomColors();

                ColorSelectedListener listener = new ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        Log.d("n7.FragmentPreferences", "COLOR SLECTED: " + color);

                        sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
                                new String[] { "arg_custom_color3" },
                                new int[] { color });

                        AppSettings.getInstance(activity).setCustomColors(customColors[0].getColor(),
                                customColors[1].getColor(), color);

                        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                        sd.getPaint().setColor(color);
                        sd.setIntrinsicHeight(240);
                        sd.setIntrinsicWidth(240);
                        preference.setIcon(sd);

                    }
                };
                DialogFactory.createColorDialog(activity, customColors[2].getColor(), listener).show();
            } else if (preference.getKey().equals(getString(R.string.pref_appearance_random_color_key))) {
                // Generates three random opaque colors, brightens them and applies them to all
                // three custom slots at once.
                RateDialogs.recordSignificantEvent(activity);
                // The generator is seeded from the clock, so two clicks within the same
                // millisecond produce the same three colors.
                Random random = new Random(System.currentTimeMillis());
                int color1_R = random.nextInt();
                int color2_R = random.nextInt();
                int color3_R = random.nextInt();
                // OR with 255 << 24 forces the alpha byte to 0xFF, turning each random int into an
                // opaque ARGB color.
                color1_R |= 255 << 24;
                color2_R |= 255 << 24;
                color3_R |= 255 << 24;

                float[] color1_HSV = new float[3];
                Color.colorToHSV(color1_R, color1_HSV);
                // Saturation and value each rise by 0.3 and are clamped to 1.0 once the sum
                // reaches 0.99. For example, a saturation of 0.5 becomes 0.8, 0.68 becomes 0.98,
                // and 0.7 becomes 1.0. This pushes random picks away from grayish and dark tones,
                // while the hue is kept.
                color1_HSV[1] = (color1_HSV[1] + 0.3f) >= 0.99f ? 1.0f : color1_HSV[1] + 0.3f;
                color1_HSV[2] = (color1_HSV[2] + 0.3f) >= 0.99f ? 1.0f : color1_HSV[2] + 0.3f;
                // HSVToColor rebuilds the ARGB int from the adjusted HSV, with full alpha.
                color1_R = Color.HSVToColor(0xff000000, color1_HSV);

                float[] color2_HSV = new float[3];
                Color.colorToHSV(color2_R, color2_HSV);
                color2_HSV[1] = (color2_HSV[1] + 0.3f) >= 0.99f ? 1.0f : color2_HSV[1] + 0.3f;
                color2_HSV[2] = (color2_HSV[2] + 0.3f) >= 0.99f ? 1.0f : color2_HSV[2] + 0.3f;
                color2_R = Color.HSVToColor(0xff000000, color2_HSV);

                float[] color3_HSV = new float[3];
                Color.colorToHSV(color3_R, color3_HSV);
                color3_HSV[1] = (color3_HSV[1] + 0.3f) >= 0.99f ? 1.0f : color3_HSV[1] + 0.3f;
                color3_HSV[2] = (color3_HSV[2] + 0.3f) >= 0.99f ? 1.0f : color3_HSV[2] + 0.3f;
                color3_R = Color.HSVToColor(0xff000000, color3_HSV);

                // Alpha is forced again, so every color sent and stored is opaque.
                int color1 = color1_R | 0xff000000;
                int color2 = color2_R | 0xff000000;
                int color3 = color3_R | 0xff000000;
                // Unlike the single-slot pickers, this intent carries all three custom color
                // extras at once.
                sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET",
                        new String[] { "arg_custom_color1", "arg_custom_color2",
                                "arg_custom_color3" }, new int[] { color1, color2, color3 });

                ShapeDrawable sd1 = new ShapeDrawable(new OvalShape());
                sd1.getPaint().setColor(color1);
                sd1.setIntrinsicHeight(240);
                sd1.setIntrinsicWidth(240);

                ShapeDrawable sd2 = new ShapeDrawable(new OvalShape());
                sd2.getPaint().setColor(color2);
                sd2.setIntrinsicHeight(240);
                sd2.setIntrinsicWidth(240);

                ShapeDrawable sd3 = new ShapeDrawable(new OvalShape());
                sd3.getPaint().setColor(color3);
                sd3.setIntrinsicHeight(240);
                sd3.setIntrinsicWidth(240);
                // The clicked preference is the random button, not a slot, so the three slot
                // preferences are looked up again to receive their new icons.
                Preference colorLeft = findPreference(getString(R.string.pref_appearance_custom_color_left_key));
                Preference colorCenter = findPreference(getString(R.string.pref_appearance_custom_color_center_key));
                Preference colorRight = findPreference(getString(R.string.pref_appearance_custom_color_right_key));

                colorLeft.setIcon(sd1);
                colorCenter.setIcon(sd2);
                colorRight.setIcon(sd3);

                // The three colors are stored after the service is told, so the settings and the
                // running wallpaper end up with the same values.
                AppSettings.getInstance(activity).setCustomColors(color1, color2, color3);

            } else if (preference.getKey().equals("pref_dev_extra")) {
                // Asks the system for the audio-effect control panel with audio session 0 and
                // request code 0.
                Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
                try {
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    // This device has no effect control panel, so there is nothing to open.
                }
            } else if (ThemeRegistry.getInstance().getThemeNames().contains(key)) {
                // A registry theme was tapped. The handler records the event, stores the key,
                // moves the single check to it and sends its three colors with the plain color-set
                // action, not the custom one.
                RateDialogs.recordSignificantEvent(activity);
                saveTheme(preference.getKey());
                Log.d("n7.FragmentPreferences", "New set function");
                updateThemeCheckboxes(key);
                int colors[] = ThemeRegistry.getInstance().getColors(key);
                sendColors(activity, "com.belmenix.action.ACTION_COLOR_SET", new String[] { "arg_color1",
                        "arg_color2", "arg_color3" }, new int[] { colors[0],
                        colors[1], colors[2] });
            } else if (ThemeRegistry.getInstance().getBubbleKeys().contains(key)) {
                RateDialogs.recordSignificantEvent(activity);
                saveFloater(key);
                // The service knows floaters by their position in the bubble key list; the third
                // key, for example, sends arg_index 2. Reordering that list changes which floater
                // each index means.
                int index = ThemeRegistry.getInstance().getBubbleKeys().indexOf(key);
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_FLOATER_SET",
                        "arg_index", index);
                updateFloaterCheckboxes(key);
            } else if (key.equalsIgnoreCase(getString(R.string.pref_bubbles_number_key))) {
                // Free users who tap the bubble count get the purchase flow. The chosen value
                // itself is handled in onSharedPreferenceChanged.
                if (!LicenseManager.getInstance().hasProVersion()) {
                    checkLicense();
                }
            } else if (key.equalsIgnoreCase(getString(R.string.pref_appearance_theme_bubble_choose_key))) {
                // nothing to do here
            } else if (key.equalsIgnoreCase(getString(R.string.pref_send_logs_btn))) {
                CrashReporter.getInstance().sendLogs(activity, false);
            } else if (key.equalsIgnoreCase(getString(R.string.pref_appearance_custom_color_key))) {
                // Custom colors need the pro license and a FragmentListener activity. Otherwise the
                // purchase flow starts instead.
                if (LicenseManager.getInstance().hasProVersion() && activity instanceof FragmentListener) {
                    // Choosing custom colors works like choosing a theme: its key is stored as the
                    // selected theme and becomes the only checked box. The activity is then
                    // notified, and the three stored slot colors are sent to the service.
                    saveTheme(preference.getKey());
                    updateThemeCheckboxes(key);
                    ((FragmentListener) activity).onFragmentAttached(null);
                    RGBColor[] customColors = AppSettings.getInstance(activity).getCustomColors();
                    sendColors(activity, "com.belmenix.action.ACTION_CUSTOM_COLOR_SET", new String[] {
                            "arg_custom_color1", "arg_custom_color2",
                            "arg_custom_color3" }, new int[] { customColors[0].getColor(),
                            customColors[1].getColor(), customColors[2].getColor() });
                } else {
                    checkLicense();
                }
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Stores the key as the selected theme. Both registry themes and the custom-color key pass
     * through here.
     */
    public void saveTheme(String key) {
        AppSettings.getInstance().setSelectedTheme(key);
    }

    /**
     * Stores the selected floater key, which onCreate reads back to restore the checkbox.
     */
    public void saveFloater(String key) {
        AppSettings.getInstance().setSelectedBubble(key);
    }

    /**
     * Starts the in-app purchase of the pro product, or does nothing when the fragment is
     * detached.
     */
    private void checkLicense() {
        final Activity activity = getActivity();

        if (activity == null)
            return;

        String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";

        // Only a successful result for exactly this product is acted on. The license manager
        // records the purchase, refreshPreferences runs and the activity is told through onReady.
        // Failures and other products are ignored.
        PurchaseHelper.getInstance(base64PublicKey).purchase(activity, "visualizer_pro_normal", new PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                if (result.isSuccess()) {
                    if (purchase.getSku().equalsIgnoreCase("visualizer_pro_normal")) {
                        LicenseManager.getInstance().addPurchase(purchase);
                        refreshPreferences();
                        ((FragmentListener) activity).onReady();
                    }
                }
            }
        });
    }

    final void refreshPreferences() {

    }

    /**
     * Gives the custom-color checkbox and the registry theme checkboxes single-choice behavior:
     * the box whose key equals the argument is checked and all others are cleared. The custom key
     * is handled before the loop, apart from the registry names. A key with no preference, or with
     * a non-checkbox preference, is skipped, because instanceof is false for null.
     */
    private void updateThemeCheckboxes(String selectedThemeName) {

        String customColorsKey = getString(R.string.pref_appearance_custom_color_key);
        if (!customColorsKey.equals(selectedThemeName)) {
            Preference pref = findPreference(customColorsKey);
            if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference checkBox = (CheckBoxPreference) pref;
                if (checkBox != null) {
                    checkBox.setChecked(false);
                }
            }
        } else {
            Preference pref = findPreference(selectedThemeName);
            if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference checkBox = (CheckBoxPreference) pref;
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
            }
        }

        for (String themeKey : ThemeRegistry.getInstance().getThemeNames()) {
            if (!themeKey.equals(selectedThemeName)) {
                Preference pref = findPreference(themeKey);
                if (pref instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBox = (CheckBoxPreference) pref;
                    if (checkBox != null) {
                        checkBox.setChecked(false);
                    }
                }
            } else {
                Preference pref = findPreference(themeKey);
                if (pref instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBox = (CheckBoxPreference) pref;
                    if (checkBox != null) {
                        checkBox.setChecked(true);
                    }
                }
            }
        }

    }

    /**
     * Same single-choice rule for floaters. If the argument matches no bubble key, every floater
     * box ends up unchecked.
     */
    public void updateFloaterCheckboxes(String selectedFloaterName) {
        for (String floaterKey : ThemeRegistry.getInstance().getBubbleKeys()) {
            if (!floaterKey.equals(selectedFloaterName)) {
                Preference pref = findPreference(floaterKey);
                if (pref instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBox = (CheckBoxPreference) pref;
                    if (checkBox != null) {
                        checkBox.setChecked(false);
                    }
                }
            } else {
                Preference pref = findPreference(floaterKey);
                if (pref instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBox = (CheckBoxPreference) pref;
                    if (checkBox != null) {
                        checkBox.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Runs only while registered, between onResume and onPause. Each branch reads the new value,
     * writes it into AppSettings and forwards it to the service. A null key or a detached fragment
     * returns early.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        if (key == null)
            return;

        if (key.equalsIgnoreCase(getString(R.string.pref_show_metadata_key))) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // The default of true applies only when the key is absent, so a missing entry counts
            // as shown; the service gets a show or hide action to match.
            boolean show = settings.getBoolean(key, true);
            Log.d("n7.FragmentPreferences", "Show metadata set to: " + show);
            AppSettings.getInstance().setShowMetadata(show);
            if (show)
                sendAction(activity, "com.belmenix.action.SHOW_METADATA");
            else
                sendAction(activity, "com.belmenix.action.HIDE_METADATA");

        } else if (key.equalsIgnoreCase(getString(R.string.pref_show_watch_key))) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // Same flow as metadata, for the clock: store the flag, then send the show or hide
            // action.
            boolean show = settings.getBoolean(key, true);
            Log.d("n7.FragmentPreferences", "Show metadata set to: " + show);
            AppSettings.getInstance().setShowWatch(show);
            if (show)
                sendAction(activity, "com.belmenix.action.SHOW_WATCH");
            else
                sendAction(activity, "com.belmenix.action.HIDE_WATCH");

        } else if (key.equalsIgnoreCase(getString(R.string.pref_format_watch_key))) {

            // Clearing this flag stops onCreate from overwriting the user's explicit choice with
            // the system time format.
            AppSettings.getInstance().setWatchFormatDefaultChanged(false);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean format24 = settings.getBoolean(key, true);
            AppSettings.getInstance().setWatch24HourFormat(format24);
            Log.d("n7.FragmentPreferences", "24 hour format: " + format24);

            if (format24)
                sendAction(activity, "com.belmenix.action.24_FORMAT");
            else
                sendAction(activity, "com.belmenix.action.12_FORMAT");

        }

        else if (key.equalsIgnoreCase(getString(R.string.pref_bubbles_number_key))) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // The choice is stored as a string and parsed into an int index, so the stored value
            // must be a numeric string. For example, "3" selects bubblesStrings[3] as the summary
            // and is sent as arg_mode 3.
            int choice = Integer.parseInt(settings.getString(key, null));

            String[] bubblesStrings = getResources().getStringArray(R.array.bubbles_number_array);
            Preference prefBubblesNo = findPreference(key);
            prefBubblesNo.setSummary(bubblesStrings[choice]);

            AppSettings.getInstance().setBubblesNumber(choice);

            sendIntExtra(activity, "com.belmenix.action.SET_NUMBER_OF_BUBBLES", "arg_mode", choice);

        }

        else if (key.equalsIgnoreCase(getString(R.string.pref_pos_fakev_key))) {

            // The state is read from the checkbox itself rather than from prefs. The service
            // receives 1 for checked and 0 for unchecked under arg_toggle.
            CheckBoxPreference vPos = (CheckBoxPreference) findPreference(key);
            boolean fakeVertical = vPos.isChecked();

            AppSettings.getInstance().setFakeVerticalPosition(fakeVertical);
            if (fakeVertical)
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_FORCE_FAKE_VISUALIZER",
                        "arg_toggle", 1);
            else
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_FORCE_FAKE_VISUALIZER",
                        "arg_toggle", 0);

        } else if (key.equalsIgnoreCase(getString(R.string.pref_pulsing_floaters_key))) {

            // Same checkbox-to-toggle flow, for pulsing floaters.
            CheckBoxPreference pulse = (CheckBoxPreference) findPreference(key);
            boolean pulseB = pulse.isChecked();

            AppSettings.getInstance().setPulsingFloaters(pulseB);
            if (pulseB)
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_PULSING_FLOATERS",
                        "arg_toggle", 1);
            else
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_PULSING_FLOATERS",
                        "arg_toggle", 0);

        } else if (key.equalsIgnoreCase(getString(R.string.pref_show_bars_key))) {

            // Same checkbox-to-toggle flow, for showing the bars.
            CheckBoxPreference showBars = (CheckBoxPreference) findPreference(key);
            boolean showBarsB = showBars.isChecked();

            AppSettings.getInstance().setShowBars(showBarsB);
            if (showBarsB)
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_SHOW_BARS",
                        "arg_toggle", 1);
            else
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_SHOW_BARS",
                        "arg_toggle", 0);

        }

        else if (key.equalsIgnoreCase(getString(R.string.pref_pos_fixv_key))) {

            // Same checkbox-to-toggle flow, for the fixed vertical position.
            CheckBoxPreference vPos = (CheckBoxPreference) findPreference(key);
            boolean fixVertical = vPos.isChecked();
            AppSettings.getInstance().setFixedVerticalPosition(fixVertical);
            if (fixVertical)
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_FORCE_FIX_VISUALIZER",
                        "arg_toggle", 1);
            else
                sendIntExtra(WallpaperApplication.getAppContext(), "com.belmenix.action.ACTION_FORCE_FIX_VISUALIZER",
                        "arg_toggle", 0);

        }
    }

    /**
     * Delivers a bare action to GLWallpaperService through startService, with no extras.
     */
    public static void sendAction(Context context, String action) {
        Intent service = new Intent(context, GLWallpaperService.class);
        service.setAction(action);
        context.startService(service);
    }

    /**
     * Works like sendAction but adds a single int extra, and logs the action and value first.
     */
    public static void sendIntExtra(Context context, String action, String name, int value) {
        Log.d("n7.FragmentPreferences", "Send option: " + action + " value: " + value);
        Intent service = new Intent(context, GLWallpaperService.class);
        service.putExtra(name, value);
        service.setAction(action);
        context.startService(service);
    }

    /**
     * names and values are paired by index, so values needs at least as many entries as names. The
     * action is set inside the loop, so with an empty names array the intent goes out with no
     * action.
     */
    public static void sendColors(Context context, String action, String[] names, int[] values) {
        Intent service = new Intent(context, GLWallpaperService.class);
        for (int i = 0; i < names.length; i++) {
            service.putExtra(names[i], values[i]);
            service.setAction(action);
        }
        context.startService(service);
    }

    @Override
    public void onDestroy() {
        // Releases the LicenseManager before the fragment is torn down.
        LicenseManager.getInstance().dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is registered only while the fragment is resumed and removed again in
        // onPause, so changes made while paused produce no callbacks here.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

}
