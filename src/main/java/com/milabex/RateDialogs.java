/*
 * Decides when to ask the user to rate the app and runs a two-step dialog, keeping all its state
 * in the default shared preferences. That state is a use counter, an event counter, a first-use
 * time, a shown flag and an optional later timestamp. maybeShow checks the shown flag, then the
 * thresholds, then any pending later delay, and only then calls showDialog. Yes opens the second
 * dialog, whose Later button clears the shown flag and stores a timestamp so maybeShow can offer
 * it again after the delay; every other answer leaves the flag set.
 */
package com.milabex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.application.WallpaperApplication;

public class RateDialogs {
	/**
	 * Reset to false on each showDialog and set true only by the first dialog's yes button.
	 */
	static boolean rateAccepted = false;
	/**
	 * Last outcome of the second dialog: 2 while it is open or after No thanks, 1 after Later and
	 * 0 after Rate.
	 */
	static int lastChoice = 0;

	public static void maybeShow(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (isDialogShown(prefs)) {
			DebugLog.debug("n7.RateDialog", "Do not showing dialog, because already shown");
			return;
		}

		// These thresholds use keys without the rating. prefix, and the defaults apply until those
		// keys are written; with the defaults the dialog needs at least 2 significant events and 1
		// whole day since first use.
		int rateDays = prefs.getInt("rateDaysAfterInstalls", 1);
		int rateAppUses = prefs.getInt("rateAppUses", 4);
		int rateSigEvents = prefs.getInt("rateSignificantEvents", 2);

		int appUses = getAppUses(prefs);
		int sigEvents = getSignificantEvents(prefs);
		int daysSinceFirstUse = getDaysSinceFirstUse(prefs);

		DebugLog.debug("n7.RateDialog", "Server params: rateDays: "+rateDays+", rateAppUses: "+rateAppUses+", rateEvents: "+rateSigEvents);
		DebugLog.debug("n7.RateDialog", "Current params: rateDays: "+daysSinceFirstUse+", rateAppUses: "+appUses+", rateEvents: "+sigEvents);

		boolean shouldShow = false;
		// Both conditions must hold, so 3 events on day 0 still shows nothing.
		if (sigEvents >= rateSigEvents
				&&
				daysSinceFirstUse >= rateDays) {
			shouldShow = true;
		}
		if (!shouldShow)
			return;

		// A stored later timestamp blocks the dialog until rateLaterDays whole days have passed;
		// with no timestamp this check is skipped.
		if (hasLaterScheduled(prefs) && !isLaterExpired(prefs)) {
			DebugLog.debug("n7.RateDialog", "Params check OK, but later time NOT expired, doing nothing");
			// wait until later time expires
			return;
		}

		DebugLog.debug("n7.RateDialog", hasLaterScheduled(prefs) ? "Params check OK, later time expired, showing dialog" : "Params check OK, showing dialog");
		showDialog(context, prefs);
	}

	
	private static void showDialog(final Context context, final SharedPreferences prefs) {
		// The flag is stored before the dialog appears, so a back press or any dismissal without a
		// button also stops future prompts; markDialogShown also drops any later timestamp.
		markDialogShown(prefs);

		rateAccepted = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
		String msg = context.getString(R.string.rate_question);
		String appName = context.getString(R.string.app_name);
		msg = String.format(msg, appName);

		builder.setMessage(msg);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rateAccepted = true;
						// The second dialog opens before this one goes away, because dismissSafely
						// only posts the dismiss to the main looper.
						showTier2Dialog(context, prefs);
						DialogDismisser.dismissSafely(dialog);
						DebugLog.debug("n7.RateDialog", "Yes clicked, processing to tier 2 rate dialog");
					}
				});
		builder.setNegativeButton(R.string.btn_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rateAccepted = false;
						CrashReporter.getInstance().contactDeveloper(context);
						DialogDismisser.dismissSafely(dialog);
						markDialogShown(prefs);
						DebugLog.debug("n7.RateDialog", "No clicked, the dialog will not be shown again");
					}
				});
		
		Dialog d = builder.create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}			
		});
		d.show();
	}

	static void showTier2Dialog(final Context context,
			final SharedPreferences prefs) {
		lastChoice = 2;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		String msg = context.getString(R.string.rate_message);
		String rateNow = context.getString(R.string.rate_now);
		String appName = context.getString(R.string.app_name);

		msg = String.format(msg, appName);
		rateNow = String.format(rateNow, appName);

		LayoutInflater li = LayoutInflater.from(context);
		View layout = li.inflate(R.layout.dialog_rate_tier2, null);
		TextView message = (TextView) layout.findViewById(R.id.message);
		message.setText(msg);
		
		Button rateButton = (Button)layout.findViewById(R.id.btnRate);
		rateButton.setText(rateNow);

		builder.setView(layout);

		Button laterButton = (Button) layout.findViewById(R.id.btnLater);
		Button noButton = (Button) layout.findViewById(R.id.btnNo);

		final Dialog d = builder.create();
		
		rateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastChoice = 0;
				// Navigate to the Market
	        	Intent goToMarket = new Intent(Intent.ACTION_VIEW);
	        	// The activity is started from the application context, which is not an Activity,
	        	// and Android then requires FLAG_ACTIVITY_NEW_TASK.
	        	goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	goToMarket.setData(Uri.parse(MarketLinks.marketUrl("com.belmenix.visualizer")));
	        	WallpaperApplication.getAppContext().startActivity(goToMarket);
	        	
	            DialogDismisser.dismissSafely(d);
				DebugLog.debug("n7.RateDialog", "Rate clicked, redirecting to market");
			}
		});

		laterButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastChoice = 1;
				DialogDismisser.dismissSafely(d);
				// Clearing the flag lets maybeShow pass its first check again, and the stored
				// timestamp then makes it wait rateLaterDays days.
				clearDialogShown(prefs);
				scheduleLater(prefs);
				DebugLog.debug("n7.RateDialog", "Later clicked, scheduling dialog to be shown later");
			}
		});

		noButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown flag set in showDialog stays in place, so the prompt does not return.
				lastChoice = 2;
				DialogDismisser.dismissSafely(d);
				DebugLog.debug("n7.RateDialog", "No thanks clicked, the dialog will not be shown again");
			}
		});

		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		d.show();
	}

	private static int getSignificantEvents(SharedPreferences prefs) {
		return prefs.getInt("rating.rateSigEvents", 0);
	}
	
	public static void recordSignificantEvent(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int events = getSignificantEvents(prefs);
		prefs.edit().putInt("rating.rateSigEvents", events+1).commit();
	}
	
	private static int getAppUses(SharedPreferences prefs) {
		return prefs.getInt("rating.rateAppUses", 0);
	}
	
	public static void recordAppUse(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int uses = getAppUses(prefs);
		prefs.edit().putInt("rating.rateAppUses", uses + 1).commit();
		// The first-use time is written only on the first recorded use and is never updated after
		// that.
		if (!prefs.contains("rating.rateFirstAppUse")) {
			prefs.edit().putLong("rating.rateFirstAppUse", System.currentTimeMillis()).commit();
		}
	}
	
	private static int getDaysSinceFirstUse(SharedPreferences prefs) {
		long now = System.currentTimeMillis();

		// With no first use stored, the default is now, which gives 0 days; integer division
		// truncates, so 47 hours counts as 1 day.
		long firstUse = prefs.getLong("rating.rateFirstAppUse", now);
		return (int)((now - firstUse) / (24 * 60 * 60 * 1000L));
	}

	/**
	 * Also removes any later timestamp, so a dialog shown afresh starts with no pending delay.
	 */
	static void markDialogShown(SharedPreferences prefs) {
		prefs.edit().putBoolean("rating.rateDialogShown", true).commit();
		clearLater(prefs);
	}
	
	static void clearDialogShown(SharedPreferences prefs) {
		prefs.edit().remove("rating.rateDialogShown").commit();
	}
	
	private static boolean isDialogShown(SharedPreferences prefs) {
		return prefs.getBoolean("rating.rateDialogShown", false);
	}
	
	static void scheduleLater(SharedPreferences prefs) {
		prefs.edit().putLong("rating.rateLater", System.currentTimeMillis()).commit();
	}
	
	private static boolean isLaterExpired(SharedPreferences prefs) {
		long now = System.currentTimeMillis();
		long later = prefs.getLong("rating.rateLater", -1);

		// The value -1 means no stored timestamp, and this then counts as not expired.
		if (later == -1)
			return false;
		
		int rateLaterDays = prefs.getInt("rateLaterDays", 3);
		DebugLog.debug("n7.RateDialog", "Rate later days: "+rateLaterDays);
		
		// Counts whole days; a timestamp stored 80 hours ago gives 3, and with the default of 3
		// that counts as expired.
		long laterDays = (now - later) / (24 * 60 * 60 * 1000L);
		if (laterDays >= rateLaterDays)
			return true;
		
		return false;
	}

	private static boolean hasLaterScheduled(SharedPreferences prefs) {
		return prefs.contains("rating.rateLater");
	}
	
	private static void clearLater(SharedPreferences prefs) {
		prefs.edit().remove("rating.rateLater").commit();
	}
}
