/*
 * A key combination of three modifier flags and a key code, with no setters. toString lists the
 * active modifiers in the fixed order Ctrl, Alt, Shift, then adds the key's name from
 * KeyEvent.getKeyText. For example, Ctrl and Shift with VK_S give "Ctrl+Shift+S".
 */
package com.evnedor.settings;

import java.awt.event.KeyEvent;
import java.io.Serializable;

/**
 * Сочетание клавиш: модификаторы и код клавиши. Хранится в settings.xml.
 */
public class HotkeyData implements Serializable {

    private boolean ctrl;
    private boolean alt;
    private boolean shift;
    private int keyCode;

    public HotkeyData(boolean ctrl, boolean alt, boolean shift, int keyCode) {
        this.ctrl = ctrl;
        this.alt = alt;
        this.shift = shift;
        this.keyCode = keyCode;
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public boolean isAlt() {
        return alt;
    }

    public boolean isShift() {
        return shift;
    }

    public int getKeyCode() {
        return keyCode;
    }

    @Override
    public String toString() {
        return (ctrl ? "Ctrl+" : "") + (alt ? "Alt+" : "") + (shift ? "Shift+" : "") + KeyEvent.getKeyText(keyCode);
    }
}
