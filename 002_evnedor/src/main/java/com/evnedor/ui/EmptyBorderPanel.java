/*
 * Wraps one component in a BorderLayout panel with empty-border padding, copying its opacity and
 * background so the padding looks like part of the component.
 */
package com.evnedor.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class EmptyBorderPanel extends JPanel
{
    /**
     * Uses the same padding on all four sides.
     */
    public EmptyBorderPanel (Component component, int border)
    {
        this(component, border, border, border, border);
    }

    public EmptyBorderPanel (Component component, int top, int left, int bottom, int right)
    {
        super();
        setOpaque(component.isOpaque());
        setBackground(component.getBackground());
        setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        setLayout(new BorderLayout(0,0));
        add(component, BorderLayout.CENTER);
    }
}
