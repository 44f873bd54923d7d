package com.zenvetec.mdscan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.calroren.mycamerax.CameraActivityX;

/**
 * The old in-app camera, which CameraUtils starts when the "use old camera" setting is on. It is
 * CameraActivityX's capture with the old extras: Portrait locks the screen to portrait or
 * landscape, BatchMode adds every shot through BatchController; a single shot is written to the
 * "shot" JPEG that CameraUtils reads back, then RESULT_OK.
 */
public class CameraActivity extends CameraActivityX {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra(CameraActivityX.outputPathKey, AppUtils.getJpgPath(this, "shot"));
        intent.putExtra(CameraActivityX.batchModeKey, intent.getBooleanExtra("BatchMode", false));
        super.onCreate(savedInstanceState);

        int locked = getRequestedOrientation();
        boolean portrait = locked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || locked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        if (portrait != intent.getBooleanExtra("Portrait", portrait))
            toggleOrientationLock();
    }
}
