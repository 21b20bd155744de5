/*
 * Drives RateDialogs.maybeShow on an activity built by Robolectric, setting the rating counters
 * directly in the default shared preferences instead of waiting real days. The maybeShow helper
 * detects a dialog by comparing the count of shown dialogs before and after the call. The yes
 * helper presses the first dialog's positive button to reach the second tier, with its rate, later
 * and no buttons. Each test ends by checking that no further prompt appears once the user has
 * answered.
 */
package com.milabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.crashreporter.ActivityCrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The rating prompt's thresholds, tiers, market link, "later" delay and contact developer. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogsTest {

	/**
	 * One day is 86,400,000 ms; the tests move stored timestamps back by multiples of it.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void showsAfterEventsAndWholeDaysThenRateOpensTheMarket() {
		// One event with two days of use still shows nothing, so days alone are not enough.
		RateDialogs.recordSignificantEvent(activity);
		prefs.edit().putLong("rating.rateFirstAppUse", System.currentTimeMillis() - 2 * DAY).commit();
		assertNull(maybeShow());
		RateDialogs.recordSignificantEvent(activity);
		// a partial day is dropped: just under one day counts as none
		prefs.edit().putLong("rating.rateFirstAppUse", System.currentTimeMillis() - DAY + 60000).commit();
		assertNull(maybeShow());
		// With two events, exactly one whole day is the first case that shows the prompt.
		prefs.edit().putLong("rating.rateFirstAppUse", System.currentTimeMillis() - DAY).commit();

		AlertDialog tier2 = yes(maybeShow());
		tier2.findViewById(R.id.btnRate).performClick();
		// The rate button must start a view intent on the market URL built for the app's package.
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MarketLinks.marketUrl("com.belmenix.visualizer"), market.getDataString());
		assertNull(maybeShow());
	}

	@Test
	public void laterAsksAgainOnlyAfterTheDelayAndNoThanksEndsIt() {
		eligible();
		yes(maybeShow()).findViewById(R.id.btnLater).performClick();
		assertNull(maybeShow());
		long later = prefs.getLong("rating.rateLater", 0);
		// Moves the stored later time back by three days less one minute, which is just short of
		// the delay, so nothing shows yet.
		prefs.edit().putLong("rating.rateLater", later - 3 * DAY + 60000).commit();
		assertNull(maybeShow());
		prefs.edit().putLong("rating.rateLater", System.currentTimeMillis() - 3 * DAY).commit();

		yes(maybeShow()).findViewById(R.id.btnNo).performClick();
		// Clearing the later time shows that the refusal, not the delay, keeps the prompt away.
		prefs.edit().putLong("rating.rateLater", 0).commit();
		assertNull(maybeShow());
	}

	@Test
	public void noOpensContactDeveloper() {
		eligible();
		maybeShow().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets work posted to the main looper run before the started activity is read.
		ShadowLooper.idleMainLooper();
		Intent report = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityCrashReporter.class.getName(), report.getComponent().getClassName());
		assertEquals("contact_dev", report.getStringExtra("reportType"));
		assertNull(maybeShow());
	}

	/** Enough significant events and days for the prompt. */
	private void eligible() {
		// Two events and a first use exactly one day ago, the smallest values the first test found
		// enough.
		prefs.edit().putInt("rating.rateSigEvents", 2)
				.putLong("rating.rateFirstAppUse", System.currentTimeMillis() - DAY).commit();
	}

	/** Calls maybeShow; returns the dialog it showed, or null. */
	private AlertDialog maybeShow() {
		int shown = ShadowDialog.getShownDialogs().size();
		RateDialogs.maybeShow(activity);
		// Runs anything posted to the main looper, so a dialog shown from a post is counted too.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getShownDialogs().size() > shown ? ShadowAlertDialog.getLatestAlertDialog() : null;
	}

	/** Presses yes on the first dialog; returns the tier 2 dialog. */
	private AlertDialog yes(AlertDialog first) {
		assertNotNull(first);
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog tier2 = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(tier2.findViewById(R.id.btnRate));
		return tier2;
	}
}
