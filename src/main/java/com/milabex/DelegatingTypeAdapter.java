/*
 * Gson TypeAdapter that can be handed out before its real adapter exists and forwards reads and
 * writes to it once setDelegate supplies it.
 */
package com.milabex;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Forwards reads and writes to a delegate that can be set only once.
 */
class DelegatingTypeAdapter<T> extends TypeAdapter<T> {
  private TypeAdapter<T> delegate;

  /**
   * Throws AssertionError on a second call.
   */
  public void setDelegate(TypeAdapter<T> delegate) {
    if (this.delegate != null) {
      throw new AssertionError();
    }
    this.delegate = delegate;
  }

  @Override public T read(JsonReader reader) throws IOException {
    // Reading or writing before setDelegate throws IllegalStateException.
    if (delegate == null) {
      throw new IllegalStateException();
    }
    return delegate.read(reader);
  }

  @Override public void write(JsonWriter writer, T value)
      throws IOException {
    if (delegate == null) {
      throw new IllegalStateException();
    }
    delegate.write(writer, value);
  }
}
