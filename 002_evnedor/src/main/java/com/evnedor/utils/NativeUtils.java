/*
 * Reads the os.name property once, lower-cased with an empty default, and tells Windows from Mac
 * by its prefix.
 */
package com.evnedor.utils;

/**
 * Определение операционной системы.
 */
public class NativeUtils {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }
}
