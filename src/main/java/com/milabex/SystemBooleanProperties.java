package com.milabex;

import android.content.Context;
import android.os.SystemProperties;

/**
 * Reads boolean system properties (android.os.SystemProperties, a hidden API that android-all
 * exposes); the context is not needed for that.
 */
public final class SystemBooleanProperties {

	private SystemBooleanProperties() {
	}

	public static boolean getSystemBoolean(Context context, String key, boolean def) {
		return SystemProperties.getBoolean(key, def);
	}
}
