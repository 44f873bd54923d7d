/*
 * Handles a broadcast that names a batch file by appending that name to batch.dat in the app's
 * mdscan directory, which holds a single semicolon-separated list.
 */
package com.zenvetec.mdscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class FBBatchReceiver extends BroadcastReceiver {

    public FBBatchReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String filename = intent.getStringExtra("MDSCAN_BATCH_FILENAME");

        intent.getIntExtra("MDSCAN_BATCH_NUM", 0);

        File batch = new File(SettingsPrefs.getMdscanDir(context) + "/batch.dat");
        String s = "";
        if (batch.exists()) {
            s = AppUtils.readTextFile(batch.getPath());
        }
        // The separator is added only when text already exists, so "a.jpg" plus "b.jpg" gives
        // "a.jpg;b.jpg", while a missing or empty file gives just "b.jpg".
        if (s.length() > 0) {
            s += ";";
        }

        s += filename;

        AppUtils.writeTextFile(s, batch.getPath());

        Log.d("URA", "URA" + s);
    }
}
