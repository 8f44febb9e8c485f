package com.evnedor.tooltip;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * Всплывающие подсказки компонентов окна.
 */
public class TooltipManager
{
    public static void setTooltip (Window window, JComponent component, String tooltip, TooltipWay way)
    {
        com.alee.managers.tooltip.TooltipManager.setTooltip ( component, tooltip,
                com.alee.managers.tooltip.TooltipWay.valueOf ( way.name () ) );
    }
}
