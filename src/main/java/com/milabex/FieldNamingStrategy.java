/*
 * Declares one operation that maps a reflected Field to a name string.
 */
package com.milabex;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    String translateName(Field f);
}
