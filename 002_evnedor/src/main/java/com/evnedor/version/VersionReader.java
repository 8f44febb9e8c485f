/*
 * Reads the application version and name from the com.evnedor.version.nhk resource bundle, which
 * is loaded once when the class initializes; a missing key or any lookup error yields an empty
 * string.
 */
package com.evnedor.version;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class VersionReader {
	private static final String BUNDLE_NAME = "com.evnedor.version.nhk";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/** Возвращает версию. */
	public static float getVersion() {
		// An empty or non-numeric value makes parseFloat throw NumberFormatException, so a missing
		// key never turns into zero.
		return Float.parseFloat(getValue("version"));
	}

	/** Возвращает имя приложения. */
	public static String getName() {
		return getValue("name");
	}

	private static String getValue(String key) {
		try {
			return RESOURCE_BUNDLE
					.getString(key);
		} catch (MissingResourceException mex) {
			return "";
		} catch (Exception ex) {
			return "";
		}
	}
}
