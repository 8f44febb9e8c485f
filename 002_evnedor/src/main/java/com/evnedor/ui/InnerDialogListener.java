package com.evnedor.ui;

/**
 * Receives an inner dialog's visibility changes.
 */
public interface InnerDialogListener {

    /**
     * Fired when the dialog become visible
     */
    void dialogOpened();

    /**
     * Fired when the dialog become invisible
     */
    void dialogClosed();

}
