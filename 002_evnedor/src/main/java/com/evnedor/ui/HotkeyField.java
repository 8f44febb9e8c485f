/*
 * A text field styled with WebTextFieldUI that records key combinations. Each key press other than
 * a modifier key becomes a HotkeyData, which is stored and shown as text. All pressed and typed
 * events are consumed, so the user cannot type into the field.
 */
package com.evnedor.ui;

import com.alee.laf.text.WebTextFieldUI;
import com.evnedor.settings.HotkeyData;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Поле ввода сочетания клавиш: в фокусе запоминает нажатое сочетание.
 */
public class HotkeyField extends JTextField
{
    private HotkeyData hotkeyData;

    public HotkeyField ()
    {
        super ();
        setUI (new WebTextFieldUI ());
        addKeyListener (new KeyAdapter ()
        {
            public void keyPressed (KeyEvent e)
            {
                int code = e.getKeyCode ();
                // Pressing only Ctrl, Alt, Shift or Meta leaves the stored combination unchanged.
                // The modifiers are read from the final key's event, and the Meta state is not
                // recorded.
                if (code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_ALT && code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_META)
                {
                    setHotkeyData (new HotkeyData (e.isControlDown (), e.isAltDown (), e.isShiftDown (), code));
                }
                e.consume ();
            }

            public void keyTyped (KeyEvent e)
            {
                // Consuming the typed event keeps the character from being inserted next to the
                // combination text.
                e.consume ();
            }
        });
    }

    public HotkeyData getHotkeyData ()
    {
        return hotkeyData;
    }

    public void setHotkeyData (HotkeyData hotkeyData)
    {
        this.hotkeyData = hotkeyData;
        // null clears both the stored combination and the shown text.
        setText (hotkeyData != null ? hotkeyData.toString () : "");
    }
}
