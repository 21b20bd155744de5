package com.milabex;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams quietly, as finally blocks need.
 */
public class StreamCloser {

	/**
	 * Closes the stream if there is one; an error while closing is ignored.
	 */
	public static void close(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
