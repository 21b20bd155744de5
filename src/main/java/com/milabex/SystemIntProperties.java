package com.milabex;

import android.content.Context;
import android.os.SystemProperties;

/**
 * Reads integer system properties (android.os.SystemProperties, a hidden API that android-all
 * exposes); the context is not needed for that.
 */
public final class SystemIntProperties {

	private SystemIntProperties() {
	}

	public static int getSystemInt(Context context, String key, int def) {
		return SystemProperties.getInt(key, def);
	}
}
