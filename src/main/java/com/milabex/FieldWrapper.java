/*
 * Holds one reflected Field and rejects null through ReflectionHelper.checkNotNull.
 */
package com.milabex;

import java.lang.reflect.Field;

public final class FieldWrapper {
    private final Field field;

    public FieldWrapper(final Field field) {
        ReflectionHelper.checkNotNull(field);
        this.field = field;
    }
}
