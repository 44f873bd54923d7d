/*
 * Runnable posted by ActivityMDScan.showCameraError that shows the scanner failure's localized
 * message, prefixed "Camera error!", as a long toast.
 */
package com.zenvetec.mdscan;

import android.widget.Toast;

class ScanErrorToast implements Runnable {
    final ActivityMDScan activity;
    final Exception exception;

    ScanErrorToast(ActivityMDScan activity, Exception exception) {
        this.activity = activity;
        this.exception = exception;
    }

    @Override
    public void run() {
        String msg = "Camera error! " + exception.getLocalizedMessage();
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
