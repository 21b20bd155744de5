/*
 * Installs a process-wide uncaught exception handler that, on a crash, gathers a large text report
 * about the app and device into a string map. It then posts a notification whose intent carries
 * that map to ActivityCrashReporter, and finally passes the crash on to whatever default handler
 * was installed before. init must run first: it stores the application context, remembers the
 * prior default handler, and snapshots the starting configuration and time that later feed the
 * ConfigurationInitial and Uptime entries. buildCrashReport and buildLogReport share the
 * collectors buildAppInfo, addSystemInfo, addMemoryInfo and addLogcat, and differ in log length
 * and in the crash entries only the crash report adds. sendReport form-encodes such a map and
 * sends it to the URL named by the report.url system property or a built-in default, while
 * sendLogs and contactDeveloper only start ActivityCrashReporter with a report type.
 */
package com.milabex;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belmenix.visualizer.R;
import com.belmenix.wallpaper.crashreporter.ActivityCrashReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Used as a singleton: getInstance hands out one shared object and init configures that object,
 * while the static fields hold data that the static report builders read without needing an
 * instance.
 */
public class CrashReporter implements UncaughtExceptionHandler {

	/**
	 * Created lazily by getInstance on its first call; init always configures this object, not the
	 * one it happens to be invoked on.
	 */
	private static CrashReporter instance = null;
	/**
	 * Copy of the resource configuration taken when init installs the handler; it stays null until
	 * then, and describeConfiguration reports a null value as the text null.
	 */
	private static Configuration initialConfiguration = null;
	/**
	 * Earlier default handlers keyed by their class, so a second handler of the same class would
	 * replace the first entry; init adds one only when the current default is not already a
	 * CrashReporter.
	 */
	private HashMap<Class, UncaughtExceptionHandler> previousHandlers = new HashMap<Class, UncaughtExceptionHandler>();

	/**
	 * Creates the instance on first use and returns that same object on every later call.
	 */
	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	/**
	 * Application context stored by init; while it is null, handleCrash skips building a report
	 * and readRendererInfo ends in its catch blocks and returns null.
	 */
	private Context context = null;
	/**
	 * Milliseconds when init installed the handler; the Uptime entry subtracts it from the current
	 * time, so without init the reported uptime counts from the epoch.
	 */
	private static long startTime = 0;
	/**
	 * Set while handleCrash runs so that a second crash arriving during report building returns at
	 * once instead of reentering; handleCrash clears it on each of its exits.
	 */
	private boolean handlingCrash = false;

	/**
	 * Logs the message followed by the object's class name, using the text null when the object
	 * itself is null.
	 */
	public void logTypeOf(String message, Object object) {
		String className = "null";
		if (object != null)
			className = object.getClass().getCanonicalName();
		// getCanonicalName returns null for anonymous and local classes, so a handler of such a
		// class is logged as unknown.
		if (className == null)
			className = "unknown";
		DebugLog.debug("CrashReporter", message + className);
	}

