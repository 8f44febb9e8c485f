package com.install4j.runtime.util;

/**
 * Stand-in for the install4j runtime API: boxes a script's primitive result.
 */
public class PrimitiveWrapper {

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
