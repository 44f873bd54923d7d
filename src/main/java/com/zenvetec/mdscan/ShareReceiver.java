package com.zenvetec.mdscan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the app the user picked in a share chooser.
 */
public class ShareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // Requires the chosen-component extra; the package name is saved in preferences.
        String packageName = chosen.getPackageName();
        SettingsPrefs.setShareIntentValue(context,packageName);
    }
}
