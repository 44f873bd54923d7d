/*
 * Shows one page of the current scan document in single-pane mode by hosting a PageFragment in its
 * detail container. Document state is restored from and saved to the instance Bundle through
 * ScanDocument. Scan results and activity results addressed to the page fragment are forwarded to
 * it. Single-page processing updates also go to the fragment, and the title shows the current page
 * against the page count.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;

import com.zenvetec.mdscanlite.R;

/**
 * An activity representing a single Page detail screen. It is used
 * when the pages list is shown in single-pane mode; in two-pane mode
 * the page details are presented side-by-side with the list of pages
 * in a {@link PagesListActivity}.
 */
public class PageActivity extends FragmentActivityMDScan implements ScanProcessor.ProcessListener {

    /**
     * The fragment is created on first launch and looked up by container id after recreation.
     */
    PageFragment mPageFragment = null;

    @Override
    protected String getHelpPage() {
        return "screen_page.html";
    }

    @Override
    protected Intent getParentIntent() {
        Intent intent = new Intent(this, PagesListActivity.class);
        return intent;
    }

    /**
     * Scan results are passed to onActivityResult so they follow the same request-code dispatch as
     * ordinary activity results.
     */
    @Override
    public void onScanResult( ComponentActivity activity, int requestCode, int resultCode, Intent intent) {
        onActivityResult( requestCode, resultCode, intent);
    }

    public void refreshTitle()
    {
        updateTitle();
    }

    public void updateTitle()
    {
        // The current page is zero-based, hence the +1: index 2 in a 5-page document shows as
        // "3/5" after the pagenum label.
        setTitle(getString(R.string.pagenum) + " " + Integer.toString( ScanDocument.getCurrentPage()+1 ) + "/" + Integer.toString(ScanDocument.getInstance().getPageCount() ));
    }


    @Override
    public void onBatchState( ScanProcessor.ProcessState state ) {
    }

    /**
     * Only single-page updates reach the fragment, since batch updates are ignored on this screen;
     * AppEnvironment is reset after every update.
     */
    @Override
    public void onSingleState( ScanProcessor.ProcessState state ) {
        if(mPageFragment != null) {
            mPageFragment.onProcessingStateChange(state);
        }
        AppEnvironment.reset();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the two page-fragment request codes are forwarded, and mPageFragment must already
        // be set by onCreate at that point; all other codes go to the base class.
        if( requestCode == AppEnvironment.pageFragmentRequestCode || requestCode == AppEnvironment.pageFragmentAltRequestCode) {
            mPageFragment.onActivityResult(requestCode, resultCode , intent);
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Document state is restored before the layout and fragment exist, so the fragment and the
        // title built below see the restored current page.
        ScanDocument.restoreState(this, savedInstanceState);

        setContentView(R.layout.cust_activity_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the framework has already re-added the fragment, so adding another
        // would put two in the container; it is fetched by id instead.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            mPageFragment = new PageFragment();
            mPageFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.page_detail_container, mPageFragment).commit();
        }
        else {
            mPageFragment = (PageFragment) getSupportFragmentManager().findFragmentById(R.id.page_detail_container);
        }

        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending Dropbox upload is resumed each time the screen returns to the foreground.
        DropboxUploader.resumeUpload(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState( savedInstanceState );

        ScanDocument.saveState(savedInstanceState);
    }

}
