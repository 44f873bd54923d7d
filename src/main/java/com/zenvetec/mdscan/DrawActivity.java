package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.zenvetec.mdscanlite.R;

import app.painter.DoodleTool;

/**
 * Draws on the current page with the drawing tool (DoodleTool, an ExportPlugin), which builds its
 * canvas in this screen's frame and handles the menus. OK saves the drawing into the page's JPEG
 * and returns RESULT_OK; Up leaves without saving. NewSignActivity saves a signature instead.
 */
public class DrawActivity extends ActivityMDScan implements MenuCallbacks {

    protected ExportPlugin exportPlugin = null;
    /** whether the drawing has been saved */
    protected boolean signatureSaved = false;
    /** whether the drawing was changed; kept across recreation for subclasses */
    protected boolean signatureModified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The document is restored before the tool renders its current page.
        ScanDocument.restoreState(this, savedInstanceState);
        if (savedInstanceState != null) {
            signatureSaved = savedInstanceState.getBoolean("signatureSaved", signatureSaved);
            signatureModified = savedInstanceState.getBoolean("signatureModified", signatureModified);
        }

        setContentView(R.layout.cust_activity_draw);

        exportPlugin = new DoodleTool();
        if (exportPlugin.prepare(this) != ExportPlugin.ResultCode.RET_OK) {
            exportPlugin = null;
            return;
        }

        FrameLayout frameLayout = findViewById(R.id.viewContainer);
        RelativeLayout relativeLayout = findViewById(R.id.viewLayout);
        // Defaults to 1.0 when the extra is absent.
        float fitscale = getIntent().getFloatExtra("com.mdscan.view_fitscale", 1.0f);
        // The page is rendered only the first time; a recreated screen gets it from its state.
        exportPlugin.attach(frameLayout, relativeLayout, savedInstanceState == null, true, fitscale);
        if (savedInstanceState != null) {
            exportPlugin.restoreState(savedInstanceState);
        }
    }

    /**
     * Saves the drawing when OK is pressed: here into the current page's JPEG, after keeping the
     * old page as its undo copy. On failure a toast is shown and the screen stays open.
     */
    void saveSignature() {
        if (exportPlugin == null)
            return;

        Page page = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());
        if (page != null) {
            page.backup();
            if (exportPlugin.isFormatSupported(page.pagePath())) {
                page.onPageChanged(this);
                signatureSaved = true;
                setResult(RESULT_OK, new Intent());
                finish();
                return;
            }
        }
        Toast toast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a tool no menu is set up.
        if (exportPlugin != null) {
            inflateMenus(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onOptionsItemSelected2(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        if (exportPlugin != null) {
            exportPlugin.buildMenu(menu);
        }
    }

    /**
     * OK saves; every other item goes to the tool.
     */
    @Override
    public boolean onOptionsItemSelected2(int id) {
        if (id == R.id.menu_ok) {
            saveSignature();
            return true;
        }
        return exportPlugin != null && exportPlugin.isPageSupported(id);
    }

    @Override
    public int getMenuId() {
        return exportPlugin != null ? exportPlugin.getMenuId() : 0;
    }

    @Override
    public int getTitleId() {
        return exportPlugin != null ? exportPlugin.getTitleId() : 0;
    }

    @Override
    public int getIconId() {
        // The tool names its action-bar menu through getVersion.
        return exportPlugin != null ? exportPlugin.getVersion() : 0;
    }

    @Override
    protected String getHelpUrl() {
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        // With no parent, Up just finishes without saving.
        return null;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        this.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ScanDocument.saveState(outState);
        outState.putBoolean("signatureSaved", signatureSaved);
        outState.putBoolean("signatureModified", signatureModified);
        if (exportPlugin != null) {
            exportPlugin.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exportPlugin != null) {
            exportPlugin.detach();
            exportPlugin.close();
        }
    }
}
