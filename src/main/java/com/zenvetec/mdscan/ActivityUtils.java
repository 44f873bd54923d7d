/*
 * Holds prepareActivity, which accepts an activity and performs no work on it.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

public abstract class ActivityUtils {
    static void prepareActivity(Activity activity) {
    }
}
