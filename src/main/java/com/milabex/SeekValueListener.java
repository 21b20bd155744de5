/*
 * Callback interface receiving the seek bar value confirmed in a seek dialog.
 */
package com.milabex;

public interface SeekValueListener {

	void onSeekValueSet(int value);
}
