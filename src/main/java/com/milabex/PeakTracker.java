/*
 * Contract for per-band peak holders that take values, age them and copy them out.
 */
package com.milabex;

public interface PeakTracker {
	public int size();
	public void advance(float delta);
	public void accumulate(float values[]);
	public void copyTo(float target[]);
}
