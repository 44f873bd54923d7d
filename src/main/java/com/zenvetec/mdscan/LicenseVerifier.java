package com.zenvetec.mdscan;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Checks the licence with the Play licensing checker as soon as it is created. A refused licence
 * (or a checker error) calls onFinished on the UI thread, unless the activity is finishing or
 * destroy() was called.
 */
public class LicenseVerifier implements LicenseCheckerCallback {

    public interface OnFinishedListener {
        void onFinished();
    }

    /** Public key of the app's store listing; not part of the sources. */
    private static final String PUBLIC_KEY = "";

    private final Activity activity;
    private final OnFinishedListener listener;
    private LicenseChecker checker;

    public LicenseVerifier(Activity activity, OnFinishedListener listener) {
        this.activity = activity;
        this.listener = listener;
        checker = new LicenseChecker(activity, new StrictPolicy(), PUBLIC_KEY);
        checker.checkAccess(this);
    }

    public void destroy() {
        if (checker != null) {
            checker.onDestroy();
            checker = null;
        }
    }

    @Override
    public void allow(int reason) {
    }

    @Override
    public void dontAllow(int reason) {
        notLicensed();
    }

    @Override
    public void applicationError(int errorCode) {
        notLicensed();
    }

    private void notLicensed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checker != null && !activity.isFinishing())
                    listener.onFinished();
            }
        });
    }
}
