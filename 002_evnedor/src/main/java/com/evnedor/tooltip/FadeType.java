package com.evnedor.tooltip;

/**
 * Animation mode; none shows or hides with no transition.
 */
public enum FadeType {

    /**
     * No animation
     */
    none,
    /**
     * Fade-In animation
     */
    fadeIn,
    /**
     * Fade-Out animation
     */
    fadeOut;
}
