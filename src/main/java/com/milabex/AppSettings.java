/*
 * Keeps the wallpaper's display settings in Android shared preferences behind one lazily created
 * instance: text and clock visibility and positions, bar position, floater count and pulsing,
 * clock format, two three-colour palettes, bubble style and theme. The constructor reads the
 * default preferences into fields, but the accessors read from and write to the
 * "n7wallpaper_prefs" file opened with MODE_MULTI_PROCESS. Each setter commits at once, and most
 * getters query the file on every call instead of using a cached value. The colour getters and
 * setters also rebuild the cached RGBColor arrays. Bubble selection falls back to the first
 * ThemeRegistry key unless LicenseManager reports the pro version.
 */
package com.milabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.belmenix.opengl.utils.RGBColor;
import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.application.WallpaperApplication;

/**
 * Either getInstance overload creates the shared instance on first use; after that, both return
 * the same object.
 */
public class AppSettings {
  boolean showMetadata;
  boolean showWatch;
  /**
   * Cached bar position; getBarPosition refreshes it from the preference file, and the constructor
   * falls back to 40.
   */
  private int barPosition;
  private static AppSettings instance;

  /**
   * Active three-entry palette, rebuilt by the constructor, getColors, setColors and
   * setCustomColors.
   */
  private RGBColor[] colors;
  /**
   * User-defined palette; setCustomColors also copies it into the active palette.
   */
  private RGBColor[] customColors;

  /**
   * The passed context only resolves key strings; the values themselves come from the
   * application's default preferences.
   */
  private AppSettings(Context context) {

    final SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(WallpaperApplication.getAppContext());
    showMetadata = prefs.getBoolean(
        context.getString(R.string.pref_show_metadata_key), true);
    showWatch = prefs.getBoolean(
        context.getString(R.string.pref_show_watch_key), true);
    barPosition = prefs.getInt(
        context.getString(R.string.pref_pos_bars_key), 40);

    // These defaults match those in getColors and getCustomColors, so a fresh install shows the
    // same palette for both sets.
    int c1 = prefs.getInt("arg_color1", 0xFFF575FF);
    int c2 = prefs.getInt("arg_color2", 0xFF9FE2FF);
    int c3 = prefs.getInt("arg_color3", 0xFF6EE401);

    int cc1 = prefs.getInt("arg_custom_color1", 0xFFF575FF);
    int cc2 = prefs.getInt("arg_custom_color2", 0xFF9FE2FF);
    int cc3 = prefs.getInt("arg_custom_color3", 0xFF6EE401);
    Log.d("n7.WallpaperSettings", "HEX "+Integer.toHexString(c1)+" "+Integer.toHexString(c2)+" "+Integer.toHexString(c3)+" ");
    colors = new RGBColor[]{new RGBColor(c1), new RGBColor(c2), new RGBColor(c3)};
    customColors = new RGBColor[]{new RGBColor(cc1), new RGBColor(cc2), new RGBColor(cc3)};

  }

  /**
   * The context matters only on the first call; later calls return the existing instance and
   * ignore it.
   */
  public static AppSettings getInstance(Context context) {
    if (instance == null) {
      instance = new AppSettings(context);
    }
    return instance;
  }

  /**
   * Builds the instance from the application context when no caller has supplied one yet.
   */
  public static AppSettings getInstance() {
    if (instance == null) {
      instance = new AppSettings(WallpaperApplication.getAppContext());
    }
    return instance;
  }

