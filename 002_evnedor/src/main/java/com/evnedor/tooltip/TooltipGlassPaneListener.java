package com.evnedor.tooltip;

/**
 * Listener for the glass pane that holds the tooltips.
 */
public interface TooltipGlassPaneListener {
    /**
     * Called when all tooltips have been hidden
     */
    public void allTooltipsHidden();
}
