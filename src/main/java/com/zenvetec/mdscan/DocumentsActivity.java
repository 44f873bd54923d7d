/*
 * Hosts the document list for one folder. It hands the intent's "folder_id" extra to a
 * DocsListFragment placed in R.id.documents_list, and reloads that fragment when an import starts
 * and again when it finishes. Back presses go to the fragment first. Up navigation leads to the
 * folders screen when folders are in use, and to the launch intent otherwise. OCR hooks are
 * attached in onCreate and detached in onDestroy.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;

import com.zenvetec.mdscanlite.R;

public class DocumentsActivity extends FragmentActivityMDScan implements ImagePickerUtils.ImportCallback, ScanMarker {

    @Override
    protected String getHelpPage() {
        return "screen_scans.html";
    }

    @Override
    protected Intent getParentIntent() {
        if (SettingsPrefs.isUseFolders(this)) {
            return new Intent(this, FoldersActivity.class);
        } else {
            return AppUtils.getLaunchIntent(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cust_activity_scans_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            Bundle extras = new Bundle();
            // Passed as is, so the fragment receives null when the intent has no folder_id extra.
            extras.putString("folder_id", getIntent().getStringExtra("folder_id"));
            DocsListFragment fragment = new DocsListFragment();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.documents_list, fragment).commit();
        }

        OcrActivityHooks.onActivityCreatedHook(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        OcrActivityHooks.onStopHook(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scan results delivered through ScanMarker take the normal onActivityResult path.
     */
    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onImportStarted() {
        // The list is reloaded when the import starts as well as when it finishes.
        DocsListFragment f = (DocsListFragment) getSupportFragmentManager().findFragmentById(R.id.documents_list);
        if (f != null) {
            f.reloadAdapter();
        }
    }

    @Override
    public void onImportFinished() {
        // The list is reloaded again once the import has finished, so imported documents appear.
        DocsListFragment f = (DocsListFragment) getSupportFragmentManager().findFragmentById(R.id.documents_list);
        if (f != null) {
            f.reloadAdapter();
        }
    }

    @Override
    public void onBackPressed() {
        DocsListFragment f = (DocsListFragment) getSupportFragmentManager().findFragmentById(R.id.documents_list);
        if (f != null) {
            // When handleBack returns false, the fragment has dealt with the back press and the
            // activity stays open. Without the fragment, the default back behavior runs.
            if (!f.handleBack()) {
                return;
            }
        }

        super.onBackPressed();
    }
}
