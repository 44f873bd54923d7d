// Stand-in for the Google Play Licensing library (LVL), which is not served from Maven Central.
// There is no licence server here: the stand-in's server always answers NOT_LICENSED, so every
// check ends in dontAllow on the main thread, as a refusing Play server would.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                ResponseData data = new ResponseData();
                data.responseCode = Policy.NOT_LICENSED;
                data.timestamp = System.currentTimeMillis();
                policy.processServerResponse(Policy.NOT_LICENSED, data);
                if (policy.allowAccess())
                    callback.allow(Policy.LICENSED);
                else
                    callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
