package com.belmenix.opengl.utils;

import android.opengl.GLU;

/**
 * An exception that is thrown when an error occurs running OpenGL code.
 * 
 */
public class GLException extends RuntimeException {
	/**
	 * Serialization version ID for this class.
	 */
	private static final long serialVersionUID = -7494923307858371890L;

	private final int errorCode;

	/**
	 * Creates a new exception with the specified error.
	 * 
	 * @param error
	 *            the error code
	 * @see GL10#glGetError()
	 */
	public GLException(int error) {
		// The message is derived from the code, so getError() and getMessage() describe the same
		// error.
		this(error, describeError(error));
	}

	/**
	 * Creates a new exception with the specified error and message.
	 * 
	 * @param error
	 *            the error code
	 * @param message
	 *            the error message
	 * @see GL10#glGetError()
	 */
	public GLException(int error, String message) {
		super(message);
		this.errorCode = error;
	}

	/**
	 * Returns the OpenGL error code.
	 * 
	 * @return the error code
	 * @see GL10#glGetError()
	 */
	public int getError() {
		return errorCode;
	}

	/**
	 * Falls back to the hex code when GLU has no text for it; for example, 4660 gives "Unknown
	 * error '0x1234'."
	 */
	private static String describeError(int error) {
		String description = GLU.gluErrorString(error);
		if (description == null) {
			description = "Unknown error \'" + "0x" + Integer.toHexString(error) + "\'.";
		}
		return description;
	}
}
