/*
 * Checks under Robolectric that the full-screen visualizer activity holds a wake lock only while
 * it is resumed, and that the app declares exactly one receiver for the widget update broadcast.
 * The wake-lock test drives one activity through its lifecycle with an ActivityController and
 * watches the latest lock Robolectric recorded.
 */
package com.belmenix.vizualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** The full-screen visualizer's wake lock and the home-screen widget receiver. */
@RunWith(RobolectricTestRunner.class)
public class VizualizerActivityAndWidgetTest {

	@Test
	public void wakeLockHeldBetweenResumeAndPause() {
		ActivityController<VizualizerSurfaceViewActivity> controller =
				Robolectric.buildActivity(VizualizerSurfaceViewActivity.class).setup();
		// The lock is the most recent one any code created, so it is fetched right after setup,
		// before anything else could create another.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
		// The full pause, stop and destroy sequence must leave the lock released as well, not only
		// a bare pause.
		controller.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void widgetReceivesTheUpdateBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 });
		// Resolving the intent against the manifest proves the declaration: exactly one receiver,
		// and it is EmptyWidget.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(update, 0);
		assertEquals(1, receivers.size());
		assertEquals(EmptyWidget.class.getName(), receivers.get(0).activityInfo.name);

		// Delivery is only checked not to throw; idling the main looper is what runs the
		// receiver's onReceive.
		app.sendBroadcast(update);
		ShadowLooper.idleMainLooper();
	}
}
