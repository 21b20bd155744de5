/*
 * Receives the accumulated silence time; returning true makes the caller reset it.
 */
package com.milabex;

public interface SilenceCallback {
	public boolean onSilence(float silence);
}
