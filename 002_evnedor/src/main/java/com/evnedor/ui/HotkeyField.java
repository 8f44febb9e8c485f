package com.evnedor.ui;

import com.evnedor.settings.HotkeyData;

import javax.swing.JTextField;

/**
 * Поле ввода сочетания клавиш.
 */
public class HotkeyField extends JTextField
{
    private HotkeyData hotkeyData;

    public HotkeyField ()
    {
        super ();
    }

    public HotkeyData getHotkeyData ()
    {
        return hotkeyData;
    }

    public void setHotkeyData (HotkeyData hotkeyData)
    {
        this.hotkeyData = hotkeyData;
        setText (hotkeyData != null ? hotkeyData.toString () : "");
    }
}
