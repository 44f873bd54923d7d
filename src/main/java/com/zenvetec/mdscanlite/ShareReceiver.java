/*
 * Stores the package name of the app the user picked in a share chooser, taken from
 * EXTRA_CHOSEN_COMPONENT, through Preferences.setSharingApp.
 */
package com.zenvetec.mdscanlite;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ShareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName extra = (ComponentName) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        Preferences.setSharingApp(context, extra.getPackageName());
    }
}
