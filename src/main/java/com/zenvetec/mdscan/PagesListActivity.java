/*
 * Shows the pages of the current scan document as a list, either alone or beside a PageFragment
 * detail pane, depending on the UI layout setting. onCreate picks the layout, and whether the
 * detail container exists decides two-pane mode. That mode then governs the help page, up
 * navigation, how page changes are handled and whether single-page processing updates reach the
 * list. The collapse and expand menu items toggle the list: hiding it puts the list into edit mode
 * and expands the detail group, and showing it reverses both. ScanDocument holds the current page
 * that the list and detail share.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.ComponentActivity;

import com.zenvetec.mdscanlite.R;

/**
 * An activity representing a list of Doc Pages. In single-pane mode,
 * the activity presents a list of pages, which when changed lead to a
 * {@link PageActivity} representing page details. In two-pane mode,
 * the activity presents the list of pages and page details side-by-side.
 * <p>
 * The list of items is a {@link PagesListFragment} and the item details
 * (if present) is a {@link PageFragment}.
 * <p>
 * This activity also implements the
 * {@link PagesListFragment.PagesChangeListener} interface
 * to listen for page changes.
 */
public class PagesListActivity extends FragmentActivityMDScan implements PagesListFragment.PagesChangeListener, ScanProcessor.ProcessListener, ScanMarker {

    PageFragment mPageFragment = null;

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    private boolean mListExpanded = false;

    // Always reports the item as not consumed, so the default handling still runs
    private boolean handleCollapseExpand( int menuId ) {
        // Collapse brings the list back through showList and expand hides it through hideList; any
        // other id changes nothing here.
        if (menuId == R.id.collapse) {
            showList();
        } else if (menuId == R.id.expand) {
            hideList();
        }
        return false;
    }

    @Override
    protected String getHelpPage() {
        // Each mode has its own help page, because two-pane mode also shows the page detail.
        if (mTwoPane) {
            return "screen_doc_page.html";
        }
        else {
            return "screen_doc.html";
        }
    }

    @Override
    protected Intent getParentIntent() {
        if (mTwoPane) {
            return new Intent(this, FoldersActivity.class);
        }
        else {
            // In single-pane mode, up leads to the document list. The default folder id is passed
            // only when it is non-empty, so an empty setting leaves the extra out.
            Intent intent = new Intent(this, DocumentsActivity.class);
            String folderID = SettingsPrefs.getDefaultFolder(this);
            if (!folderID.isEmpty()){
                intent.putExtra("folder_id", folderID);
            }
            return intent;
        }
    }

    @Override
    public void onScanResult( ComponentActivity activity, int requestCode, int resultCode, Intent intent) {
        onActivityResult( requestCode, resultCode, intent);
    }