  /**
   * Commits synchronously to the named file; the showMetadata field set by the constructor is left
   * unchanged.
   */
  public void setShowMetadata(boolean showMetadata) {
    WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS)
            .edit()
            .putBoolean(
                    WallpaperApplication.getAppContext().getString(R.string.pref_show_metadata_key),
                    showMetadata).commit();
  }

  /**
   * Defaults to true when nothing has been stored.
   */
  public boolean isShowMetadata() {
    return WallpaperApplication
        .getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).getBoolean(WallpaperApplication.getAppContext()
          .getString(R.string.pref_show_metadata_key), true);
  }

  /**
   * Commits synchronously; the showWatch field is left unchanged.
   */
  public void setShowWatch(boolean showWatch) {
    WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS)
    .edit()
    .putBoolean(
            WallpaperApplication.getAppContext().getString(R.string.pref_show_watch_key),
            showWatch).commit();
  }

  public boolean isShowWatch() {
    return WallpaperApplication
        .getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).getBoolean(WallpaperApplication.getAppContext()
          .getString(R.string.pref_show_watch_key), true);
  }

  /**
   * Synchronized with the other position and colour accessors on this instance.
   */
  public synchronized void setWatchPosition(int newPos) {
      WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit()
          .putInt(WallpaperApplication.getAppContext().getString(R.string.pref_pos_watch_key), newPos).commit();
  }

  /**
   * Defaults to 60 when no position has been stored.
   */
  public synchronized int getWatchPosition() {
    return WallpaperApplication
        .getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).getInt(WallpaperApplication.getAppContext()
          .getString(R.string.pref_pos_watch_key), 60);
  }

  public synchronized void setMetadataPosition(int newPos) {
    WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit()
        .putInt(WallpaperApplication.getAppContext().getString(R.string.pref_pos_metadata_key), newPos).commit();
  }

  /*
    Floaters
   */
  public synchronized void setBubblesNumber(int number) {
    // Stores the count as a decimal string, for example 5 becomes "5", which getBubblesNumber
    // parses back.
    WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS).edit()
            .putString(WallpaperApplication.getAppContext().getString(R.string.pref_bubbles_number_key), number+"").commit();
  }

  /**
   * Parses the stored string and falls back to 2 when the key is missing (default "2") or the text
   * isn't an integer.
   */
  public synchronized int getBubblesNumber() {
    int number = 2;
    try{
      number = Integer.parseInt(WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS).getString(
              WallpaperApplication.getAppContext().getString(R.string.pref_bubbles_number_key), "2"));
    }catch(Exception e){
      // The exception is ignored so that number keeps its initial value of 2.
      ;
    }
    return number;
  }

  /**
   * Defaults to false.
   */
  public synchronized boolean isPulsingFloaters() {
    return WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS).getBoolean(
            WallpaperApplication.getAppContext().getString(R.string.pref_pulsing_floaters_key), false);
  }

  /**
   * Defaults to true.
   */
  public synchronized boolean isShowBars(){
    return WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS).getBoolean(
            WallpaperApplication.getAppContext().getString(R.string.pref_show_bars_key), true);
  }

  /*
    end Floaters
   */

  public synchronized int getMetadataPosition() {
    // Defaults to 60, the same as the watch position.
    return WallpaperApplication
        .getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).getInt(WallpaperApplication.getAppContext()
          .getString(R.string.pref_pos_metadata_key), 60);
  }

  /**
   * Until a value is stored, the result follows the system's 24-hour setting at the time of the
   * call.
   */
  public boolean isWatch24HourFormat() {
    return WallpaperApplication
        .getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).getBoolean(WallpaperApplication.getAppContext()
          .getString(R.string.pref_format_watch_key), DateFormat.is24HourFormat(
          WallpaperApplication.getAppContext()));
  }

  public void setWatch24HourFormat(boolean b) {
    WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS)
      .edit()
      .putBoolean(
        WallpaperApplication.getAppContext().getString(R.string.pref_format_watch_key),
          b).commit();
  }

  /**
   * Returns true when the key has never been written, so only an explicitly stored false gives
   * false.
   */
  public boolean isWatchFormatDefaultChanged() {
    Context context = WallpaperApplication.getAppContext();
    SharedPreferences prefs = context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS);
    String defaultChangedKey = context.getString(R.string.pref_format_watch_default_changed_key);
    if (prefs.contains(defaultChangedKey)) {
      return prefs.getBoolean(defaultChangedKey, true);
    }
    return true;
  }

  public void setWatchFormatDefaultChanged(boolean b) {
    Context context = WallpaperApplication.getAppContext();
    context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS)
      .edit()
      .putBoolean(
        context.getString(R.string.pref_format_watch_default_changed_key),
          b).commit();
  }

  /**
   * Commits each colour separately and then rebuilds the cached palette from the same ints.
   */
  public synchronized void setColors(int c1, int c2, int c3) {
    SharedPreferences prefs = WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS);
    prefs.edit().putInt("arg_color1", c1).commit();
    prefs.edit().putInt("arg_color2", c2).commit();
    prefs.edit().putInt("arg_color3", c3).commit();
    colors = new RGBColor[]{new RGBColor(c1), new RGBColor(c2), new RGBColor(c3)};
  }

  /**
   * Writes the three colours under both the custom and the active keys, so the custom palette
   * becomes the active one.
   */
  public synchronized void setCustomColors(int c1, int c2, int c3) {
    SharedPreferences prefs = WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS);
    prefs.edit().putInt("arg_custom_color1", c1).commit();
    prefs.edit().putInt("arg_custom_color2", c2).commit();
    prefs.edit().putInt("arg_custom_color3", c3).commit();
    prefs.edit().putInt("arg_color1", c1).commit();
    prefs.edit().putInt("arg_color2", c2).commit();
    prefs.edit().putInt("arg_color3", c3).commit();
    RGBColor color1 = new RGBColor(c1);
    RGBColor color2 = new RGBColor(c2);
    RGBColor color3 = new RGBColor(c3);
    customColors = new RGBColor[]{color1, color2, color3};
    // Both arrays hold the same three RGBColor objects.
    colors = new RGBColor[]{color1, color2, color3};
  }

  /**
   * Re-reads the stored ints on every call and replaces the cached array, so writes from another
   * process are picked up.
   */
  public synchronized RGBColor[] getColors() {
    Context context = WallpaperApplication.getAppContext();
    Log.d("n7.WallpaperSettings","get colors");
    SharedPreferences prefs = context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS);
    int c1 = prefs.getInt("arg_color1", 0xFFF575FF);
    int c2 = prefs.getInt("arg_color2", 0xFF9FE2FF);
    int c3 = prefs.getInt("arg_color3", 0xFF6EE401);
    Log.d("n7.WallpaperSettings#color",Integer.toHexString(c1)+" "+Integer.toHexString(c2)+" "+Integer.toHexString(c3)+" ");
    colors = new RGBColor[]{new RGBColor(c1), new RGBColor(c2), new RGBColor(c3)};
    return colors;
  }

  /**
   * Same refresh pattern as getColors, using the custom keys.
   */
  public synchronized RGBColor[] getCustomColors() {
    SharedPreferences prefs = WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS);
    int cc1 = prefs.getInt("arg_custom_color1", 0xFFF575FF);
    int cc2 = prefs.getInt("arg_custom_color2", 0xFF9FE2FF);
    int cc3 = prefs.getInt("arg_custom_color3", 0xFF6EE401);
    customColors = new RGBColor[]{new RGBColor(cc1), new RGBColor(cc2), new RGBColor(cc3)};
    return customColors;
  }

  /**
   * The parameter shadows the field; the cached barPosition changes only when getBarPosition next
   * runs.
   */
  public void setBarPosition(final int barPosition) {
    WallpaperApplication.getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit()
            .putInt(
                    WallpaperApplication.getAppContext().getString(R.string.pref_pos_bars_key),
                    barPosition).commit();

  }

  /**
   * Reads the value with a default of 40 and stores it in the field before returning it.
   */
  public int getBarPosition() {
    barPosition = WallpaperApplication
            .getAppContext().getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS)
            .getInt(WallpaperApplication.getAppContext().getString(R.string.pref_pos_bars_key), 40);
    return barPosition;
  }

  /**
   * Finds the position of the stored bubble key in ThemeRegistry's list. A missing key reads as
   * "", and it or any unknown key gives -1, which becomes 0. For example, with keys [a, b, c] and
   * "c" stored, the result is 2 for pro users and 0 for everyone else.
   */
  public int getBubbleStyleIndex() {
    int res = 0;
    Context context = WallpaperApplication.getAppContext();
    String selectedBubble = context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).getString(context.getString(R.string.pref_selected_bubble),  "");
    res = ThemeRegistry.getInstance().getBubbleKeys().indexOf(selectedBubble);
    if ( res == -1){
      res = 0;
    }
    Log.i("n7.WallpaperSettings", "read bubble style: "+res+" "+selectedBubble );
    return LicenseManager.getInstance().hasProVersion() ? res : 0;
  }

  public String getSelectedBubble(){
    Context context = WallpaperApplication.getAppContext();
    // When nothing is stored, the default is the first registry key, which is also what non-pro
    // users always receive.
    String selectedBubble = context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).getString(context.getString(R.string.pref_selected_bubble),  ThemeRegistry.getInstance().getBubbleKeys().get(0));
    return LicenseManager.getInstance().hasProVersion() ? selectedBubble : ThemeRegistry.getInstance().getBubbleKeys().get(0);
  }

  public void setSelectedBubble(String selected){
    Context context = WallpaperApplication.getAppContext();
    context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit().putString(context.getString(R.string.pref_selected_bubble), selected).commit();
  }

  /**
   * Defaults to false.
   */
  public boolean isFakeVerticalPosition(){
    Context context = WallpaperApplication.getAppContext();
    return context.getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS).getBoolean(context.getString(R.string.pref_pos_fakev_key), false);
  }

  public void setFakeVerticalPosition(boolean check){
    Context context = WallpaperApplication.getAppContext();
    context.getSharedPreferences("n7wallpaper_prefs", Context.MODE_MULTI_PROCESS).edit()
            .putBoolean(context.getString(R.string.pref_pos_fakev_key), check).commit();
  }

  public void setPulsingFloaters(boolean check){
    Context context = WallpaperApplication.getAppContext();
    context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit().putBoolean(context.getString(R.string.pref_pulsing_floaters_key),check).commit();
  }

  public void setShowBars(boolean check){
    Context context = WallpaperApplication.getAppContext();
    context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit().putBoolean(context.getString(R.string.pref_show_bars_key),check).commit();
  }

  /**
   * Stores only the flag under the fixed-position key.
   */
  public void  setFixedVerticalPosition(boolean check){
    Context context = WallpaperApplication.getAppContext();
    context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit().putBoolean(context.getString(R.string.pref_pos_fixv_key),check).commit();
  }

  public void setSelectedTheme(String name){
    Context context = WallpaperApplication.getAppContext();
    context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS).edit()
            .putString(context.getString(R.string.pref_selected_theme), name).commit();
  }

  /**
   * Defaults to the springaura theme key resource.
   */
  public String getSelectedTheme(){
    Context context = WallpaperApplication.getAppContext();
    return context.getSharedPreferences("n7wallpaper_prefs",Context.MODE_MULTI_PROCESS)
            .getString(context.getString(R.string.pref_selected_theme), context.getString(R.string.pref_appearance_theme_springaura_key));
  }
}
