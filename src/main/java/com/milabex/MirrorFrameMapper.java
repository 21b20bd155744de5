/*
 * Mirrors a frame around its first element.
 */
package com.milabex;

public class MirrorFrameMapper implements FrameMapper {
	@Override
	public int mirror(float source[], float target[]) {
		for (int i = 1; i < source.length; i++) {
			// For a source of length 3, target becomes s2,s1,s0,s1,s2, which is 5 slots, as given
			// by mirroredLength.
			target[source.length-1 + i] = source[i];
			target[source.length-1 - i] = source[i];
		}
		target[source.length - 1] = source[0];
		return (source.length-1)*2 + 1;
	}

	@Override
	public int mirroredLength(float[] source) {
		return (source.length-1)*2 + 1;
	}
}