    /**
     * Each lookup is null-checked, so in a layout without one of these views or fragments the
     * remaining steps still run.
     */
    public void showList() {
        final View pageList = findViewById(R.id.page_list);
        if (pageList != null) {
            pageList.setVisibility(View.VISIBLE);
        }
        PagesListFragment pageListFragment = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.page_list);
        if (pageListFragment != null) {
            pageListFragment.exitEditMode();
        }
        if (mPageFragment != null) {
            mPageFragment.collapseGroup();
        }
    }
    public void showDetail() {
        final View pageDetailContainer = findViewById(R.id.page_detail_container);
        if (pageDetailContainer != null) {
            pageDetailContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideDetail() {
        final View pageDetailContainer = findViewById(R.id.page_detail_container);
        if (pageDetailContainer != null) {
            pageDetailContainer.setVisibility(View.GONE);
        }
    }

    public void hideList() {
        final View pageList = findViewById(R.id.page_list);
        if (pageList != null) {
            pageList.setVisibility(View.GONE);
        }
        PagesListFragment pageListFragment = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.page_list);
        if (pageListFragment != null) {
            pageListFragment.enterEditMode();
        }
        if (mPageFragment != null) {
            mPageFragment.expandGroup();
        }
    }

    public void refreshListFragment() {
        PagesListFragment pageList = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.page_list);
        if(pageList != null) {
            pageList.restoreSelection();
        }
    }
    public void onDetailPause() {
        if(mPageFragment != null) {
            mPageFragment.refreshPages();
        }
    }
    public void clearListSelection() {
        PagesListFragment pageList = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.page_list);
        if (pageList != null) {
            pageList.refreshListContent();
        }
    }
    /**
     * Callback method from {@link PagesListFragment.PagesChangeListener}
     * indicating that the pages changed.
     */
    @Override
    public void onPagesChanged() {
        // In two-pane mode, mPageFragment was created in onCreate, so the detail pane is synced in
        // place instead of opening a new screen.
        if (mTwoPane) {
            mPageFragment.syncPager();
        } else {
            // In single-pane mode, simply start the detail activity.
            Intent detailIntent = new Intent(this, PageActivity.class);

            // A current page of -1 means none is set, and it is replaced by 0. Otherwise
            // PageActivity would show page 0 in its title (-1 + 1).
            if(ScanDocument.getCurrentPage() == -1)
                ScanDocument.setCurrentPage(0);

            startActivity(detailIntent);
        }
    }

    public void onDetailResume() {
        if(mPageFragment != null) {
            mPageFragment.initAdapter();
        }
    }

    @Override
    public void onBatchState( ScanProcessor.ProcessState state ) {
        // The end of a batch process is reported to the list, which holds the pages that the batch
        // covers.
        PagesListFragment pageList = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.page_list);
        if (pageList != null) {
            pageList.onProcessFinished(state);
        }
        AppEnvironment.reset();
    }

    @Override
    public void onSingleState( ScanProcessor.ProcessState state ) {
        if(mPageFragment != null) {
            mPageFragment.onProcessingStateChange(state);
        }
        // The list tracks single-page state only in two-pane mode, when it shares the screen with
        // the detail pane.
        if(mTwoPane) {
            PagesListFragment pageList = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.page_list);
            if (pageList != null) {
                pageList.onProcessStateChanged(state);
            }
        }
        AppEnvironment.reset();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        int ocrRequestCode = AppEnvironment.ocrLanguageRequestCode;
        // OcrLanguageManager gets the first chance to consume the result; if it does not claim it,
        // the result falls through to the base class.
        if (OcrLanguageManager.handleActivityResult(this, requestCode, resultCode, intent)) {
            return;
        }
        super.onActivityResult(requestCode , resultCode , intent);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        ScanDocument.restoreState( this, savedInstanceState );

        int uiLayout = SettingsPrefs.getUiLayout( this );

        // A uiLayout of 1 selects the two-pane layout; any other value gives the list-only layout,
        // which has no detail container.
        setContentView( (uiLayout == 1) ? R.layout.cust_activity_pages_twopane : R.layout.cust_activity_pages_list);

        if (OcrLanguageManager.needsRefresh(this)) {
            OcrLanguageManager.refreshInstalledLanguages(this);
        }
        OcrActivityHooks.onActivityCreatedHook(this, savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        if (findViewById(R.id.page_detail_container) != null) {
            // The detail container view is present only in the
            // two-pane layout. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, the list allows multiple selection.
            PagesListFragment listFragment = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.page_list);
            listFragment.setMultiChoiceMode(true);

            if( mTwoPane ) {
                Bundle arguments = new Bundle();
                mPageFragment = new PageFragment();
                mPageFragment.setArguments(arguments);
                // replace is used instead of add, so the container holds a single PageFragment;
                // this runs on every create in two-pane mode, including after recreation.
                getSupportFragmentManager().beginTransaction().replace(R.id.page_detail_container, mPageFragment).commit();
            }

            if( mTwoPane ) {
                // This intent extra can open the screen with the list already hidden and the
                // detail expanded; it defaults to false.
                boolean startExpanded = getIntent().getBooleanExtra("start_expanded", false);
                if (startExpanded) {
                    hideList();
                }
            }

            // As in onPagesChanged, a missing current page becomes page 0, so the detail pane
            // starts on the first page.
            if(ScanDocument.getCurrentPage() == -1)
                ScanDocument.setCurrentPage(0);

        }
    }

    @Override
    public void onDestroy() {
        // The OCR hook runs before the base class tears the activity down.
        OcrActivityHooks.onStopHook(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handleCollapseExpand returns false, so the toggle runs first and
        // super.onOptionsItemSelected decides the return value for every item.
        return handleCollapseExpand(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        DropboxUploader.resumeUpload(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The document state is written into the Bundle before the base class saves its own state.
        ScanDocument.saveState(savedInstanceState);
        super.onSaveInstanceState( savedInstanceState );
    }

    @Override
    public void onStop () {
        super.onStop();
    }
}
