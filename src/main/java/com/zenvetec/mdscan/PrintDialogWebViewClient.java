package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages of the print dialog's own site in PrintDialogActivity's WebView and hands any
 * other link to the app that views it.
 */
class PrintDialogWebViewClient extends WebViewClient {
    private final Activity activity;

    PrintDialogWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (PrintDialogActivity.isPrintDialogUrl(url)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app views the link; the dialog stays where it is.
        }
        return true;
    }
}
