package com.evnedor.tooltip;

/**
 * Gives the side the tooltip's arrow points toward.
 */
public enum TooltipWay
{
    /**
     * Arrow point up
     */
    up,
    /**
     * Arrow point left
     */
    left,
    /**
     * Arrow point down
     */
    down,
    /**
     * Arrow point right
     */
    right;
}
