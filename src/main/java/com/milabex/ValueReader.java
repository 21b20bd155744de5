package com.milabex;

/**
 * The source a ValueAdapter reads from.
 */
class ValueReader {
}
