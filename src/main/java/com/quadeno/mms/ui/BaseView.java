package com.quadeno.mms.ui;

/**
 * A view that a presenter drives.
 */
public interface BaseView {
    /** Clears what the view shows, ready for the next slide. */
    void reset();
}
