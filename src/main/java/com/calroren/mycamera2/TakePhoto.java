/*
 * Immediately forwards to the app's launch intent, records the hand-off in a static flag, and
 * finishes without showing any UI of its own.
 */
package com.calroren.mycamera2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvetec.mdscan.AppUtils;

public class TakePhoto extends Activity {

    public static boolean scanLaunched = false;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent i = AppUtils.getLaunchIntent(this);

        // CLEAR_TOP closes the activities above an existing instance of the target instead of
        // stacking a new copy.
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        scanLaunched = true;

        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
