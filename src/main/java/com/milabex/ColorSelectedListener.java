/*
 * Callback interface receiving the ARGB color picked in a color dialog.
 */
package com.milabex;

public interface ColorSelectedListener {

	void onColorSelected(int color);
}