	/**
	 * True only when the handler's class has a canonical name containing the marker tested below;
	 * a null handler, or one of an anonymous class whose canonical name is null, yields false.
	 */
	public boolean isFlurryHandler(UncaughtExceptionHandler handler) {
		if (handler != null) {
			String canonicalName = handler.getClass().getCanonicalName();
			if (canonicalName != null && canonicalName.contains("FlurryAgent")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Initializes CrashReporter and installs it as the default uncaught exception handler. Warning: this func
	 * remembers any other handlers.
	 */
	public void init(Context context) {

		DebugLog.debug("CrashReporter", "Initing Crashreporter: " + context);

		// The shared singleton is configured here even when init is called on some other
		// CrashReporter object.
		CrashReporter instance = getInstance();
		UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The application context is kept instead of the caller's, so the object passed in is not
		// itself retained for the life of the process.
		instance.context = context.getApplicationContext();
		// Skipping when the default is already a CrashReporter keeps the handler from recording
		// itself as a previous handler; a repeated init therefore only refreshes the stored
		// context.
		if (!(currentHandler instanceof CrashReporter)) {
			if (currentHandler != null) {
				instance.previousHandlers.put(currentHandler.getClass(), currentHandler);
			}

			Thread.setDefaultUncaughtExceptionHandler(instance);
			// The copy freezes the starting values, so later rotation or locale changes do not
			// alter the ConfigurationInitial entry.
			initialConfiguration = new Configuration(instance.context.getResources().getConfiguration());
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Builds HashMap with application info.
	 * 
	 * @return HashMap<String, String> with info about application.
	 */
	private static HashMap<String, String> buildAppInfo(Context context) {

		// Every report map starts here: the four app_ entries are filled only when the package
		// lookup succeeds, but client and reported_date are always added.
		HashMap<String, String> appInfo = new HashMap<String, String>();

		try {
			// If the lookup of the app's own package throws, none of the app_ keys are written and
			// the report continues with the rest.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			appInfo.put("app_name", context.getPackageName());
			appInfo.put("app_title", context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo)
					.toString());
			appInfo.put("app_version", packageInfo.versionName);
			appInfo.put("app_build", String.valueOf(packageInfo.versionCode));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		appInfo.put("client", "np-dev");
		// Date.toString gives the device's local time in the default text format, not a
		// machine-parsed timestamp.
		appInfo.put("reported_date", new Date().toString());

		return appInfo;
	}

	/**
	 * Mutates the caller's map by adding the renderer info, form-encodes every non-null entry as
	 * the request body, then reads the whole response; returns true once the response was read and
	 * false on a malformed URL or any I/O error. This is blocking network I/O on the calling
	 * thread.
	 */
	public boolean sendReport(HashMap<String, String> report) {

		URL url;
		URLConnection conn = null;
		InputStream ips = null;
		OutputStream os = null;
		String data = null;
		StringBuffer sb = new StringBuffer();
		// readRendererInfo returns null when the file is missing or unreadable; encodeForm then
		// skips that key, so the report is still sent without it.
		String renderInfo = readRendererInfo();
		Log.d("CrashReporter#det", renderInfo + "");
		report.put("Renderer Device Info", renderInfo);

		try {

			data = encodeForm(report);
			// The target is the report.url system property when it is set, otherwise the built-in
			// address.
			url = new URL(System.getProperty("report.url", "http://bugreports.example/app/index.php/report/new"));
			conn = url.openConnection();
			// For an http URL, enabling output turns the request into a POST whose body is the
			// encoded form.
			conn.setDoOutput(true);
			os = conn.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(os);
			writer.write(data);
			writer.flush();
			// Reading the input stream waits for the server's reply; an HTTP error status or a
			// dropped connection surfaces here as an IOException and makes the method return
			// false.
			ips = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);

			}

		} catch (MalformedURLException e) {

			DebugLog.error("CrashReporter", "MalformedURLException: ", e);
			return false;
		} catch (IOException e) {

			DebugLog.error("CrashReporter", "IOException: ", e);

			return false;
		} finally {
			// Both streams are closed on every path, including the early false returns from the
			// catch blocks.
			StreamCloser.close(ips);
			StreamCloser.close(os);
		}
		return true;
	}

	/**
	 * Reads the renderer_info file from the app's private files directory and returns its lines,
	 * each preceded by a newline, so lines A and B come back as newline, A, newline, B. Any
	 * failure, including a null context before init, prints the stack trace and yields null.
	 */
	public String readRendererInfo() {

		BufferedReader br = null;
		try {
			StringBuffer buffer = new StringBuffer();
			String str;
			// openFileInput uses the context stored by init and throws FileNotFoundException when
			// the file does not exist.
			FileInputStream fis = context.openFileInput("renderer_info");
			br = new BufferedReader(new InputStreamReader(fis));
			while ((str = br.readLine()) != null) {
				buffer.append("\n" + str);
			}
			return buffer.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the file stream it wraps, so one close covers both.
			StreamCloser.close(br);
		}
		return null;

	}

	/**
	 * Encodes HashMap in URL form
	 * 
	 * @param appInfo
	 *            values to encode, null values are skipped
	 * @return String with encoded hashmap
	 * @throws UnsupportedEncodingException
	 */
	private String encodeForm(HashMap<String, String> appInfo) throws UnsupportedEncodingException {
		// Builds form-urlencoded text: a map holding a b mapped to x&y yields a+b=x%26y, and pairs
		// are joined with & in the HashMap's iteration order, which is not insertion order.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : appInfo.keySet()) {

			String value = appInfo.get(key);
			if (value == null)
				continue;
			// first keeps the separator off the front; because null values are skipped before this
			// check, a leading null entry does not leave a stray &.
			if (first)
				first = false;
			else
				sb.append("&");
			// UTF-8 support is guaranteed by the Java platform, so the declared
			// UnsupportedEncodingException is not raised for this charset.
			sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Creates report of crash in Hashmap
	 * 
	 * @param context
	 *            Context used to gather information.
	 * @param threadName
	 *            Name of thread that crashed.
	 * @param crash
	 *            Exception that crashed app.
	 * @return Hashmap with report.
	 */
	public static HashMap<String, String> buildCrashReport(Context context, String threadName, Throwable crash,
			boolean waitForRegisters) {

		// All collectors write into the map returned by buildAppInfo, and a later put replaces an
		// earlier value under the same key. crash must not be null, since stackTraceToString and
		// getCause would throw on it.
		HashMap<String, String> crashReport = buildAppInfo(context);
		addSystemInfo(context, crashReport, false);
		addMemoryInfo(crashReport);

		// add log
		addLogcat(crashReport, "LogCat", 5000, "main", waitForRegisters);

		// Each level of the cause chain gets its own key: for A caused by B caused by C the keys
		// are stackTrace for A, stackTraceCause1 for B and stackTraceCause2 for C. A's text
		// already lists its causes, so the numbered entries repeat them one by one.
		crashReport.put("stackTrace", stackTraceToString(crash));
		int i = 1;
		Throwable t = crash;
		// getCause returns null at the end of the chain, so the loop leaves t at the innermost
		// cause; a crash without a cause adds no numbered keys.
		while (t.getCause() != null) {
			t = t.getCause();
			crashReport.put("stackTraceCause" + i, stackTraceToString(t));
			i++;
		}
		// Message and name are taken from the innermost cause
		crashReport.put("ExceptionMessage", t.getMessage());
		crashReport.put("ExceptionName", t.getClass().getName());
		// ThreadName is whatever the caller passes; handleCrash passes the crashing thread's name.
		crashReport.put("ThreadName", threadName);

		// BugType and Source mark the map as a crash report; buildLogReport adds neither of them.
		crashReport.put("BugType", "crash");
		crashReport.put("Source", "Android");

		return crashReport;
	}

	/**
	 * Adds info about internal memory to report.
	 * 
	 * @param report
	 *            Report in format of HashMap of Strings
	 */
	private static void addMemoryInfo(HashMap<String, String> report) {
		long available = 0;
		long blockSize = 0;
		long blockCount = 0;

		// Sizes refer to the partition holding the data directory, not to external storage.
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		blockSize = statFs.getBlockSize();
		available = statFs.getAvailableBlocks();
		blockCount = statFs.getBlockCount();

		// The products are computed in long because both operands are long variables, so 4096-byte
		// blocks times 1,000,000 available blocks gives 4,096,000,000 instead of wrapping around
		// as an int would.
		report.put("AvaliableInternalMemory", String.valueOf(blockSize * available));
		report.put("TotalInternalMemory", String.valueOf(blockSize * blockCount));

	}

	/**
	 * Adds system info to crash report.
	 * 
	 * @param context
	 *            Context used to gather information.
	 * @param report
	 *            Report in format of HashMap of Strings
	 */
	@SuppressLint("NewApi")
	private static void addSystemInfo(Context context, HashMap<String, String> report, boolean isLogReport) {

		// Each block below builds one newline-separated text and stores it under one key. An
		// exception not caught inside a block ends the whole method and propagates to the report
		// builder's caller, leaving the keys of the later blocks unset.
		report.put("PrivateDir", context.getFilesDir().getAbsolutePath());

		{
			// Each line has the form NAME=value; fields that may be absent on a given platform are
			// read inside their own try, so a NoSuchFieldError drops only that line.
			StringBuilder buildStringBuilder = new StringBuilder();

			buildStringBuilder.append("BOARD=" + Build.BOARD + "\n");
			try {
				buildStringBuilder.append("BOOTLOADER=" + Build.BOOTLOADER + "\n");
			} catch (NoSuchFieldError e) {
			}
			buildStringBuilder.append("BRAND=" + Build.BRAND + "\n");
			buildStringBuilder.append("CPU_ABI=" + Build.CPU_ABI + "\n");
			try {
				buildStringBuilder.append("CPU_ABI2=" + Build.CPU_ABI2 + "\n");
			} catch (NoSuchFieldError e) {
			}
			buildStringBuilder.append("DEVICE=" + Build.DEVICE + "\n");
			buildStringBuilder.append("DISPLAY=" + Build.DISPLAY + "\n");
			try {
				buildStringBuilder.append("FINGERPRINT=" + Build.FINGERPRINT + "\n");
			} catch (NoSuchFieldError e) {
			}
			try {
				buildStringBuilder.append("HARDWARE=" + Build.HARDWARE + "\n");
			} catch (NoSuchFieldError e) {
			}
			buildStringBuilder.append("HOST=" + Build.HOST + "\n");
			buildStringBuilder.append("ID=" + Build.ID + "\n");
			buildStringBuilder.append("MANUFACTURER=" + Build.MANUFACTURER + "\n");
			buildStringBuilder.append("MODEL=" + Build.MODEL + "\n");
			buildStringBuilder.append("PRODUCT=" + Build.PRODUCT + "\n");
			try {
				buildStringBuilder.append("RADIO=" + Build.RADIO + "\n");
			} catch (NoSuchFieldError e) {
			}
			try {
				buildStringBuilder.append("SERIAL=" + Build.SERIAL + "\n");
			} catch (NoSuchFieldError e) {
			}
			buildStringBuilder.append("TAGS=" + Build.TAGS + "\n");
			buildStringBuilder.append("TIME=" + Build.TIME + "\n");
			buildStringBuilder.append("TYPE=" + Build.TYPE + "\n");
			buildStringBuilder.append("USER=" + Build.USER + "\n");

			try {
				// getRadioVersion is a method, so the missing-member case here is
				// NoSuchMethodError rather than NoSuchFieldError.
				buildStringBuilder.append("RadioVersion=" + Build.getRadioVersion() + "\n");
			} catch (NoSuchMethodError e) {
			}

			buildStringBuilder.append("VERSION.CODENAME=" + Build.VERSION.CODENAME + "\n");
			buildStringBuilder.append("VERSION.INCREMENTAL=" + Build.VERSION.INCREMENTAL + "\n");
			buildStringBuilder.append("VERSION.RELEASE=" + Build.VERSION.RELEASE + "\n");
			buildStringBuilder.append("SDK_INT=" + Build.VERSION.SDK_INT + "\n");

			report.put("Build", buildStringBuilder.toString());
		}

		// The initial snapshot is null until init runs, which shows up as the text null; comparing
		// the two entries reveals configuration changes since the handler was installed.
		report.put("ConfigurationInitial", describeConfiguration(initialConfiguration));
		report.put("ConfigurationCurrent", describeConfiguration(context.getResources().getConfiguration()));

		{
			StringBuilder buildStringBuilder = new StringBuilder();
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

			buildStringBuilder.append("density=" + displayMetrics.density + "\n");
			// Values not listed print as a raw number, so a densityDpi of 480 appears as
			// densityDpi=(UNKNOWN=480).
			switch (displayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_XHIGH:
				buildStringBuilder.append("densityDpi=DENSITY_XHIGH\n");
				break;
			case DisplayMetrics.DENSITY_TV:
				buildStringBuilder.append("densityDpi=DENSITY_TV\n");
				break;
			case DisplayMetrics.DENSITY_HIGH:
				buildStringBuilder.append("densityDpi=DENSITY_HIGH\n");
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				buildStringBuilder.append("densityDpi=DENSITY_MEDIUM\n");
				break;
			case DisplayMetrics.DENSITY_LOW:
				buildStringBuilder.append("densityDpi=DENSITY_LOW\n");
				break;
			default:
				buildStringBuilder.append("densityDpi=(UNKNOWN=" + displayMetrics.densityDpi + ")\n");
			}
			buildStringBuilder.append("scaledDensity=" + displayMetrics.scaledDensity + "\n");
			buildStringBuilder.append("heightPixels=" + displayMetrics.heightPixels + "\n");
			buildStringBuilder.append("widthPixels=" + displayMetrics.widthPixels + "\n");
			buildStringBuilder.append("xdpi=" + displayMetrics.xdpi + "\n");
			buildStringBuilder.append("ydpi=" + displayMetrics.ydpi + "\n");

			report.put("DisplayMetrics", buildStringBuilder.toString());
		}

		// Integer division drops the fraction: 125,400 ms since init is reported as 125 seconds.
		report.put("Uptime", String.valueOf((System.currentTimeMillis() - startTime) / 1000) + " seconds");

		// Features available on system
		try {
			StringBuilder buildStringBuilder = new StringBuilder();
			// A FeatureInfo without a name is the entry that carries the OpenGL ES version, so it
			// is reported as glEsVersion through a reflective call; if that call fails, the
			// failure is only logged and the line omitted.
			for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) {
				if (feature.name != null)
					buildStringBuilder.append(feature.name + "\n");
				else {
					try {
						java.lang.reflect.Method m = feature.getClass().getMethod("getGlEsVersion", (Class<?>[]) null);
						String r = (String) m.invoke(feature);
						buildStringBuilder.append("glEsVersion=" + r + "\n");
					} catch (Exception e) {
						DebugLog.debug("CrashReporter", "Exception: ", e);
					}
				}
			}
			// DeviceFeatures is absent from the report when the feature query itself is missing on
			// the platform.
			report.put("DeviceFeatures", buildStringBuilder.toString());
		} catch (NoSuchMethodError e) {
		}

		// Storage and environment info
		{
			StringBuilder buildStringBuilder = new StringBuilder();

			// Storage state and well-known directory paths; the two isExternalStorage checks each
			// have their own try, so an absent method removes just that line.
			buildStringBuilder.append("getExternalStorageState=" + Environment.getExternalStorageState() + "\n");
			buildStringBuilder.append("getDataDirectory=" + Environment.getDataDirectory().getAbsolutePath() + "\n");
			buildStringBuilder.append("getDownloadCacheDirectory="
					+ Environment.getDownloadCacheDirectory().getAbsolutePath() + "\n");
			buildStringBuilder.append("getExternalStorageDirectory="
					+ Environment.getExternalStorageDirectory().getAbsolutePath() + "\n");
			buildStringBuilder.append("getRootDirectory=" + Environment.getRootDirectory().getAbsolutePath() + "\n");
			try {
				buildStringBuilder.append("isExternalStorageEmulated=" + Environment.isExternalStorageEmulated() + "\n");
			} catch (NoSuchMethodError e) {
			}
			try {
				buildStringBuilder.append("isExternalStorageRemovable="
						+ Environment.isExternalStorageRemovable() + "\n");
			} catch (NoSuchMethodError e) {
			}

			{
				// Entries of /mnt are joined with a trailing comma, so sdcard and asec give
				// mntFiles: sdcard, asec, and the line is left out when the directory cannot be
				// listed.
				File mnt = new File("/mnt");
				if (mnt != null && mnt.list() != null) {
					buildStringBuilder.append("mntFiles: ");
					for (String fn : mnt.list())
						buildStringBuilder.append(fn + ", ");
					buildStringBuilder.append("\n");
				}
			}

			report.put("Environment", buildStringBuilder.toString());
		}

		// Get user settings
		{
			StringBuilder sb = new StringBuilder();
			// Dumps every entry of the default shared preferences as key="value", so a boolean
			// preference sound set to true becomes sound="true"; an empty store yields an empty
			// string.
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			Map<String, ?> prefs = p.getAll();
			for (String entry : prefs.keySet()) {
				Object o = prefs.get(entry);
				sb.append(entry + "=\"" + o + "\"" + "\n");
			}
			report.put("SharedPreferences", sb.toString());
		}
		try {
			StringBuilder buffer = new StringBuilder();
			// runCommand catches its own IOException and appends a note, so this catch handles
			// other failures; either way the DumpsysMeminfo key is always set, with an error note
			// in its text on failure.
			String s = runCommand(new String[] { "dumpsys", "meminfo", context.getPackageName() });
			buffer.append(s);
			report.put("DumpsysMeminfo", buffer.toString());
			DebugLog.debug("CrashReporter", "DumpsysMeminfo: " + s);
		} catch (Exception e2) {
			DebugLog.error("CrashReporter", "Exception: error while reading Dumpsys Meminfo: ", e2);
			String errorMessage = "\n" + "---------" + "\n" + " (Exception: error while reading Dumpsys Meminfo:\n" +
					stackTraceToString(e2) + ")";
			report.put("DumpsysMeminfo", errorMessage);
		}

		// System settings
		{
			StringBuilder buffer = new StringBuilder();
			String s;

			// Each System setting is read as a string and written as NAME: value; a setting with
			// no stored value shows as null because getString returns null for it.
			ContentResolver cr = context.getContentResolver();

			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.ACCELEROMETER_ROTATION);
			buffer.append("ACCELEROMETER_ROTATION: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.AIRPLANE_MODE_ON);
			buffer.append("AIRPLANE_MODE_ON: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.AIRPLANE_MODE_RADIOS);
			buffer.append("AIRPLANE_MODE_RADIOS: " + s + "\n");
			try {
				s = android.provider.Settings.System.getString(cr, "alarm_alert");
				buffer.append("ALARM_ALERT: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}

			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES);
			buffer.append("ALWAYS_FINISH_ACTIVITIES: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.APPEND_FOR_LAST_AUDIBLE);
			buffer.append("APPEND_FOR_LAST_AUDIBLE: " + s + "\n");
			try {
				s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.AUTO_TIME);
				buffer.append("AUTO_TIME: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.AUTO_TIME_ZONE);
			buffer.append("AUTO_TIME_ZONE: " + s + "\n");


			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.BLUETOOTH_DISCOVERABILITY);
			buffer.append("BLUETOOTH_DISCOVERABILITY: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.BLUETOOTH_DISCOVERABILITY_TIMEOUT);
			buffer.append("BLUETOOTH_DISCOVERABILITY_TIMEOUT: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.DATE_FORMAT);
			buffer.append("DATE_FORMAT: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.DEBUG_APP);
			buffer.append("DEBUG_APP: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.DIM_SCREEN);
			buffer.append("DIM_SCREEN: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.DTMF_TONE_WHEN_DIALING);
			buffer.append("DTMF_TONE_WHEN_DIALING: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.END_BUTTON_BEHAVIOR);
			buffer.append("END_BUTTON_BEHAVIOR: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.FONT_SCALE);
			buffer.append("FONT_SCALE: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED);
			buffer.append("HAPTIC_FEEDBACK_ENABLED: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.MODE_RINGER);
			buffer.append("MODE_RINGER: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED);
			buffer.append("MODE_RINGER_STREAMS_AFFECTED: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.MUTE_STREAMS_AFFECTED);
			buffer.append("MUTE_STREAMS_AFFECTED: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.NEXT_ALARM_FORMATTED);
			buffer.append("NEXT_ALARM_FORMATTED: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.NOTIFICATION_SOUND);
			buffer.append("NOTIFICATION_SOUND: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.RADIO_BLUETOOTH);
			buffer.append("RADIO_BLUETOOTH: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.RADIO_CELL);
			buffer.append("RADIO_CELL: " + s + "\n");
			try {
				s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.RADIO_NFC);
				buffer.append("RADIO_NFC: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.RADIO_WIFI);
			buffer.append("RADIO_WIFI: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.RINGTONE);
			buffer.append("RINGTONE: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS);
			buffer.append("SCREEN_BRIGHTNESS: " + s + "\n");
			try {
				s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
				buffer.append("SCREEN_BRIGHTNESS_MODE: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
			buffer.append("SCREEN_OFF_TIMEOUT: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.SETUP_WIZARD_HAS_RUN);
			buffer.append("SETUP_WIZARD_HAS_RUN: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.SHOW_GTALK_SERVICE_STATUS);
			buffer.append("SHOW_GTALK_SERVICE_STATUS: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.SHOW_PROCESSES);
			buffer.append("SHOW_PROCESSES: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.SOUND_EFFECTS_ENABLED);
			buffer.append("SOUND_EFFECTS_ENABLED: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.STAY_ON_WHILE_PLUGGED_IN);
			buffer.append("STAY_ON_WHILE_PLUGGED_IN: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.TEXT_AUTO_CAPS);
			buffer.append("TEXT_AUTO_CAPS: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.TEXT_AUTO_PUNCTUATE);
			buffer.append("TEXT_AUTO_PUNCTUATE: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.TEXT_AUTO_REPLACE);
			buffer.append("TEXT_AUTO_REPLACE: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.TEXT_SHOW_PASSWORD);
			buffer.append("TEXT_SHOW_PASSWORD: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.TIME_12_24);
			buffer.append("TIME_12_24: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.TRANSITION_ANIMATION_SCALE);
			buffer.append("TRANSITION_ANIMATION_SCALE: " + s + "\n");
			try {
				s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.USER_ROTATION);
				buffer.append("USER_ROTATION: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VIBRATE_ON);
			buffer.append("VIBRATE_ON: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VOLUME_ALARM);
			buffer.append("VOLUME_ALARM: " + s + "\n");
			try {
				s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VOLUME_BLUETOOTH_SCO);
				buffer.append("VOLUME_BLUETOOTH_SCO: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VOLUME_MUSIC);
			buffer.append("VOLUME_MUSIC: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VOLUME_NOTIFICATION);
			buffer.append("VOLUME_NOTIFICATION: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VOLUME_RING);
			buffer.append("VOLUME_RING: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VOLUME_SYSTEM);
			buffer.append("VOLUME_SYSTEM: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VOLUME_VOICE);
			buffer.append("VOLUME_VOICE: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.VALUE);
			buffer.append("VALUE: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WAIT_FOR_DEBUGGER);
			buffer.append("WAIT_FOR_DEBUGGER: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WALLPAPER_ACTIVITY);
			buffer.append("WALLPAPER_ACTIVITY: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WIFI_SLEEP_POLICY);
			buffer.append("WIFI_SLEEP_POLICY: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WIFI_STATIC_DNS1);
			buffer.append("WIFI_STATIC_DNS1: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WIFI_STATIC_DNS2);
			buffer.append("WIFI_STATIC_DNS2: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WIFI_STATIC_GATEWAY);
			buffer.append("WIFI_STATIC_GATEWAY: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WIFI_STATIC_IP);
			buffer.append("WIFI_STATIC_IP: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WIFI_STATIC_NETMASK);
			buffer.append("WIFI_STATIC_NETMASK: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WIFI_USE_STATIC_IP);
			buffer.append("WIFI_USE_STATIC_IP: " + s + "\n");
			s = android.provider.Settings.System.getString(cr, android.provider.Settings.System.WINDOW_ANIMATION_SCALE);
			buffer.append("WINDOW_ANIMATION_SCALE: " + s + "\n");

			// All System settings land in the single entry Setting1; the Secure ones below go to
			// Setting2.
			report.put("Setting1", buffer.toString());

		}

		// Secure settings
		{
			StringBuilder buffer = new StringBuilder();
			String s;

			ContentResolver cr = context.getContentResolver();

			// Same NAME: value format for Secure settings, with names that may be missing on a
			// platform read inside their own try.
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
			buffer.append("ACCESSIBILITY_ENABLED: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ADB_ENABLED);
			buffer.append("ADB_ENABLED: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ALLOW_MOCK_LOCATION);
			buffer.append("ALLOW_MOCK_LOCATION: " + s + "\n");
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS);
				buffer.append("ALLOWED_GEOLOCATION_ORIGINS: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID);
			buffer.append("ANDROID_ID: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.BACKGROUND_DATA);
			buffer.append("BACKGROUND_DATA: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.BLUETOOTH_ON);
			buffer.append("BLUETOOTH_ON: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.DATA_ROAMING);
			buffer.append("DATA_ROAMING: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
			buffer.append("DEFAULT_INPUT_METHOD: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.DEVICE_PROVISIONED);
			buffer.append("DEVICE_PROVISIONED: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			buffer.append("ENABLED_ACCESSIBILITY_SERVICES: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ENABLED_INPUT_METHODS);
			buffer.append("ENABLED_INPUT_METHODS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.HTTP_PROXY);
			buffer.append("HTTP_PROXY: " + s + "\n");
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.INPUT_METHOD_SELECTOR_VISIBILITY);
				buffer.append("INPUT_METHOD_SELECTOR_VISIBILITY: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS);
			buffer.append("INSTALL_NON_MARKET_APPS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			buffer.append("LOCATION_PROVIDERS_ALLOWED: " + s + "\n");
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.LOCK_PATTERN_ENABLED);
				buffer.append("LOCK_PATTERN_ENABLED: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.LOCK_PATTERN_TACTILE_FEEDBACK_ENABLED);
				buffer.append("LOCK_PATTERN_TACTILE_FEEDBACK_ENABLED: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.LOCK_PATTERN_VISIBLE);
				buffer.append("LOCK_PATTERN_VISIBLE: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.NETWORK_PREFERENCE);
			buffer.append("NETWORK_PREFERENCE: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.PARENTAL_CONTROL_ENABLED);
			buffer.append("PARENTAL_CONTROL_ENABLED: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.PARENTAL_CONTROL_LAST_UPDATE);
			buffer.append("PARENTAL_CONTROL_LAST_UPDATE: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.PARENTAL_CONTROL_REDIRECT_URL);
			buffer.append("PARENTAL_CONTROL_REDIRECT_URL: " + s + "\n");
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE);
				buffer.append("SELECTED_INPUT_METHOD_SUBTYPE: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.SETTINGS_CLASSNAME);
			buffer.append("SETTINGS_CLASSNAME: " + s + "\n");
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TOUCH_EXPLORATION_ENABLED);
				buffer.append("TOUCH_EXPLORATION_ENABLED: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_DEFAULT_COUNTRY);
			buffer.append("TTS_DEFAULT_COUNTRY: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_DEFAULT_LANG);
			buffer.append("TTS_DEFAULT_LANG: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_DEFAULT_PITCH);
			buffer.append("TTS_DEFAULT_PITCH: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_DEFAULT_RATE);
			buffer.append("TTS_DEFAULT_RATE: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_DEFAULT_SYNTH);
			buffer.append("TTS_DEFAULT_SYNTH: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_DEFAULT_VARIANT);
			buffer.append("TTS_DEFAULT_VARIANT: " + s + "\n");
			try {
				s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_ENABLED_PLUGINS);
				buffer.append("TTS_ENABLED_PLUGINS: " + s + "\n");
			} catch (NoSuchFieldError e) {
			}
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.TTS_USE_DEFAULTS);
			buffer.append("TTS_USE_DEFAULTS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.USB_MASS_STORAGE_ENABLED);
			buffer.append("USB_MASS_STORAGE_ENABLED: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.USE_GOOGLE_MAIL);
			buffer.append("USE_GOOGLE_MAIL: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_MAX_DHCP_RETRY_COUNT);
			buffer.append("WIFI_MAX_DHCP_RETRY_COUNT: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_MOBILE_DATA_TRANSITION_WAKELOCK_TIMEOUT_MS);
			buffer.append("WIFI_MOBILE_DATA_TRANSITION_WAKELOCK_TIMEOUT_MS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON);
			buffer.append("WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_NETWORKS_AVAILABLE_REPEAT_DELAY);
			buffer.append("WIFI_NETWORKS_AVAILABLE_REPEAT_DELAY: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT);
			buffer.append("WIFI_NUM_OPEN_NETWORKS_KEPT: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_ON);
			buffer.append("WIFI_ON: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_ACCEPTABLE_PACKET_LOSS_PERCENTAGE);
			buffer.append("WIFI_WATCHDOG_ACCEPTABLE_PACKET_LOSS_PERCENTAGE: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_AP_COUNT);
			buffer.append("WIFI_WATCHDOG_AP_COUNT: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_BACKGROUND_CHECK_DELAY_MS);
			buffer.append("WIFI_WATCHDOG_BACKGROUND_CHECK_DELAY_MS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_BACKGROUND_CHECK_ENABLED);
			buffer.append("WIFI_WATCHDOG_BACKGROUND_CHECK_ENABLED: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_BACKGROUND_CHECK_TIMEOUT_MS);
			buffer.append("WIFI_WATCHDOG_BACKGROUND_CHECK_TIMEOUT_MS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_INITIAL_IGNORED_PING_COUNT);
			buffer.append("WIFI_WATCHDOG_INITIAL_IGNORED_PING_COUNT: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_MAX_AP_CHECKS);
			buffer.append("WIFI_WATCHDOG_MAX_AP_CHECKS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_ON);
			buffer.append("WIFI_WATCHDOG_ON: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_PING_COUNT);
			buffer.append("WIFI_WATCHDOG_PING_COUNT: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_PING_DELAY_MS);
			buffer.append("WIFI_WATCHDOG_PING_DELAY_MS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_PING_TIMEOUT_MS);
			buffer.append("WIFI_WATCHDOG_PING_TIMEOUT_MS: " + s + "\n");
			s = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.WIFI_WATCHDOG_WATCH_LIST);
			buffer.append("WIFI_WATCHDOG_WATCH_LIST: " + s + "\n");

			report.put("Setting2", buffer.toString());

		}

		// Dropbox
		{
			StringBuilder dropboxStringBuilder = new StringBuilder();
			DropBoxManager dbmanager;
			DropBoxManager.Entry ent = null;
			String tag = null;

			// A null service, or any failure while walking the entries, is caught below and leaves
			// the Dropbox key out of the report.
			dbmanager = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
			// Entries from the last 20 minutes
			long since = System.currentTimeMillis() - (20 * 60 * 1000);
			try {
				do {
					// A null tag asks for entries of every tag; the loop ends when no entry newer
					// than since remains.
					ent = dbmanager.getNextEntry(tag, since);
					if (ent != null) {
						// Advancing since to the entry's own time makes the next call return the
						// following entry instead of the same one again.
						since = ent.getTimeMillis();
						dropboxStringBuilder.append("<Entry>: \n");
						dropboxStringBuilder.append("Date: " + new Date(since) + " (" + since + " ms)\n");
						dropboxStringBuilder.append("Tag: " + ent.getTag() + "\n");
						dropboxStringBuilder.append("Flag: " + ent.getFlags() + "\n");
						// Entry text is capped at 10000 characters per entry, which bounds the
						// size of this section.
						dropboxStringBuilder.append("Text: " + ent.getText(10000) + "\n");
						dropboxStringBuilder.append("\n");

						// Each entry is closed once its text has been copied, releasing the data
						// it holds.
						ent.close();
					}
				} while (ent != null);
				// Reached only after the loop finishes without an exception, so a failure mid-walk
				// discards the entries already collected.
				report.put("Dropbox", dropboxStringBuilder.toString());
			} catch (Exception e) {
				DebugLog.debug("CrashReporter", "Exception", e);
			}
		}

	}

	/**
	 * Returns human readable string describing class Configuration
	 * 
	 * @param config
	 *            configuration to describe, may be null
	 * @return String describing class
	 */
	@SuppressLint("NewApi")
	private static String describeConfiguration(Configuration config) {
		// Writes one line per configuration field; coded fields are shown by constant name, and a
		// value matching none of the listed cases prints as (UNKNOWN=n) with the raw number.
		if (config == null) {
			return "null";
		} else {
			StringBuilder buffer = new StringBuilder();

			buffer.append("fontScale=" + config.fontScale + "\n");
			switch (config.hardKeyboardHidden) {
				case Configuration.HARDKEYBOARDHIDDEN_UNDEFINED:
					buffer.append("hardKeyboardHidden=HARDKEYBOARDHIDDEN_UNDEFINED\n");
					break;
				case Configuration.HARDKEYBOARDHIDDEN_NO:
					buffer.append("hardKeyboardHidden=HARDKEYBOARDHIDDEN_NO\n");
					break;
				case Configuration.HARDKEYBOARDHIDDEN_YES:
					buffer.append("hardKeyboardHidden=HARDKEYBOARDHIDDEN_YES\n");
					break;
				default:
					buffer.append("hardKeyboardHidden=(UNKNOWN=" + config.hardKeyboardHidden + ")\n");
					break;
			}
			switch (config.keyboard) {
				case Configuration.KEYBOARD_UNDEFINED:
					buffer.append("keyboard=KEYBOARD_UNDEFINED\n");
					break;
				case Configuration.KEYBOARD_NOKEYS:
					buffer.append("keyboard=KEYBOARD_NOKEYS\n");
					break;
				case Configuration.KEYBOARD_QWERTY:
					buffer.append("keyboard=KEYBOARD_QWERTY\n");
					break;
				case Configuration.KEYBOARD_12KEY:
					buffer.append("keyboard=KEYBOARD_12KEY\n");
					break;
				default:
					buffer.append("keyboard=(UNKNOWN=" + config.keyboard + ")\n");
					break;
			}
			switch (config.keyboardHidden) {
				case Configuration.KEYBOARDHIDDEN_UNDEFINED:
					buffer.append("keyboardHidden=KEYBOARDHIDDEN_UNDEFINED\n");
					break;
				case Configuration.KEYBOARDHIDDEN_NO:
					buffer.append("keyboardHidden=KEYBOARDHIDDEN_NO\n");
					break;
				case Configuration.KEYBOARDHIDDEN_YES:
					buffer.append("keyboardHidden=KEYBOARDHIDDEN_YES\n");
					break;
				default:
					buffer.append("keyboardHidden=(UNKNOWN=" + config.keyboardHidden + ")\n");
					break;
			}
			buffer.append("mcc=" + config.mcc + "\n");
			buffer.append("mnc=" + config.mnc + "\n");
			switch (config.navigation) {
				case Configuration.NAVIGATION_UNDEFINED:
					buffer.append("navigation=NAVIGATION_UNDEFINED\n");
					break;
				case Configuration.NAVIGATION_NONAV:
					buffer.append("navigation=NAVIGATION_NONAV\n");
					break;
				case Configuration.NAVIGATION_DPAD:
					buffer.append("navigation=NAVIGATION_DPAD\n");
					break;
				case Configuration.NAVIGATION_TRACKBALL:
					buffer.append("navigation=NAVIGATION_TRACKBALL\n");
					break;
				case Configuration.NAVIGATION_WHEEL:
					buffer.append("navigation=NAVIGATION_WHEEL\n");
					break;
				default:
					buffer.append("navigation=(UNKNOWN=" + config.navigation + ")\n");
					break;
			}
			// navigationHidden, the screen dp sizes, smallestScreenWidthDp and uiMode are read
			// inside try blocks, so a platform without those fields still gets the rest of the
			// description.
			try {
				switch (config.navigationHidden) {
					case Configuration.NAVIGATIONHIDDEN_UNDEFINED:
						buffer.append("navigationHidden=NAVIGATIONHIDDEN_UNDEFINED\n");
						break;
					case Configuration.NAVIGATIONHIDDEN_NO:
						buffer.append("navigationHidden=NAVIGATIONHIDDEN_NO\n");
						break;
					case Configuration.NAVIGATIONHIDDEN_YES:
						buffer.append("navigationHidden=NAVIGATIONHIDDEN_YES\n");
						break;
					default:
						buffer.append("navigationHidden=(UNKNOWN=" + config.navigationHidden + ")\n");
						break;
				}
			} catch (NoSuchFieldError e) {
			}
			switch (config.orientation) {
				case Configuration.ORIENTATION_UNDEFINED:
					buffer.append("orientation=ORIENTATION_UNDEFINED\n");
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					buffer.append("orientation=ORIENTATION_PORTRAIT\n");
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					buffer.append("orientation=ORIENTATION_LANDSCAPE\n");
					break;
				case Configuration.ORIENTATION_SQUARE:
					buffer.append("orientation=ORIENTATION_SQUARE\n");
					break;
				default:
					buffer.append("orientation=(UNKNOWN=" + config.orientation + ")\n");
					break;
			}
			try {
				buffer.append("screenHeightDp=" + config.screenHeightDp + "\n");
				buffer.append("screenWidthDp=" + config.screenWidthDp + "\n");
			} catch (NoSuchFieldError e) {
			}
			switch (config.screenLayout) {
				case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
					buffer.append("screenLayout=SCREENLAYOUT_LONG_UNDEFINED\n");
					break;
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					buffer.append("screenLayout=SCREENLAYOUT_SIZE_SMALL\n");
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					buffer.append("screenLayout=SCREENLAYOUT_SIZE_NORMAL\n");
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					buffer.append("screenLayout=SCREENLAYOUT_SIZE_LARGE\n");
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					buffer.append("screenLayout=SCREENLAYOUT_SIZE_XLARGE\n");
					break;
				case Configuration.SCREENLAYOUT_SIZE_MASK:
					buffer.append("screenLayout=SCREENLAYOUT_SIZE_MASK\n");
					break;
				case Configuration.SCREENLAYOUT_LONG_NO:
					buffer.append("screenLayout=SCREENLAYOUT_LONG_NO\n");
					break;
				case Configuration.SCREENLAYOUT_LONG_YES:
					buffer.append("screenLayout=SCREENLAYOUT_LONG_YES\n");
					break;
				case Configuration.SCREENLAYOUT_LONG_MASK:
					buffer.append("screenLayout=SCREENLAYOUT_LONG_MASK\n");
					break;
				default:
					buffer.append("screenLayout=(UNKNOWN=" + config.screenLayout + ")\n");
					break;
			}
			try {
				buffer.append("smallestScreenWidthDp=" + config.smallestScreenWidthDp + "\n");
			} catch (NoSuchFieldError e) {
			}
			switch (config.touchscreen) {
				case Configuration.TOUCHSCREEN_UNDEFINED:
					buffer.append("touchscreen=TOUCHSCREEN_UNDEFINED\n");
					break;
				case Configuration.TOUCHSCREEN_NOTOUCH:
					buffer.append("touchscreen=TOUCHSCREEN_NOTOUCH\n");
					break;
				case Configuration.TOUCHSCREEN_STYLUS:
					buffer.append("touchscreen=TOUCHSCREEN_STYLUS\n");
					break;
				case Configuration.TOUCHSCREEN_FINGER:
					buffer.append("touchscreen=TOUCHSCREEN_FINGER\n");
					break;
				default:
					buffer.append("touchscreen=(UNKNOWN=" + config.touchscreen + ")\n");
					break;
			}
			try {
				switch (config.uiMode) {
					case Configuration.UI_MODE_NIGHT_UNDEFINED:
						buffer.append("uiMode=UI_MODE_NIGHT_UNDEFINED\n");
						break;
					case Configuration.UI_MODE_TYPE_NORMAL:
						buffer.append("uiMode=UI_MODE_TYPE_NORMAL\n");
						break;
					case Configuration.UI_MODE_TYPE_DESK:
						buffer.append("uiMode=UI_MODE_TYPE_DESK\n");
						break;
					case Configuration.UI_MODE_TYPE_CAR:
						buffer.append("uiMode=UI_MODE_TYPE_CAR\n");
						break;
					case Configuration.UI_MODE_TYPE_TELEVISION:
						buffer.append("uiMode=UI_MODE_TYPE_TELEVISION\n");
						break;
					case Configuration.UI_MODE_TYPE_MASK:
						buffer.append("uiMode=UI_MODE_TYPE_MASK\n");
						break;
					case Configuration.UI_MODE_NIGHT_NO:
						buffer.append("uiMode=UI_MODE_NIGHT_NO\n");
						break;
					case Configuration.UI_MODE_NIGHT_YES:
						buffer.append("uiMode=UI_MODE_NIGHT_YES\n");
						break;
					case Configuration.UI_MODE_NIGHT_MASK:
						buffer.append("uiMode=UI_MODE_NIGHT_MASK\n");
						break;
					default:
						buffer.append("uiMode=(UNKNOWN=" + config.uiMode + ")\n");
						break;
				}
			} catch (NoSuchFieldError e) {
			}
			// describeContents comes from the Parcelable contract and is included as it is.
			buffer.append("describeContents=" + config.describeContents() + "\n");

			return buffer.toString();
		}
	}

	/**
	 * Runs command
	 * 
	 * @param command
	 *            command and its arguments
	 * @return result of command in strings.
	 */
	private static String runCommand(String[] command) {
		// Runs the command array directly, without a shell, reads its standard output line by line
		// and returns it with every line ending in a newline; standard error is not read. On
		// IOException the text read so far is kept and an error note with the stack trace is
		// appended.
		BufferedReader reader = null;
		InputStream in = null;
		Process process = null;
		StringBuilder buffer = new StringBuilder();
		try {
			process = Runtime.getRuntime().exec(command);
			in = process.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
		}

		catch (IOException e) {
			DebugLog.error("CrashReporter", "error reading app", e);
			buffer.append("\n" + "---------" + "\n" + " (IOException: error reading app: " + stackTraceToString(e) +
					")");

		} finally {
			// The process is destroyed on every path, after its output has been read to the end or
			// the read has failed.
			if (process != null)
				process.destroy();
			StreamCloser.close(in);
		}
		return buffer.toString();
	}

	/**
	 * Saves Logcat to report.
	 * 
	 * @param report
	 *            Report in format of HashMap of Strings
	 * @param key
	 *            Key under which the log is stored
	 * @param lines
	 *            Number of lines to save
	 * @param buffer
	 *            Buffer type
	 * @param waitForRegisters
	 *            retry reading until a line with registers appears
	 */
	private static void addLogcat(HashMap<String, String> report, String key, int lines, String buffer,
			boolean waitForRegisters) {
		// Each attempt runs logcat in dump mode, which prints what is buffered and exits, in the
		// long format on the named buffer, and keeps at most the last lines entries of its output.
		BufferedReader reader = null;
		InputStream in = null;
		Process process = null;
		// try to get registers
		int retry = waitForRegisters ? 5 : 1;
		// With waitForRegisters the loop runs at most five times, with retry at 4, 3, 2, 1 and 0
		// inside the body; otherwise it runs once with retry at 0.
		while (retry-- > 0) {
			boolean setRegisters = false;
			ArrayList<String> logLines = new ArrayList<String>();
			try {
				process = Runtime.getRuntime().exec(
						new String[]{"logcat", "-d", "-v", "long", "-b", buffer, "*:V"});
				in = process.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in), 1024);
				String line;
				while ((line = reader.readLine()) != null) {
					if (waitForRegisters && !setRegisters) {
						// The whole line must contain ip, sp and pc in that order, as in a line
						// like ip 1 sp 2 lr 3 pc 4; only the first match is noted, and later lines
						// are just collected.
						setRegisters = line.matches("(.*)ip(.*)sp(.*)pc(.*)");
						if (setRegisters)
							DebugLog.debug("CrashReporter", "Found registers in line: " + line);
					}
					logLines.add(line);
				}
			}

			catch (IOException e) {
				DebugLog.error("CrashReporter", "error reading logcat", e);
				// A failure to start or read logcat ends the method with no LogCat key, even if
				// earlier attempts succeeded, since nothing is stored before the output branch.
				return;
			} finally {
				// Resetting process to null keeps a later attempt whose exec fails from destroying
				// this already destroyed process again in its finally block.
				if (process != null) {
					process.destroy();
					process = null;
				}
				StreamCloser.close(in);
			}

			// Keeps the newest lines: with 7000 lines and a limit of 5000, output starts at index
			// 2000; with 300 lines start would be -4700 and is clamped to 0.
			int start = logLines.size() - lines;

			if (start < 0)
				start = 0;

			// Output is written when registers are not wanted, when they were found, or on the
			// final attempt where retry is 0, so the key is set even if the register line never
			// appears.
			if (!waitForRegisters || setRegisters || retry <= 0) {
				StringBuilder stringBuilder = new StringBuilder();

				for (int i = start; i < logLines.size(); i++) {
					String it = logLines.get(i);
					// In the long format entries are separated by blank lines, so joining
					// non-empty lines with spaces and turning blank lines into newlines puts each
					// entry on one line.
					if (it.length() == 0) {
						stringBuilder.append("\n");
					} else {
						stringBuilder.append(it);
						stringBuilder.append(' ');
					}
				}

				String s = stringBuilder.toString();

				if (s != null) {
					Log.w("CrashReporter", "Log size: " + s.length());
					// The cut keeps the end of the text, where the newest entries are, and drops
					// the oldest part.
					if (s.length() > 200000) {
						// Keep only the last 200000 characters
						s = s.substring(s.length() - 200000, s.length());
						Log.w("CrashReporter", "Log size after trim: " + s.length());
					}
				}

				// Overwrites any existing value under key; the break stops any remaining retries.
				report.put(key, s);
				break;
			} else {
				try {
					DebugLog.debug("CrashReporter", "Waiting for registers... retries " + retry);
					// Half a second between attempts gives up to four sleeps, about two seconds,
					// before the final read.
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Saves stack trace in string.
	 * 
	 * @param e
	 *            exception
	 * @return string with stack trace.
	 */
	private static String stackTraceToString(Throwable e) {
		// Captures the same text that printStackTrace would print to the console, including any
		// Caused by sections.
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		return writer.toString();
	}


    /**
     * Called by the runtime for a thread that has no handler of its own; no override trace is
     * passed, so the report keeps the real stack trace.
     */
    @Override
	public void uncaughtException(Thread thread, Throwable ex) {
        handleCrash(thread, ex, null);
    }

	/**
	 * Forwards the crash to every handler recorded by init, in two passes over the stored values.
	 */
	public void callPreviousHandlers(Thread thread, Throwable ex) {
		if (previousHandlers != null) {
			DebugLog.debug("CrashReporter", "Trying to call flurry handlers");

			// Flurry handlers are called first, all others afterwards
			LinkedList<UncaughtExceptionHandler> otherHandlers =
					new LinkedList<UncaughtExceptionHandler>();
			// Handlers matched by isFlurryHandler run during this pass; the rest are queued in the
			// map's iteration order and called in that order afterwards.
			for (UncaughtExceptionHandler exceptionHandler : previousHandlers.values()) {
				if (isFlurryHandler(exceptionHandler)) {
					logTypeOf("Calling handler -> ", exceptionHandler);
					exceptionHandler.uncaughtException(thread, ex);
				} else
					otherHandlers.add(exceptionHandler);
			}
			DebugLog.debug("CrashReporter", "Trying to call not flurry exception handlers");
			for (UncaughtExceptionHandler exh : otherHandlers) {
				logTypeOf("Calling handler -> ", exh);
				exh.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * Builds the report, posts a notification that opens ActivityCrashReporter with it, then
	 * forwards the crash to the previous handlers unless another crash is already being handled.
	 * Any Throwable during this work is logged and swallowed so the forwarding still happens.
	 */
	public void handleCrash(Thread thread, Throwable ex, String stackTraceOverride) {
		DebugLog.error("CrashReporter", "uncaughtException: " + thread + " - " + ex);
		try {
			// A reentrant call returns without forwarding; the call already running forwards once
			// at its own end.
			if (handlingCrash) {
				return;
			}
			handlingCrash = true;

			// Without init there is no context to gather data or post a notification, so only the
			// forwarding happens.
			if (context == null) {
				DebugLog.error("CrashReporter", "No Context in CrashReporter. Aborting generating report...");
				callPreviousHandlers(thread, ex);
				// The early return skips the reset at the end of the method, so the flag is
				// cleared here instead.
				handlingCrash = false;
				return;
			}

			// The action carries the current thread's CPU time in milliseconds, so successive
			// intents usually differ in action and are not matched to an earlier pending intent
			// with old extras.
			Intent myintent = new Intent("CrashReporter" + android.os.SystemClock.currentThreadTimeMillis());
			myintent.setClass(context, ActivityCrashReporter.class);
			// NEW_TASK is required to start an activity from a non-activity context such as the
			// stored application context.
			myintent.setFlags(myintent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myintent.putExtra("reportType", "crash");

			if (ex != null) {
				DebugLog.debug("CrashReporter", "Handling exception " + ex.toString());
			}

			// Only native crashes on systems below API 16 wait for registers in logcat
			boolean waitForRegisters = false;
			if (ex != null && ex.getClass().getName().contains("NativeException") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				waitForRegisters = true;
			}
			DebugLog.debug("CrashReporter", "Waiting for registers set to -> " + waitForRegisters);
			// A null ex throws inside buildCrashReport, is caught below, and results in no
			// notification, although the previous handlers are still called.
			HashMap<String, String> report = CrashReporter.buildCrashReport(context, thread.getName(), ex,
					waitForRegisters);
			// A caller-supplied trace replaces only the top stackTrace entry; the cause entries
			// and the exception name and message still come from ex.
			if (stackTraceOverride != null)
				report.put("stackTrace", stackTraceOverride);
			// HashMap is Serializable, so the whole report travels as a single intent extra under
			// the key logs.
			myintent.putExtra("logs", report);
			// Request code 0 and no flags mean that an existing matching pending intent is
			// returned unchanged rather than updated.
			PendingIntent pi = PendingIntent.getActivity(context, 0, myintent, 0);
			CharSequence from = context.getString(R.string.crash_reporter_event_title);
			CharSequence message = context.getString(R.string.crash_reporter_event_text);
			CharSequence tickerText = context.getString(R.string.crash_reporter_notif_text);
			Notification notif = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.setLatestEventInfo(context, from, message, pi);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 253 makes a newer crash notification replace an older one instead of
			// adding a second.
			nm.notify(253, notif);
		} catch (Throwable e1) {
			// Logging itself is guarded so that a failure there cannot stop the forwarding below.
			try {
				DebugLog.error("CrashReporter", "Error reporting crash", e1);
			} catch (Throwable e2) {
			}
		}
		// Reached both after a successful notification and after a caught failure, so previous
		// handlers see every crash that was not a reentrant call.
		callPreviousHandlers(thread, ex);
		handlingCrash = false;
	}

	/**
	 * Builds log report
	 */
	public static HashMap<String, String> buildLogReport(Context context, boolean waitForRegisters) {

		// Same collectors as buildCrashReport, but with up to 10000 log lines and none of the
		// stack trace, thread, exception or BugType entries.
		HashMap<String, String> logReport = buildAppInfo(context);

		addSystemInfo(context, logReport, true);
		addMemoryInfo(logReport);

		// add log
		addLogcat(logReport, "LogCat", 10000, "main", waitForRegisters);

		return logReport;
	}

	/**
	 * Starts ActivityCrashReporter directly without building a report here; isPaid travels as the
	 * extra paidVersionRaport next to the sendlogs report type.
	 */
	public void sendLogs(Context context, boolean isPaid) {
		Intent myintent = new Intent("CrashReporter" + android.os.SystemClock.currentThreadTimeMillis());
		myintent.setClass(context, ActivityCrashReporter.class);
		myintent.setFlags(myintent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myintent.putExtra("paidVersionRaport", isPaid);
		myintent.putExtra("reportType", "sendlogs");
		context.startActivity(myintent);
	}

	/**
	 * Opens ActivityCrashReporter in contact_dev mode with no report attached; NEW_TASK lets a
	 * non-activity context start it.
	 */
	public void contactDeveloper(Context context) {
		Intent myintent = new Intent("CrashReporter" + android.os.SystemClock.currentThreadTimeMillis());
		myintent.setClass(context, ActivityCrashReporter.class);
		myintent.setFlags(myintent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myintent.putExtra("reportType", "contact_dev");

		context.startActivity(myintent);
	}
}
