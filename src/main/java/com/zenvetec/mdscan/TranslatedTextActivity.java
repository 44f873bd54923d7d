/*
 * Shows a text passed in the intent extras "TEXT", "MESSAGE" and "LINK" and offers copy, save and
 * share on it. Copy, save and share use only the "TEXT" value; the message and link are for
 * display. Saving goes through TranslationDialogs, and the result under requestCodeT returns to
 * onActivityResult, which writes the text to the chosen Uri.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;

public class TranslatedTextActivity extends ActivityMDScan {
    /**
     * From the "TEXT" extra; this alone is copied, saved and shared.
     */
    private String text;
    private String message;
    private String link;

    private void copyText() {
        TranslationDialogs.copyToClipboard(this, text);
    }

    private void saveText() {
        TranslationDialogs.saveTextFile(this, text);
    }

    private void shareText() {
        // The file name comes from the current ScanDocument's safe title, not from the text; the
        // file is written before the share starts.
        String path = AppUtils.getTxtPath(this, ScanDocument.getInstance().getSafeTitle());
        AppUtils.writeTextFile(text, path);
        ShareUtils shU = new ShareUtils();
        shU.share(this, path,
                "text/plain", getString(com.zenvetec.mdscanlite.R.string.share),
                ScanDocument.getInstance().getSafeTitle() + ".txt");
    }

    @Override
    protected String getHelpUrl() {
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false even after handling an item, so onOptionsItemSelected also passes it on to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected2(int id) {
        switch (id) {
            case com.zenvetec.mdscanlite.R.id.action_copy:
                copyText();
                break;
            case com.zenvetec.mdscanlite.R.id.action_save:
                saveText();
                break;
            case com.zenvetec.mdscanlite.R.id.share:
                shareText();
                break;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
    }

    @Override
    public int getMenuId() {
        return com.zenvetec.mdscanlite.R.menu.traslated_text_tbar;
    }

    @Override
    public int getTitleId() {
        return com.zenvetec.mdscanlite.R.menu.traslated_text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful save-to-Uri result is handled here; every other result goes to super.
        if (requestCode == AppEnvironment.requestCodeT && resultCode == ActivityMDScan.RESULT_OK) {
            TranslationDialogs.writeTextToUri(this, requestCode, resultCode, data, text);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        text = getIntent().getStringExtra("TEXT");
        setContentView(com.zenvetec.mdscanlite.R.layout.cust_activity_traslated_text);

        TextView tInput = (TextView) findViewById(com.zenvetec.mdscanlite.R.id.text);
        String txt = text;

        message = getIntent().getStringExtra("MESSAGE");
        link = getIntent().getStringExtra("LINK");

        // The message is appended after a blank line, and the link follows it after a space only
        // when the message exists; a link with no message is not shown.
        if (message != null) {
            txt += "\n\n";
            txt += message;
            if (link != null) txt += " " + link;
        }
        tInput.setText(txt);

        // Web addresses become clickable only when both a message and a link were passed.
        if (message != null && link != null)
            Linkify.addLinks(tInput, Linkify.WEB_URLS);

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.getThemedContext();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onOptionsItemSelected2(item.getItemId()))return true;
        return super.onOptionsItemSelected(item);
    }


    @Override
    public int getIconId() {
        return com.zenvetec.mdscanlite.R.menu.traslated_text_abar;
    }
}
