/*
 * Shows a bundled help page from the app's assets in a WebView. It picks a locale-specific help
 * folder and falls back to the default folder, then to index.html. The page name comes from an
 * intent extra. Across recreation, the scroll position is kept as a fraction of content height in
 * static fields. It is reapplied after the reloaded page finishes, so save, then restore, then
 * onPageFinished must run in that order.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvetec.mdscanlite.R;

import java.io.IOException;

public class HelpActivity extends Activity {
    WebView webView;

    /**
     * Static so the ratio and flag outlive the activity instance that set them.
     */
    static float scrollRatio;
    static boolean restoreScrollPending;

    /**
     * Scroll offset from the view's top, divided by content height; e.g. top 0, content 2000,
     * scrollY 500 gives 0.25.
     */
    private float computeScrollRatio(WebView webView) {
        float top = webView.getTop();
        float h = webView.getContentHeight();
        float y = webView.getScrollY();
        return (y - top) / h;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings wSet = webView.getSettings();
        wSet.setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelpWebViewClient());

        Intent intent = getIntent();
        String url1 = intent.getStringExtra("com.zenvetec.MDScan.helppage");

        String lang = getResources().getConfiguration().locale.getLanguage();
        String country = getResources().getConfiguration().locale.getCountry();

        // An empty ext selects the default help folder.
        String ext = "";
        if (lang.equals("ar")) {
            ext = "-ar";
        }
        if (lang.equals("tr")) {
            ext = "-tr";
        }
        if (lang.equals("pl")) {
            ext = "-pl";
        }
        if (lang.equals("ru")) {
            ext = "-ru";
        }
        if (lang.equals("it")) {
            ext = "-it";
        }
        if (lang.equals("de")) {
            ext = "-de";
        }
        if (lang.equals("es")) {
            ext = "-es";
        }
        if (lang.equals("fr")) {
            ext = "-fr";
        }
        if (lang.equals("pt")) {
            ext = "-pt";
        }
        if (lang.equals("ja")) {
            ext = "-ja";
        }
        if (lang.equals("ko")) {
            ext = "-ko";
        }
        if (lang.equals("uk")) {
            ext = "-uk";
        }
        if (lang.equals("zh")) {
            ext = "-zh";
        }
        // Checked last, so country CN overrides any language; e.g. en with CN gives -zh-rCN.
        if (country.equals("CN")) {
            ext = "-zh-rCN";
        }
        // Fallback order: localized help folder, then the default folder, then its index.html;
        // nothing loads if none of them is in the assets.
        if (!hasAsset("help" + ext + "/" + url1)) {
            ext = "";
        }
        // With url1 scan.html and language de, this tries help-de/scan.html, then help/scan.html,
        // then help/index.html.
        if (!hasAsset("help" + ext + "/" + url1)) {
            url1 = "index.html";
        }

        if (hasAsset("help" + ext + "/" + url1)) {
            this.webView.loadUrl("file:///android_asset/help" + ext + "/" + url1);
        }
    }

    /**
     * Opens and at once closes the asset; any IOException, including not found, counts as absent.
     */
    private boolean hasAsset(String path) {
        try {
            getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
        // Marks that only the next finished page load should reapply the saved ratio.
        restoreScrollPending = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        scrollRatio = computeScrollRatio(webView);
    }

    private class HelpWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (restoreScrollPending) {
                // Cleared before scrolling so later page loads, such as followed links, keep their
                // own position.
                restoreScrollPending = false;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reverses computeScrollRatio using the outer webView; with top 0, content
                        // 2000 and ratio 0.25, this scrolls to 500.
                        float maxY = webView.getContentHeight() - webView.getTop();
                        float targetY = maxY * scrollRatio;
                        targetY += webView.getTop();
                        int finalY = Math.round(targetY);
                        webView.scrollTo(0, finalY);
                    }
                }, 300);
            }

            super.onPageFinished(view, url);
        }
    }
}
