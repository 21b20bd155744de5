package com.milabex;

/**
 * The sink a ValueAdapter writes to.
 */
class ValueWriter {
}
