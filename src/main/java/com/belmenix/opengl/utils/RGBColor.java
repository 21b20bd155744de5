/*
 * Holds a colour as three floats and mixes, scales, packs and uploads it. Each blend gives c2 the
 * weight (1 - cos(πt))/2, with t clamped to [0,1], so the mix eases in and out; the gain variants
 * scale the result afterwards. getColor packs to an ARGB int with alpha 255, and the int
 * constructor unpacks and ignores alpha. bindToShader sends the colour to a vec3 uniform of the
 * current GL program.
 */
package com.belmenix.opengl.utils;

import android.opengl.GLES20;

import java.io.Serializable;

public class RGBColor implements Serializable {
	private static final long serialVersionUID = 1L;

	public static RGBColor WHITE = new RGBColor(1.0f, 1.0f, 1.0f);
	public static RGBColor BLACK = new RGBColor(0.0f, 0.0f, 0.0f);
	public static RGBColor RED = new RGBColor(1.0f, 0.0f, 0.0f);
	public static RGBColor YELLOW = new RGBColor(1.0f, 1.0f, 0.0f);
	public static RGBColor GREEN = new RGBColor(0.0f, 1.0f, 0.0f);
	public static RGBColor BLUE = new RGBColor(0.0f, 0.0f, 1.0f);
	public static RGBColor ORANGE = new RGBColor(1.0f, 0.5f, 0.0f);
	public static RGBColor VIOLET = new RGBColor(0.5f, 0.0f, 1.0f);

	public float R;
	public float G;
	public float B;

	public void fromBlend(RGBColor c1, RGBColor c2, float blend) {
		// Example: t=0.25 gives cos(π/4)=0.707, so w2=0.146 and w1=0.854; t=0.5 gives an even mix.
		float w2 = (1.0f - (float) Math.cos(Math.max(0.0f, Math.min(1.0f, blend)) * Math.PI)) / 2.0f;
		float w1 = 1.0f - w2;
		this.R = c1.R * w1 + c2.R * w2;
		this.G = c1.G * w1 + c2.G * w2;
		this.B = c1.B * w1 + c2.B * w2;
	}

	public void fromBlend(RGBColor c1, RGBColor c2, float blend, float gain) {
		float w2 = (1.0f - (float) Math.cos(Math.max(0.0f, Math.min(1.0f, blend)) * Math.PI)) / 2.0f;
		float w1 = 1.0f - w2;
		this.R = c1.R * w1 + c2.R * w2;
		this.G = c1.G * w1 + c2.G * w2;
		this.B = c1.B * w1 + c2.B * w2;
		this.R *= gain;
		this.G *= gain;
		this.B *= gain;
	}

	public int getColor() {
		// Truncates, so 0.5 becomes 127. Components above 1 wrap through the byte cast: 1.2 gives
		// 306, which keeps 50.
		return argb(255, (int) (R * 255), (int) (G * 255), (int) (B * 255));
	}

	public static int argb(int alpha, int red, int green, int blue) {
		return byteArrToInt(new byte[] { (byte) alpha, (byte) red, (byte) green, (byte) blue });
	}

	public static final int byteArrToInt(byte[] b) {
		// b[0] needs no mask because its sign-extended bits are shifted out past bit 31. The
		// others are masked so a negative byte cannot spill into higher fields, and the sum acts
		// like OR because the fields don't overlap.
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}

	public RGBColor(RGBColor c1, RGBColor c2, float blend) {
		fromBlend(c1, c2, blend);
	}

	public RGBColor(RGBColor c1, RGBColor c2, float blend, float gain) {
		fromBlend(c1, c2, blend, gain);
	}

	public RGBColor intensify(float intensity) {
		// g is 1/length, so the result has length intensity: (1,1,0) at 1 gives about
		// (0.707,0.707,0). For black, g is infinite and the components become NaN.
		float g = (float) (1.0 / Math.sqrt(R * R + B * B + G * G));
		return new RGBColor(this, intensity * g);
	}

	public RGBColor(RGBColor c1, float intensity) {
		R = c1.R * intensity;
		G = c1.G * intensity;
		B = c1.B * intensity;
	}

	public RGBColor(int color) {
		// Example: 0xFF8000 gives R=1, G=128/255≈0.502 and B=0.
		B = (color & 0xFF) / 255.0f;
		G = ((color >> 8) & 0xFF) / 255.0f;
		R = ((color >> 16) & 0xFF) / 255.0f;
	}

	public RGBColor(float r, float g, float b) {
		this.R = r;
		this.G = g;
		this.B = b;
	}

	public void bindToShader(int shaderVar) {
		GLES20.glUniform3f(shaderVar, R, G, B);
	}

	/**
	 * Same math as the four-argument fromBlend, but it uploads directly without building or
	 * changing an RGBColor.
	 */
	public static void bindToShader(int shaderVar, RGBColor c1, RGBColor c2, float blend, float gain) {
		float w2 = (1.0f - (float) Math.cos(Math.max(0.0f, Math.min(1.0f, blend)) * Math.PI)) / 2.0f;
		float w1 = 1.0f - w2;
		float r = c1.R * w1 + c2.R * w2;
		float g = c1.G * w1 + c2.G * w2;
		float b = c1.B * w1 + c2.B * w2;
		r *= gain;
		g *= gain;
		b *= gain;
		GLES20.glUniform3f(shaderVar, r, g, b);
	}
}
