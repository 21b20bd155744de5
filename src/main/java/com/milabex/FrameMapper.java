package com.milabex;

/**
 * Maps a half spectrum onto a symmetric full one.
 */
public interface FrameMapper {
	/**
	 * mirrors elements of source around its first element and puts them in target
	 */
	public int mirror(float source[], float target[]);
	/**
	 * Must match the count returned by mirror for the same source.
	 */
	public int mirroredLength(float source[]);
}
