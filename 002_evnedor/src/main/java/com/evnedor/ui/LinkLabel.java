package com.evnedor.ui;

import com.alee.extended.label.WebLinkLabel;

import javax.swing.Icon;

/**
 * Надпись-ссылка: открывает адрес или письмо по клику.
 */
public class LinkLabel extends WebLinkLabel
{
    public LinkLabel (String text)
    {
        super (text);
    }

    public LinkLabel (Icon icon)
    {
        super (icon);
    }

    public LinkLabel (String text, int horizontalAlignment)
    {
        super (text, horizontalAlignment);
    }

    public LinkLabel (String text, Icon icon, int horizontalAlignment)
    {
        super (text, icon, horizontalAlignment);
    }

    /**
     * Задаёт адрес ссылки, не меняя текст и иконку надписи.
     */
    public void setLink (String address)
    {
        super.setLink (address, false);
    }

    /**
     * Задаёт адрес письма, не меняя текст и иконку надписи.
     */
    public void setEmailLink (String email)
    {
        super.setEmailLink (email, false);
    }
}
