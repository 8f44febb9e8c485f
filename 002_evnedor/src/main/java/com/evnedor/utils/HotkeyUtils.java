/*
 * Binds two kinds of hotkeys. The first kind is a combination registered with the com.alee
 * HotkeyManager for a given window, which clicks a button or runs an action. The second kind is a
 * system-wide combination registered through a keymaster Provider, which calls a numbered base
 * action in ImageUploader. The shared static enabled flag gates both kinds: window hotkeys read it
 * at each key press, and system-wide hotkeys are dropped and registered again by updateBaseHotkeys
 * whenever the flag changes. updateBaseHotkeys reads the login state and the settings only when
 * called, so it has to be called again after either of them changes.
 */
package com.evnedor.utils;

import com.alee.managers.hotkey.HotkeyManager;
import com.alee.managers.hotkey.HotkeyRunnable;
import com.evnedor.ImageUploader;
import com.evnedor.settings.HotkeyData;
import com.evnedor.settings.SettingsDialog;
import com.tulskiy.keymaster.common.HotKey;
import com.tulskiy.keymaster.common.HotKeyListener;
import com.tulskiy.keymaster.common.Provider;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;

/**
 * Горячие клавиши окон приложения и системные горячие клавиши.
 */
public class HotkeyUtils {

    /**
     * While false, window hotkeys still receive the key but skip their action, and
     * updateBaseHotkeys leaves no system-wide hotkey registered.
     */
    private static boolean enabled = true;
    /**
     * Null until the first update that finds the hotkeys enabled and the user logged in; after
     * that it is kept and reset on every later update.
     */
    private static Provider provider;

    /**
     * Нажатие сочетания в окне нажимает кнопку.
     */
    public static void registerHotkey(HotkeyData hotkey, final AbstractButton button, Window window) {
        registerHotkey(hotkey, new Runnable() {
            @Override
            public void run() {
                button.doClick();
            }
        }, window);
    }

    /**
     * Нажатие сочетания в окне выполняет действие.
     */
    public static void registerHotkey(HotkeyData hotkey, final Runnable runnable, Window window) {
        // Runs on every registration, so the manager is initialized before its first
        // registerHotkey call whichever window registers first.
        HotkeyManager.initialize();
        HotkeyManager.registerHotkey(window, window, toWebHotkey(hotkey), new HotkeyRunnable() {
            @Override
            public void run(KeyEvent e) {
                // The flag is checked when the key is pressed, not at registration, so
                // disableHotkeys silences window hotkeys that are already registered without
                // unregistering them.
                if (enabled) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Copies the application's ctrl, alt and shift flags and key code into the library's own
     * HotkeyData type of the same name.
     */
    private static com.alee.managers.hotkey.HotkeyData toWebHotkey(HotkeyData hotkey) {
        return new com.alee.managers.hotkey.HotkeyData(hotkey.isCtrl(), hotkey.isAlt(), hotkey.isShift(), hotkey.getKeyCode());
    }

    public static void disableHotkeys() {
        enabled = false;
        updateBaseHotkeys();
    }

    public static void enableHotkeys() {
        enabled = true;
        updateBaseHotkeys();
    }

    /**
     * Регистрирует заново основные горячие клавиши приложения по настройкам.
     */
    public static void updateBaseHotkeys() {
        // Every system-wide hotkey registered so far is dropped first, so the bound combinations
        // match the current settings and a changed combination does not leave its old keys active.
        if (provider != null) {
            provider.reset();
        }
        // When hotkeys are disabled or nobody is logged in, the method returns right after the
        // reset, so no system-wide hotkey is left bound.
        if (!enabled || !ImageUploader.isLoggedIn()) {
            return;
        }
        if (provider == null) {
            provider = Provider.getCurrentProvider(true);
        }
        SettingsDialog settings = SettingsDialog.getInstance();
        // The numbers 0 to 4 are the action indexes that each listener passes to
        // ImageUploader.runBaseHotkey: open/hide, dropbox, paste, screenshot and part screenshot,
        // in that order.
        registerBaseHotkey(settings.shouldUseOpenHideHotkey(), settings.getOpenHideHotkey(), 0);
        registerBaseHotkey(settings.shouldUseDropboxHotkey(), settings.getDropboxHotkey(), 1);
        registerBaseHotkey(settings.shouldUsePasteHotkey(), settings.getPasteHotkey(), 2);
        registerBaseHotkey(settings.shouldUseScreenshotHotkey(), settings.getScreenshotHotkey(), 3);
        registerBaseHotkey(settings.shouldUsePartScreenshotHotkey(), settings.getPartScreenshotHotkey(), 4);
    }

    private static void registerBaseHotkey(boolean use, HotkeyData hotkey, final int action) {
        if (use && hotkey != null) {
            // Builds the extended modifier mask for the KeyStroke. For example, ctrl and shift
            // give CTRL_DOWN_MASK | SHIFT_DOWN_MASK, and a hotkey with no flags registers the bare
            // key.
            int modifiers = (hotkey.isCtrl() ? InputEvent.CTRL_DOWN_MASK : 0) | (hotkey.isAlt() ? InputEvent.ALT_DOWN_MASK : 0)
                    | (hotkey.isShift() ? InputEvent.SHIFT_DOWN_MASK : 0);
            provider.register(KeyStroke.getKeyStroke(hotkey.getKeyCode(), modifiers), new HotKeyListener() {
                @Override
                public void onHotKey(HotKey hotKey) {
                    ImageUploader.runBaseHotkey(action);
                }
            });
        }
    }
}
