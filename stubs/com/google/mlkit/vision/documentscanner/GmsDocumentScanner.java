// Stand-in for the ML Kit document scanner client (not served here). The scanner is another app
// (a Google Play services module): the start intent is a PendingIntent for ACTION_SCAN, which that
// app answers with the page images (GmsDocumentScanningResult reads them); a test plays that app.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    /** The scanner app's action; the options go with it as extras of the same names. */
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN)
                .putExtra("resultFormats", options.resultFormats)
                .putExtra("scannerMode", options.scannerMode)
                .putExtra("pageLimit", options.pageLimit);
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
