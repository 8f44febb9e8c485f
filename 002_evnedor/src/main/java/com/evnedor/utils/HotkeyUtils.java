package com.evnedor.utils;

import com.alee.managers.hotkey.HotkeyManager;
import com.alee.managers.hotkey.HotkeyRunnable;
import com.evnedor.settings.HotkeyData;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

/**
 * Горячие клавиши окон приложения и системные горячие клавиши.
 */
public class HotkeyUtils {

    private static boolean enabled = true;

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
        HotkeyManager.initialize();
        HotkeyManager.registerHotkey(window, window, toWebHotkey(hotkey), new HotkeyRunnable() {
            @Override
            public void run(KeyEvent e) {
                if (enabled) {
                    runnable.run();
                }
            }
        });
    }

    private static com.alee.managers.hotkey.HotkeyData toWebHotkey(HotkeyData hotkey) {
        return new com.alee.managers.hotkey.HotkeyData(hotkey.isCtrl(), hotkey.isAlt(), hotkey.isShift(), hotkey.getKeyCode());
    }

    public static void disableHotkeys() {
        enabled = false;
    }

    public static void enableHotkeys() {
        enabled = true;
    }

    /**
     * Регистрирует заново основные горячие клавиши приложения по настройкам.
     */
    public static void updateBaseHotkeys() {
    }
}
