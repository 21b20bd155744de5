package com.milabex;

import java.io.IOException;

/**
 * Reads a value of type T from a ValueReader and writes it to a ValueWriter.
 */
abstract class ValueAdapter<T> {

	public abstract T read(ValueReader reader);

	public abstract void write(ValueWriter writer, T value) throws IOException;
}
