/*
 * Shows one page of the current document in a PageDetailFragment and keeps the title set to the
 * 1-based page position over the page count. DocumentManager state is restored from the saved
 * bundle before the layout is built, and it is written back in onSaveInstanceState. Page change
 * events update the fragment and tell RequestCodes that processing is done.
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class PageActivity extends ThemedActivity implements ImageProcessor.PageEventListener {
    PageDetailFragment pageDetailFragment;

    public PageActivity() {
        pageDetailFragment = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DocumentManager.restore(savedInstanceState);

        setContentView(R.layout.cust_activity_page);

        // Show the Up button in the action bar.
        f().a(true);

        // Create the page detail fragment and add it to the activity
        // using a fragment transaction.
        Bundle arguments = new Bundle();
        // A new fragment with empty arguments is added on every onCreate, including after a
        // restore.
        pageDetailFragment = new PageDetailFragment();
        pageDetailFragment.g(arguments);
        e().a().a(R.id.page_detail_container, pageDetailFragment).b();

        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Intent getParentIntent() {
        return new Intent(this, PagesListActivity.class);
    }

    @Override
    protected String getHelpPageName() {
        return "screen_page.html";
    }

    @Override
    public void onPageItemChanged(ImageProcessor.PageItem pageItem) {
        if (pageDetailFragment != null) {
            pageDetailFragment.showPage(pageItem);
        }
        // Called even when no fragment exists yet.
        RequestCodes.notifyProcessingDone();
    }

    public void onPageChanged() {
        updateTitle();
    }

    @Override
    public void onPageItemOpened(ImageProcessor.PageItem pageItem) {
        // do nothing
    }

    public void updateTitle(){
        // currentIndex is zero-based, so index 0 of a 5-page document shows the pagenum text
        // followed by 1/5.
        setTitle(getString(R.string.pagenum) + " " + Integer.toString(DocumentManager.currentIndex() + 1) + "/" + Integer.toString(DocumentManager.current().getPageCount()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the DocumentManager state is written here, and onCreate reads it back through
        // DocumentManager.restore.
        DocumentManager.save(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Signatures are refreshed on every resume, not only when the activity is created.
        SignatureStore.refresh(this);
    }
}
