/*
 * Checks CrashReporter end to end against a local ReportServer that writes each report it receives
 * to a temporary folder. An uncaught exception posts a notification whose intent opens
 * ActivityCrashReporter, which sends the report with the user's comment. sendLogs opens the same
 * screen, which refuses to send without a comment, shows the report text and toasts when the
 * server is unreachable. sendReport must deliver keys and values with reserved characters intact
 * and return false when the server is down. The URL goes through the "report.url" system property,
 * and the default uncaught-exception handler is put back after each test.
 */
package com.milabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belmenix.stubs.ReportServer;
import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.crashreporter.ActivityCrashReporter;
import com.belmenix.wallpaper.crashreporter.ActivityReportContent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Crash and log reports reach the report server stand-in; sendReport's form and failure. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved when the test instance is made, so stopServer can restore the handler that was in
	 * place before init.
	 */
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	private ReportServer server;

	@Before
	public void startServer() throws Exception {
		// a phone lists at least its GL version; Robolectric's empty list comes back as null
		FeatureInfo gl = new FeatureInfo();
		// reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 declares OpenGL
		// ES 2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf(app.getPackageManager()).addSystemAvailableFeature(gl);
		// Port 0 lets the server pick a free port, which getPort returns for the URL.
		server = new ReportServer(0, tmp.getRoot());
		System.setProperty("report.url", "http://127.0.0.1:" + server.getPort() + "/report/new");
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("report.url");
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void crashNotificationOpensReporterThatSendsTheReport() throws Exception {
		CrashReporter.getInstance().init(app);
		// Calling the installed handler directly on an unstarted, named thread reproduces a crash
		// without killing the test thread. The report later records that thread's name and the
		// nested cause.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("renderer"),
				new RuntimeException("outer", new IllegalStateException("inner cause")));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The crash notification is looked up by the id 253, and its content intent is replayed to
		// start the activity.
		Notification notification = shadowOf(nm).getNotification(253);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityCrashReporter activity = Robolectric.buildActivity(ActivityCrashReporter.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.crash_reporter_comment)).setText("it crashed");
		activity.findViewById(R.id.crash_reporter_btn_send).performClick();

		// the success dialog comes after the server has saved the report
		String sent = app.getString(R.string.crash_reporter_activity_report_sended);
		// await keeps running the main looper and polling until the latest alert dialog shows the
		// success text.
		await(() -> sent.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The temporary folder holds only this test's report, so its first file is that report.
		String report = new String(Files.readAllBytes(tmp.getRoot().listFiles()[0].toPath()), StandardCharsets.UTF_8);
		// message and name come from the innermost cause
		assertTrue(report.contains("ExceptionMessage: inner cause\n"));
		assertTrue(report.contains("ExceptionName: java.lang.IllegalStateException\n"));
		assertTrue(report.contains("ThreadName: renderer\n"));
		assertTrue(report.contains("BugType: crash\n"));
		assertTrue(report.contains("comment: it crashed\n"));
		assertTrue(report.contains("app_version: 1.0\n"));
	}

	@Test
	public void sendLogsNeedsACommentListsTheReportAndToastsWithoutServer() {
		CrashReporter.getInstance().sendLogs(app, false);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityCrashReporter activity = Robolectric.buildActivity(ActivityCrashReporter.class, intent).setup().get();
		activity.findViewById(R.id.crash_reporter_btn_send).performClick();
		// With an empty comment, the send button only shows a toast and opens no dialog.
		assertEquals(app.getString(R.string.crash_reporter_empty_comment), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		activity.findViewById(R.id.crash_reporter_btn_show_content).performClick();
		ActivityReportContent content = Robolectric.buildActivity(ActivityReportContent.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) content.findViewById(R.id.text)).getText().toString().contains("BugType:  sendLogs\n"));

		// With the server stopped, the next send fails, and the screen reports the failure with
		// the no-internet toast.
		server.stop();
		((EditText) activity.findViewById(R.id.crash_reporter_comment)).setText("see logs");
		activity.findViewById(R.id.crash_reporter_btn_send).performClick();
		String noInternet = app.getString(R.string.phonesettings_no_internet);
		await(() -> noInternet.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendReportEncodesTheFormAndFailsWithServerDown() throws Exception {
		CrashReporter.getInstance().init(app);
		HashMap<String, String> report = new HashMap<String, String>();
		// The key and value carry a space, plus, equals, ampersand and a non-ASCII letter, and all
		// of them must reach the server unchanged.
		report.put("odd key&=", "a b+c=d&e ü");
		report.put("plain", "x");
		// An entry whose value is null is left out of the form entirely.
		report.put("skipped", null);
		assertTrue(CrashReporter.getInstance().sendReport(report));
		File[] files = tmp.getRoot().listFiles();
		String form = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(form.contains("odd key&=: a b+c=d&e ü\n"));
		assertTrue(form.contains("plain: x\n"));
		assertFalse(form.contains("skipped"));

		server.stop();
		// With the server down, the same report makes sendReport return false instead of throwing.
		assertFalse(CrashReporter.getInstance().sendReport(report));
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	private static void await(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass idles the main looper first, so results posted from other threads run
			// before the condition is checked.
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return;
			// Fails with "timed out" once ten seconds pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
