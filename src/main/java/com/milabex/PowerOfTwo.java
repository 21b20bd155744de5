package com.milabex;

/**
 * Texture sizes: the smallest power of two not below a value (1 for values up to 1).
 */
public class PowerOfTwo {
    public static int nextPowerOfTwo(int value) {
        int result = 1;
        while (result < value) {
            result <<= 1;
        }
        return result;
    }
}
