/*
 * Gives every GuiTooltipListener callback an empty body so subclasses override only the events
 * they need.
 */
package com.evnedor.tooltip;

public abstract class GuiTooltipAdapter implements GuiTooltipListener
{
    @Override
    public void tooltipShown()  {}
    @Override
    public void tooltipHidden() {}
    @Override
    public void tooltipDestroyed()  {}
}
