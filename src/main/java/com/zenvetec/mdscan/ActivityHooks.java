/*
 * Empty static start and stop hooks that receive an activity and do nothing.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

abstract public class ActivityHooks {

    static void onActivityStart(Activity activity) {
    }

    static void onActivityStop(Activity activity) {
    }
}
