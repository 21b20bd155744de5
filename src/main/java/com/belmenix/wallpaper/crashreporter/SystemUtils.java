/*
 * Holds API-level flags, each worked out once when the class loads, and a helper that dismisses a
 * dialog on the main thread whichever thread calls it.
 */
package com.belmenix.wallpaper.crashreporter;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SystemUtils {

	/**
	 * Api Level >= 5: Eclair
	 */
	public static final boolean supportsEclair = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;

	/**
	 * Api Level >= 8: Froyo
	 */
	public static final boolean supportsFroyo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

	/**
	 * Api Level >= 9 : GingerBread
	 */
	public static final boolean supportsGingerbread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

	/**
	 * Api Level >= 11 : HoneyComb
	 */
	public static final boolean supportsHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/**
	 * Api Level >= 14 : ICS
	 */
	public static final boolean supportsIceCreamSandwich = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	public static class SystemUtilsException extends Exception {

		private static final long serialVersionUID = -7256483361095147596L;

		public SystemUtilsException() {
			super();
		}

		public SystemUtilsException(Throwable t) {
			super(t);
		}
	}
	
	/**
	 * Null is ignored. Dismissal always goes through a message on the main looper, even when
	 * called on the main thread, so it happens later rather than at once.
	 */
	public static void dismissDialog(final DialogInterface dialog) {
		if(dialog != null) {
			// A new Handler is made for each call; the message's what value 0 is never checked.
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					try {
						// An IllegalArgumentException, raised for example when the dialog's window
						// is no longer attached, is swallowed.
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
						
					}
				}
			}.sendEmptyMessage(0);
		}
	}

}
