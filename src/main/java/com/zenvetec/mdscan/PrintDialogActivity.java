/*
 * Loads the fixed print-dialog page in a WebView that has JavaScript, a custom client and a script
 * bridge. A result returned from another activity replaces the page only if its URL has the
 * dialog's scheme, host and port.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenvetec.mdscanlite.R;

public class PrintDialogActivity extends Activity {

    private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";

    Intent intent;
    private WebView webView;

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        if (requestCode == 65743) {

            if (resultCode == RESULT_OK) {
                String uri = data.getStringExtra("SCAN_RESULT");
                if (isPrintDialogUrl(uri)) {
                    webView.loadUrl(uri);
                }
            }
        }
    }

    /**
     * Compares only scheme, host and port, ignoring case, path and query; null input gives false.
     * The dialog URL has no explicit port, so its getPort is -1, and a URL written with ":443" is
     * rejected.
     */
    static boolean isPrintDialogUrl(String url) {
        if (url == null) return false;
        Uri parsed = Uri.parse(url);
        Uri dialog = Uri.parse(PRINT_DIALOG_URL);
        return dialog.getScheme().equalsIgnoreCase(parsed.getScheme())
                && dialog.getHost().equalsIgnoreCase(parsed.getHost())
                && parsed.getPort() == dialog.getPort();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);
        webView = (WebView) findViewById(R.id.webview);
        intent = getIntent();
        // JavaScript, the client and the AndroidPrintDialog bridge are all set before loadUrl, so
        // the first page load already has them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintDialogWebViewClient(this));
        webView.addJavascriptInterface(new PrintDialogHolder(this), "AndroidPrintDialog");
        webView.loadUrl(PRINT_DIALOG_URL);
    }
}
