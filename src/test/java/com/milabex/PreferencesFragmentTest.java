/*
 * Drives the settings screen, ActivityPreferences with its PreferencesFragment, under Robolectric,
 * and follows each choice through AppSettings, the intent started for GLWallpaperService, and the
 * static fields of Vizualizer once the service has applied that intent. Billing goes through
 * Billing, a BillingHelper that answers at once with a chosen response and records the payload the
 * app passed. useBilling installs it in PurchaseHelper's singleton and marks it READY. The
 * PurchaseHelper and LicenseManager singletons are cleared before and after each test. settle
 * waits for the billing threads named "Iab…" to end and then runs what they posted, so checks see
 * the rebuilt screen.
 */
package com.milabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;

import com.belmenix.opengl.utils.RGBColor;
import com.belmenix.visualizer.R;
import com.belmenix.vizualizer.Vizualizer;
import com.belmenix.wallpaper.ActivityColorSelector;
import com.belmenix.wallpaper.ActivityPreferences;
import com.belmenix.wallpaper.GLWallpaperService;
import com.belmenix.wallpaper.crashreporter.ActivityCrashReporter;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings, custom colours, the pro upgrade and PurchaseHelper's result handling. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

	/**
	 * Prefix of every action the screen sends to the wallpaper service.
	 */
	private static final String ACTION = "com.belmenix.action.";
	/**
	 * LicenseManager grants pro only for a purchase of this sku.
	 */
	private static final String PRO = "visualizer_pro_normal";

	/** Billing service of these tests: sells the sku with the payload the app passed (changed when tampered). */
	static class Billing implements BillingHelper {
		/**
		 * The result code handed back as BillingResult; 0 yields a Purchase, and any other code
		 * yields null.
		 */
		int response;
		/**
		 * When set, "!" is appended to the payload, so the app's payload check must reject the
		 * purchase.
		 */
		boolean tamper;
		/**
		 * The payload the app last passed to launchPurchaseFlow, kept so tests can build purchases
		 * that pass the check.
		 */
		String payload;
		/**
		 * When set, queryInventory reports this purchase as already owned.
		 */
		Purchase owned;

		@Override
		public void startSetup(SetupListener listener) {
			// Setup succeeds at once, on the calling thread, with code 0.
			listener.onSetupFinished(new BillingResult(0, "ok"));
		}

		@Override
		public Inventory queryInventory(boolean details, List<String> skus) {
			Inventory inventory = new Inventory();
			if (owned != null)
				inventory.getAllPurchases().add(owned);
			return inventory;
		}

		@Override
		public void launchPurchaseFlow(Activity activity, String sku, int code, PurchaseListener listener, String payload) {
			this.payload = payload;
			// The listener is called synchronously, so the purchase result is handled before
			// launchPurchaseFlow returns.
			listener.onPurchaseFinished(new BillingResult(response, "test"),
					response == 0 ? new Purchase(sku, tamper ? payload + "!" : payload) : null);
		}

		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
		}

		@Override
		public void dispose() {
		}
	}

	/**
	 * One instance per test, so its fields carry over between buy calls within a test.
	 */
	private final Billing billing = new Billing();
	private GLWallpaperService service;
	private ActivityPreferences activity;

	/** Each test starts, and leaves, the billing singletons unpaid and unset. */
	@Before
	@After
	public void resetBilling() throws Exception {
		for (Class<?> c : new Class<?>[] { PurchaseHelper.class, LicenseManager.class }) {
			// Setting the private static instance to null leaves no helper or purchase from
			// another test behind.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Opens the settings (never destroyed: its onDestroy ends the process) and waits for the inventory's rebuild. */
	private void open() throws Exception {
		// setup() runs create, start and resume; the activity is kept so fragment() can look up
		// the screen.
		activity = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
		settle();
	}

	/** Waits until PurchaseHelper's billing threads are done, then runs what they posted. */
	private static void settle() throws InterruptedException {
		BooleanSupplier done = () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Iab"));
		// Polls every 5 ms for up to 10 s and fails if any such thread is still alive.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5))
			assertTrue("billing threads still running", System.currentTimeMillis() < end);
		// Idling the main looper runs what the billing threads posted, such as a dialog or a
		// rebuilt preference screen.
		ShadowLooper.idleMainLooper();
	}

	private PreferencesFragment fragment() {
		// Looked up on every call rather than cached, so after a rebuild it returns the fragment
		// that is on screen.
		return (PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference of that key as the screen does, and returns it. */
	private static Preference click(PreferenceFragment f, int key) {
		Preference p = f.findPreference(f.getString(key));
		// onPreferenceTreeClick is where a tap arrives; idling then runs what it posted, such as a
		// dialog or a service start.
		f.onPreferenceTreeClick(f.getPreferenceScreen(), p);
		ShadowLooper.idleMainLooper();
		return p;
	}

	/** The next intent sent to the wallpaper service, once the service has applied it. */
	private Intent sent() {
		// getNextStartedService removes the intent from Robolectric's queue, so each call consumes
		// one and the next call sees the following one.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GLWallpaperService.class.getName(), i.getComponent().getClassName());
		if (service == null)
			service = Robolectric.setupService(GLWallpaperService.class);
		// Robolectric only records the start, so the intent is fed to onStartCommand here to make
		// the service apply it.
		service.onStartCommand(i, 0, 1);
		return i;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A static field of the visualizer, as the service left it. */
	private static Object viz(String name) throws Exception {
		Field f = Vizualizer.class.getDeclaredField(name);
		f.setAccessible(true);
		// get(null) reads a static field.
		return f.get(null);
	}

	private static int rgb(int color) {
		// Colours are compared after the same RGBColor round trip that the stored ones went
		// through.
		return new RGBColor(color).getColor();
	}

	/** Puts the test billing service in PurchaseHelper, set up. */
	private void useBilling() {
		PurchaseHelper helper = PurchaseHelper.getInstance("key");
		// helper and state are set directly, so the real startSetup never runs.
		helper.helper = billing;
		helper.state = SetupState.READY;
	}

	/** Taps the pro-only bubble count with billing answering response; returns the message shown. */
	private String buy(int response, boolean tamper) {
		billing.response = response;
		billing.tamper = tamper;
		useBilling();
		// The bubble count is pro-only, so without pro the tap starts a purchase through the
		// billing helper, and its result shows in a dialog.
		click(fragment(), R.string.pref_bubbles_number_key);
		return message();
	}

	@Test
	public void themeChoiceIsSavedSentAndApplied() throws Exception {
		open();
		// Ticking one theme box saves that theme and unticks the other theme boxes.
		CheckBoxPreference mpower = (CheckBoxPreference) click(fragment(), R.string.pref_appearance_theme_mpower_key);

		assertEquals(mpower.getKey(), AppSettings.getInstance().getSelectedTheme());
		assertTrue(mpower.isChecked());
		assertFalse(((CheckBoxPreference) fragment().findPreference(
				activity.getString(R.string.pref_appearance_theme_springaura_key))).isChecked());
		Intent i = sent();
		assertEquals(ACTION + "ACTION_COLOR_SET", i.getAction());
		assertEquals(0xFF002464, i.getIntExtra("arg_color2", 0));
		// the service saves the theme's colours and hands them to the visualizer
		assertEquals(0xFF7EF0FF, AppSettings.getInstance().getColors()[0].getColor());
		assertEquals(0xFFBB0500, ((RGBColor[]) viz("pendingColors"))[2].getColor());
	}

	/** Sets the dialog the preference opens to value and closes it with button. */
	private void seek(int key, int value, int button) {
		click(fragment(), key);
		((SeekBar) dialog().findViewById(R.id.seekBar1)).setProgress(value);
		// press idles the looper, so the button's handler and any service start it makes have run.
		press(button);
	}

	@Test
	public void seekDialogsSaveAndSendOnOkOnly() throws Exception {
		open();
		seek(R.string.pref_pos_watch_key, 33, DialogInterface.BUTTON_POSITIVE);
		Intent i = sent();
		assertEquals(ACTION + "WATCH_POSITION", i.getAction());
		assertEquals(33, i.getIntExtra("arg_pos", 0));
		assertEquals(33, AppSettings.getInstance().getWatchPosition());
		// A watch position of 33 percent becomes 0.33 in positionOffset.
		assertEquals(0.33f, (Float) viz("positionOffset"), 1e-6f);

		seek(R.string.pref_pos_metadata_key, 10, DialogInterface.BUTTON_NEGATIVE);
		// Cancel sends nothing: no service start is queued, and the metadata position stays at 60.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(60, AppSettings.getInstance().getMetadataPosition());

		seek(R.string.pref_pos_bars_key, 80, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ACTION + "ACTION_BARS_POSITION", sent().getAction());
		assertEquals(80, AppSettings.getInstance().getBarPosition());
		// A bar position of 80 arrives as a verticalOffset of 0.4, half of 0.80.
		assertEquals(0.4f, (Float) viz("verticalOffset"), 1e-6f);
		// the dialog opens again at the saved position
		click(fragment(), R.string.pref_pos_bars_key);
		assertEquals(80, ((SeekBar) dialog().findViewById(R.id.seekBar1)).getProgress());
	}

	/** Sets the checkbox of that key as a tap does; returns what it sent. */
	private Intent toggle(int key, boolean on) {
		((CheckBoxPreference) fragment().findPreference(activity.getString(key))).setChecked(on);
		return sent();
	}

	@Test
	public void togglesSaveAndSendTheirActions() throws Exception {
		// Each static flag starts at the opposite of what its toggle will set, so every assertion
		// on viz shows the service applied the change.
		Vizualizer.setWatchEnabled(true);
		Vizualizer.setTextEnabled(true);
		Vizualizer.set24HourClock(false);
		Vizualizer.setBarsEnabled(true);
		Vizualizer.setPreviewMode(false);
		Vizualizer.setWaveformEnabled(false);
		Vizualizer.setFakeFeederOnInactivity(true);
		open();
		AppSettings s = AppSettings.getInstance();

		assertEquals(ACTION + "HIDE_WATCH", toggle(R.string.pref_show_watch_key, false).getAction());
		assertFalse(s.isShowWatch());
		assertEquals(false, viz("watchEnabled"));
		assertEquals(ACTION + "HIDE_METADATA", toggle(R.string.pref_show_metadata_key, false).getAction());
		assertFalse(s.isShowMetadata());
		assertEquals(false, viz("textEnabled"));
		// an explicit clock format is no longer overwritten by the system's
		assertEquals(ACTION + "24_FORMAT", toggle(R.string.pref_format_watch_key, true).getAction());
		assertTrue(s.isWatch24HourFormat());
		assertFalse(s.isWatchFormatDefaultChanged());
		assertEquals(true, viz("use24HourClock"));

		Intent i = toggle(R.string.pref_show_bars_key, false);
		assertEquals(ACTION + "ACTION_SHOW_BARS", i.getAction());
		// arg_toggle carries the new state as 0 or 1.
		assertEquals(0, i.getIntExtra("arg_toggle", -1));
		assertFalse(s.isShowBars());
		assertEquals(false, viz("barsEnabled"));
		// The pulsing-floaters checkbox travels as arg_toggle 1 and lands in waveformEnabled.
		assertEquals(1, toggle(R.string.pref_pulsing_floaters_key, true).getIntExtra("arg_toggle", -1));
		assertTrue(s.isPulsingFloaters());
		assertEquals(true, viz("waveformEnabled"));
		assertEquals(ACTION + "ACTION_FORCE_FAKE_VISUALIZER", toggle(R.string.pref_pos_fakev_key, true).getAction());
		assertTrue(s.isFakeVerticalPosition());
		// The fake vertical position checkbox sets previewMode.
		assertEquals(true, viz("previewMode"));
		assertEquals(ACTION + "ACTION_FORCE_FIX_VISUALIZER", toggle(R.string.pref_pos_fixv_key, false).getAction());
		// Unticking the fixed-visualizer checkbox clears sForceFakeDataFeederOnInactivity.
		assertEquals(false, viz("sForceFakeDataFeederOnInactivity"));
	}

	@Test
	public void helpOpensChooserOrExplainsAndSendLogsOpensReport() throws Exception {
		open();
		click(fragment(), R.string.pref_help_key);
		Intent i = shadowOf(activity).getNextStartedActivity();
		// The first tap opens the live-wallpaper chooser with GLWallpaperService preselected.
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", i.getAction());
		assertEquals(GLWallpaperService.class.getName(), ((ComponentName) i.getParcelableExtra(
				"android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")).getClassName());

		// without a chooser on the device a dialog tells how to set the wallpaper
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), Robolectric makes starting an unresolvable activity throw,
		// so the help preference falls back to a dialog.
		click(fragment(), R.string.pref_help_key);
		assertEquals(activity.getString(R.string.pref_help_setwallpaper), message());

		click(fragment(), R.string.pref_send_logs_btn);
		i = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityCrashReporter.class.getName(), i.getComponent().getClassName());
		// The send-logs button starts ActivityCrashReporter with reportType "sendlogs".
		assertEquals("sendlogs", i.getStringExtra("reportType"));
	}

	@Test
	public void customColoursPickerSavesAndSendsTheSlot() throws Exception {
		open();
		// Pro is bought first, because the custom colours and the Sunset theme appear only with
		// pro.
		buy(0, false);
		PreferencesFragment f = fragment();
		// Sunset is chosen first, so the custom choice afterwards visibly replaces its active
		// palette.
		f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("theme_sunset"));
		// Consumes Sunset's intent, so the next sent() returns the custom-colour one.
		sent();
		click(fragment(), R.string.pref_appearance_custom_color_key);
		assertEquals(activity.getString(R.string.pref_appearance_custom_color_key), AppSettings.getInstance().getSelectedTheme());
		RGBColor[] saved = AppSettings.getInstance().getCustomColors();
		Intent i = sent();
		assertEquals(ACTION + "ACTION_CUSTOM_COLOR_SET", i.getAction());
		assertEquals(saved[2].getColor(), i.getIntExtra("arg_custom_color3", 0));
		// the service makes the custom palette the active one, in place of Sunset's
		assertEquals(saved[0].getColor(), AppSettings.getInstance().getColors()[0].getColor());

		// "S" is the tag of the custom-colours dialog fragment; its child fragment holds the three
		// slot preferences.
		DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("S");
		assertTrue(d instanceof CustomColorsDialog);
		PreferenceFragment colors = (PreferenceFragment) d.getChildFragmentManager().findFragmentByTag("customColorsFragment");
		Preference left = click(colors, R.string.pref_appearance_custom_color_left_key);
		ColorPicker picker = (ColorPicker) dialog().findViewById(R.id.picker);
		picker.setColor(0xFF2040C0);
		// The expected colour is read back from the picker rather than taken from the literal it
		// was given.
		int color = picker.getColor();
		assertNotEquals(saved[0].getColor(), color);
		press(DialogInterface.BUTTON_POSITIVE);

		i = sent();
		assertEquals(color, i.getIntExtra("arg_custom_color1", 0));
		// Only the changed slot travels; the intent carries no extra for the other slots.
		assertFalse(i.hasExtra("arg_custom_color2"));
		RGBColor[] now = AppSettings.getInstance().getCustomColors();
		assertEquals(rgb(color), now[0].getColor());
		assertEquals(saved[1].getColor(), now[1].getColor());
		assertEquals(rgb(color), AppSettings.getInstance().getColors()[0].getColor());
		// The slot's icon is a ShapeDrawable painted with the picked colour.
		assertEquals(color, ((ShapeDrawable) left.getIcon()).getPaint().getColor());
		// the service keeps the saved colours the intent leaves out
		RGBColor[] pending = (RGBColor[]) viz("pendingColors");
		assertEquals(rgb(color), pending[0].getColor());
		assertEquals(saved[2].getColor(), pending[2].getColor());
	}

	@Test
	public void colorSelectorRandomColoursReplaceAllThree() throws Exception {
		// The colour selector is opened on its own, with no settings screen behind it.
		Activity selector = Robolectric.buildActivity(ActivityColorSelector.class).setup().get();
		PreferenceFragment f = (PreferenceFragment) selector.getFragmentManager().findFragmentById(android.R.id.content);
		for (int key : new int[] { R.string.pref_appearance_custom_color_left_key,
				R.string.pref_appearance_custom_color_center_key, R.string.pref_appearance_custom_color_right_key })
			assertNotNull(f.findPreference(f.getString(key)).getIcon());
		RGBColor[] before = AppSettings.getInstance().getCustomColors();

		click(f, R.string.pref_appearance_random_color_key);
		Intent i = sent();
		RGBColor[] now = AppSettings.getInstance().getCustomColors();
		float[] hsv = new float[3];
		for (int n = 0; n < 3; n++) {
			int c = i.getIntExtra("arg_custom_color" + (n + 1), 0);
			assertEquals(rgb(c), now[n].getColor());
			// Every one of the three colours changes, and each arrives in its own
			// arg_custom_colorN extra.
			assertNotEquals(before[n].getColor(), now[n].getColor());
			// opaque, and never dull or dark
			Color.colorToHSV(c, hsv);
			assertEquals(0xFF, Color.alpha(c));
			// Saturation and value must both be at least 0.3.
			assertTrue(hsv[1] >= 0.3f && hsv[2] >= 0.3f);
		}
		assertEquals(now[1].getColor(), ((RGBColor[]) viz("pendingColors"))[1].getColor());
	}

	@Test
	public void unpaidPurchaseShowsBillingMessageAndStaysFree() throws Exception {
		open();
		// Without pro, the Sunset theme is not in the screen at all.
		assertNull(fragment().findPreference("theme_sunset"));
		click(fragment(), R.string.pref_appearance_custom_color_key);
		// PurchaseHelper's own setup runs on its threads here; after they end, the
		// unavailable-billing message is shown.
		settle();

		assertEquals(activity.getString(R.string.in_app_billing_unavailable), message());
		assertFalse(LicenseManager.getInstance().hasProVersion());
		// No custom-colour dialog opens, and the screen still lacks Sunset.
		assertNull(activity.getFragmentManager().findFragmentByTag("S"));
		assertNull(fragment().findPreference("theme_sunset"));
	}

	@Test
	public void purchaseResultsShowTheirMessageAndOnlyValidOnesUnlock() throws Exception {
		open();
		// Response 1 is shown as cancelled, 5 as the generic error with the result's text after "
		// : ", and 0 with a tampered payload as a failed verification.
		assertEquals(activity.getString(R.string.in_app_cancelled), buy(1, false));
		assertEquals(activity.getString(R.string.in_app_error_generic) + " : test", buy(5, false));
		assertEquals(activity.getString(R.string.in_app_verify_failed), buy(0, true));
		assertFalse(LicenseManager.getInstance().hasProVersion());
		assertNull(fragment().findPreference("theme_sunset"));

		// The same flow with the app's own payload unlocks pro and rebuilds the screen with the
		// pro preferences.
		assertEquals(activity.getString(R.string.in_app_purchase_ok), buy(0, false));
		assertTrue(LicenseManager.getInstance().hasProVersion());
		// the full preferences and their pro choices are there
		PreferencesFragment f = fragment();
		assertNotNull(f.findPreference("theme_sunset"));
		f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("bubble_heart"));
		assertEquals("bubble_heart", AppSettings.getInstance().getSelectedBubble());
		// Choosing bubble_heart saves it and sends it to the service as arg_index 10.
		assertEquals(10, sent().getIntExtra("arg_index", -1));
		assertEquals(10, viz("floaterIndex"));
		((ListPreference) f.findPreference(f.getString(R.string.pref_bubbles_number_key))).setValue("4");
		assertEquals(4, sent().getIntExtra("arg_mode", -1));
		assertEquals(4, AppSettings.getInstance().getBubblesNumber());
	}

	@Test
	public void isPurchaseValidOnlyForTheAppsOwnPayload() throws Exception {
		open();
		// Response 3 fails the purchase, but launchPurchaseFlow still records the payload the app
		// generated.
		buy(3, false);
		String own = billing.payload;
		// The payload must match exactly: one added character, or a changed first character, makes
		// the purchase invalid.
		assertTrue(PurchaseHelper.isPurchaseValid(new Purchase(PRO, own)));
		assertFalse(PurchaseHelper.isPurchaseValid(new Purchase(PRO, own + "!")));
		assertFalse(PurchaseHelper.isPurchaseValid(new Purchase(PRO, "x" + own.substring(1))));
		// pro needs the pro sku as well
		LicenseManager.getInstance().addPurchase(new Purchase("other_sku", own));
		assertFalse(LicenseManager.getInstance().hasProVersion());
		LicenseManager.getInstance().addPurchase(new Purchase(PRO, own));
		assertTrue(LicenseManager.getInstance().hasProVersion());
	}

	@Test
	public void ownedPurchaseFoundAtOpenRebuildsFullPreferences() throws Exception {
		open();
		// This purchase fails on purpose, only to capture the app's payload.
		buy(3, false);
		// queryInventory will report this purchase as owned the next time the screen opens.
		billing.owned = new Purchase(PRO, billing.payload);
		// a new start of the app, whose billing service knows the purchase
		resetBilling();
		// resetBilling dropped the helper, so the billing stub is installed again.
		useBilling();
		open();
		// The inventory query at open finds the purchase, grants pro and rebuilds the screen with
		// its full preferences.
		assertTrue(LicenseManager.getInstance().hasProVersion());
		assertNotNull(fragment().findPreference("theme_sunset"));
	}
}
