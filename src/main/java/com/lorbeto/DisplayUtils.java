/*
 * Static helpers that read grid settings from the Context's resources, so the values follow
 * whichever resource qualifiers match the current configuration.
 */
package com.lorbeto;

import android.content.Context;

/**
 * Reads the display settings of the track grid from the resources.
 */
final class DisplayUtils {

    /**
     * Private so no instance is made.
     */
    private DisplayUtils() {
    }

    /**
     * Whether the grid fits its column count to its width (R.bool.adjust_columns).
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjust_columns);
    }

    /**
     * The width that one column of a one-column grid aims at (R.dimen.reference_width), in
     * pixels for this display.
     */
    static int getReferenceWidthPx(Context context) {
        // getDimensionPixelSize rounds to whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
