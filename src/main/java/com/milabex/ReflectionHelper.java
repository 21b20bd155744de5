package com.milabex;

/**
 * Argument checks for the reflection wrappers.
 */
final class ReflectionHelper {

	private ReflectionHelper() {
	}

	static <T> T checkNotNull(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}
}
