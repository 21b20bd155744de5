/*
 * Dismisses a dialog later, on the main thread, by posting an empty message to a main-looper
 * Handler; a null dialog does nothing.
 */
package com.milabex;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DialogDismisser {
	public static void dismissSafely(final DialogInterface di) {
		if (di != null) {
			Handler h = new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					try {
						di.dismiss();
					} catch (IllegalArgumentException e) {
						// ignored
					}
				};
			};
			h.sendEmptyMessage(0);
		}
	}
}
