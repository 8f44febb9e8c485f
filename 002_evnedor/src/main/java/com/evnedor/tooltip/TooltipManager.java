/*
 * Static methods that pass tooltip requests to the WebLaF TooltipManager, translating this
 * package's TooltipWay to the library enum by constant name.
 */
package com.evnedor.tooltip;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * Всплывающие подсказки компонентов окна.
 */
public class TooltipManager
{
    /**
     * Без текста подсказка у компонента убирается.
     */
    public static void setTooltip (Window window, JComponent component, String tooltip, TooltipWay way)
    {
        // A null tooltip removes the component's tooltips instead of setting an empty one.
        if (tooltip == null)
        {
            com.alee.managers.tooltip.TooltipManager.removeTooltips ( component );
            return;
        }
        // The direction is matched by name, so Enum.valueOf throws IllegalArgumentException if the
        // library enum has no constant with that name.
        com.alee.managers.tooltip.TooltipManager.setTooltip ( component, tooltip,
                com.alee.managers.tooltip.TooltipWay.valueOf ( way.name () ) );
    }

    /**
     * Подсказка, которая показывается у компонента один раз.
     */
    public static void showOneTimeTooltip (Component component, String tooltip)
    {
        com.alee.managers.tooltip.TooltipManager.showOneTimeTooltip ( component, null, tooltip );
    }
}
