// Stand-in for the ML Kit document scanner client (not served here). The scanner is a Google Play
// services module that this build can't have, so the start intent fails with MlKitException UNAVAILABLE.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        return Tasks.forException(new MlKitException("Document scanner not available", MlKitException.UNAVAILABLE));
    }
}
