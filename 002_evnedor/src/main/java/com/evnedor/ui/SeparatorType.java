package com.evnedor.ui;

/**
 * Separator shape: a plain line, or angled on one or both sides.
 */
public enum SeparatorType
{
    /**
     * line separator
     */
    simple,
    /**
     * separator with left angle
     */
    leftAngle,
    /**
     * separator with right angle
     */
    rightAngle,
    /**
     * separator with double angle, left and right
     */
    doubleAngle;
}
