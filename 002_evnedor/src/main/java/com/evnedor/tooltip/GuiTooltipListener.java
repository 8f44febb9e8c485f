package com.evnedor.tooltip;

/**
 * Receives a tooltip's visibility changes and its removal.
 */
public interface GuiTooltipListener
{
    /**
     * Called when the tooltip becomes visible
     */
    public void tooltipShown();

    /**
     * Called when the tooltip disappear
     */
    public void tooltipHidden();

    /**
     * Called when the tooltip was removed from this object
     */
    public void tooltipDestroyed();
}
