package com.zenvetec.mdscan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.chooser.ChooserResult;

/**
 * Receives the app the user picked in a share chooser.
 */
public class ShareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // Android 15 may give the pick as a chooser result instead.
        if (chosen == null && Build.VERSION.SDK_INT >= 35) {
            ChooserResult result = intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT, ChooserResult.class);
            chosen = result == null ? null : result.getSelectedComponent();
        }
        if (chosen == null)
            return;
        // The package name is saved in preferences, under the key of the open share's kind.
        String packageName = chosen.getPackageName();
        SettingsPrefs.setShareIntentValue(context,packageName);
    }
}
