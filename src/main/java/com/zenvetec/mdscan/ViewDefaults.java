/*
 * Fixed defaults: never locked or subscribed, and a zero offset and size for every page, ignoring
 * both arguments. Each call returns a new array, so callers may change it.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

public abstract class ViewDefaults {
    public static boolean isLocked() {
        return false;
    }

    public static boolean isSubscribed() {
        return false;
    }

    public static int[] getOffset(Page page, Activity activity) {
        return new int[]{0, 0};
    }

    public static int[] getSize(Page page, Activity activity) {
        return new int[]{0, 0};
    }
}
