/*
 * Callback interface that implementers use to receive a no-argument notice of settings changes.
 */
package com.evnedor.settings;

public interface SettingsListener {
    public void settingsChanged();
}
