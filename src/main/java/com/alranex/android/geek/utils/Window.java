/*
 * Converts dp to pixels and reads the screen width, both from the system display metrics.
 */
package com.alranex.android.geek.utils;

import android.content.res.Resources;

/**
 * Screen measures from the system display metrics.
 */
public class Window {

    /** dp in pixels, rounded. */
    public static int toPx(float dp) {
        // Adding 0.5 before truncating rounds the result; for example, 50 dp at density 2.75 is
        // 137.5, which becomes 138.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** Screen width in pixels. */
    public static int getWith() {
        // Taken from the system metrics, so it does not reflect any per-activity configuration.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
