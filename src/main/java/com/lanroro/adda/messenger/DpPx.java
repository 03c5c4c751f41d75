/*
 * Multiplies by the system display density and rounds to nearest: 10 dp at density 2.75 gives 28
 * px.
 */
package com.lanroro.adda.messenger;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to screen pixels with the display's density.
 */
public class DpPx {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
