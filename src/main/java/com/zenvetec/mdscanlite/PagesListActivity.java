/*
 * Shows the current document's page list and, when the inflated layout has a detail container, a
 * page detail pane beside it. onCreate restores the document and page index through
 * DocumentManager, picks a layout from the layout-mode preference, and sets up billing for the
 * configured store. In two-pane mode it also attaches a new PageDetailFragment and can start with
 * the list hidden. List selections arrive at onPageChanged, which either updates the detail pane
 * or opens PageActivity. Image-processor events go to both panes and then to
 * RequestCodes.notifyProcessingChanged. The twoPane flag is assigned only in onCreate, and it
 * steers event routing, Up navigation and the help page.
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

// basic PagesList Activity

public class PagesListActivity extends ThemedActivity
        implements PagesListFragment.PagesListCallbacks
		  ,BillingHost
	 	  ,ImageProcessor.PageEventListener {

    /**
     * Each billing helper stays null unless Store.type names its store, so onDestroy and
     * getInAppHelper check for null before using it.
     */
    GoogleBilling googleBilling = null;
    SamsungBilling samsungBilling = null;

    /**
     * Set from whether the layout actually contains page_detail_container, not from the layout
     * preference itself.
     */
    private boolean twoPane;
    /**
     * Stays null in single-pane mode, which turns the refresh, reset, expand and state-change
     * forwarding below into no-ops.
     */
    PageDetailFragment detailFragment = null;
    private boolean expandedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore doc id and page id
        DocumentManager.restoreState(savedInstanceState);

        // decide which layout to use
        boolean useTwoPane = (Preferences.getLayoutMode(this) != 0);
        // Any nonzero layout mode selects the two-pane resource; for example, mode 0 gives the
        // plain list layout.
        int layoutId = useTwoPane ? R.layout.cust_activity_pages_twopane : R.layout.cust_activity_pages_list;
        setContentView(layoutId);

        if (AdHelper.shouldShow(this))
           AdHelper.show(this);

        // init billing
        if (Store.type == Store.StoreType.GOOGLE_INAPP) {
           googleBilling = new GoogleBilling();
           googleBilling.init(this);
        }

        if (Store.type == Store.StoreType.SAMSUNG_INAPP) {
            samsungBilling = new SamsungBilling();
            samsungBilling.init(this);
        }

       // populate action bar
        ActionBar actionBar = f();
        actionBar.a(true);

        // The container lookup is the real two-pane test, so a layout without this id keeps the
        // single-pane behaviour even when useTwoPane is true.
        if (findViewById(R.id.page_detail_container) != null) {
            // detail fragment included in the layout
            twoPane = true;
            // in two-pane mode the list keeps the selected item activated
            
            ((PagesListFragment)e()
                    .a(R.id.page_list))
                    .setChoiceMode2(true);
            
            if (twoPane){
            	 Bundle arguments = new Bundle();
            	 detailFragment = new PageDetailFragment();
            	 detailFragment.g(arguments);
            	 e().a().b(R.id.page_detail_container, detailFragment).b();
            }

            // SelectAreaActivity sets this extra when layout mode is 1, so returning from area
            // selection opens with the list hidden and the page viewer enlarged.
            if (twoPane  && getIntent().getBooleanExtra("start_expanded", false)) {
                expand();
            }

            // make sure a page is selected
            if (DocumentManager.getPageIndex() == -1) {
                // reset page id to 0
                DocumentManager.setPageIndex(0);
            }
        }
        
    }

    @Override
    public void onDestroy() {
       // Only helpers created in onCreate are released, matching the store type chosen there.
       if (googleBilling != null)
          googleBilling.release(this);
       if (samsungBilling != null)
           samsungBilling.release(this);
       super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * In two-pane mode the detail fragment updates in place. Otherwise a separate PageActivity is
     * started, after an unset index of -1 has been changed to 0 so a first page is selected.
     */
    @Override
    public void onPageChanged() {
    // callback from PagesListFragment
		if (twoPane) {
            detailFragment.updatePage();
        } else {
            Intent detailIntent = new Intent(this, PageActivity.class);
            // reset page id to 0
            if (DocumentManager.getPageIndex() == -1) {
                DocumentManager.setPageIndex(0);
            }
            startActivity(detailIntent);
        }
    }

    /** Hides the list to give the page viewer more space. */
    public void expand() {
        // The list view is hidden, list selection is suspended and the detail pane is told, in
        // that order. Each step is skipped when its view or fragment is absent.
        View view = findViewById(R.id.page_list);
        if(view != null){
        	view.setVisibility(View.GONE);
        }
        PagesListFragment pagesListFragment = (PagesListFragment)e().a(R.id.page_list);
        if (pagesListFragment != null) {
            pagesListFragment.suspendSelection();
        }
        if (detailFragment != null) {
             detailFragment.onExpand();
        }
    }

    /** Shows the list again next to the page viewer. */
    public void collapse() {
        // Reverses expand: it shows the list, resumes its selection and notifies the detail pane,
        // with the same null checks.
        View  view = findViewById(R.id.page_list);
        if(view != null){
        	view.setVisibility(View.VISIBLE);
        }
        
        PagesListFragment pagesListFragment = (PagesListFragment)e().a(R.id.page_list);
        if (pagesListFragment != null) {
            pagesListFragment.resumeSelection();
        }
        
        if (detailFragment != null) {
             detailFragment.onCollapse();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Expand and collapse are handled here, and every other id falls through to the base
        // class.
        if (!handleMenuAction(item.getItemId())) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * This returns true for the ids it handles, so onOptionsItemSelected passes only other
     * items to super.
     */
    private boolean handleMenuAction(int action) {
        switch (action) {
            case R.id.expand:
              expand();
              break;
            case R.id.collapse:
              collapse();
              break;
            default:
               return false;
        }
        return true;
    }
    
    /**
     * Only changes the visibility of the detail container, and does nothing in a layout that lacks
     * it.
     */
    public void hideDetail() {
       View  view = findViewById(R.id.page_detail_container);
       if(view != null){
       	  view.setVisibility(View.GONE);
       }
    }
    
    public void showDetail() {
      View  view = findViewById(R.id.page_detail_container);
      if(view != null){
      	  view.setVisibility(View.VISIBLE);
      }
    }

    /**
     * The detail pane is notified whenever it exists, but the list only in two-pane mode. The
     * shared processing notification always follows.
     */
    @Override
    public void onStateChanged(ImageProcessor.PageItem page) {
     // refresh detailed view
        if (detailFragment != null) {
            detailFragment.onStateChanged(page);
        }
        if (twoPane) {
            PagesListFragment pagesListFragment = (PagesListFragment)e().a(R.id.page_list);
            if (pagesListFragment != null) {
                pagesListFragment.onProcessStateChanged(page);
            }
        }
        RequestCodes.notifyProcessingChanged();
    }


    /**
     * Unlike onStateChanged, the list is updated here whether or not the activity is in two-pane
     * mode.
     */
    @Override
    public void onStateFinished(ImageProcessor.PageItem state) {
        // get PageListFragment and update processing progress
        PagesListFragment pagesListFragment = (PagesListFragment)e().a(R.id.page_list);
        if (pagesListFragment != null) {
            pagesListFragment.onProcessingUpdate(state);
        }
        RequestCodes.notifyProcessingChanged();
    }

    public void refreshDetail() {
    	  // refresh detail pane
        if (detailFragment != null) {
            detailFragment.refresh();
        }
    }


    public void resetDetail() {
        if (detailFragment != null) {
            detailFragment.reset();
        }
    }

    /**
     * Re-applies the list's selection without reloading it, while reloadList below asks the
     * fragment to reload its pages.
     */
    public void refreshList() {
    	// refresh list pane
        PagesListFragment mf = (PagesListFragment) e().a(R.id.page_list);
      	if (mf != null) {
            mf.restoreSelection();
      	}
    }

    public void reloadList() {
        // reload list pane
        PagesListFragment mf = (PagesListFragment) e().a(R.id.page_list);
        if (mf != null) {
            mf.reloadPages();
        }
    }
    


    /**
     * Up leads to FoldersActivity in two-pane mode and to DocumentsActivity otherwise.
     */
    @Override
    protected Intent getParentIntent() {
       // parent activity for Up navigation
       return new Intent(this, twoPane ?  FoldersActivity.class : DocumentsActivity.class);
    }


    @Override
    protected String getHelpPage() {
        if (twoPane) {
            return "screen_doc_page.html";
        }
        return "screen_doc.html";
    }


    /**
     * Purchase results go only to the Google helper and are dropped when it is null. Other request
     * codes are first offered to AdHelper, and reach super only if AdHelper does not handle them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.purchaseRequestCode) {
            // in-app purchase result
            // Pass the activity result back to the Helper for processing
            if (googleBilling != null) {
                googleBilling.handleActivityResult(this, requestCode, resultCode, data);
            }
        } else if (!AdHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // update signature store
        SignatureStore.update(this);
    }

    /**
     * Saves the document and page index that DocumentManager.restoreState reads back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
         DocumentManager.saveState(outState);
    }


    /**
     * Returns the helper that matches Store.type, or null for any other store type.
     */
    @Override
    public Object getInAppHelper() {
        if (Store.type == Store.StoreType.GOOGLE_INAPP)
            return googleBilling;
        else if (Store.type == Store.StoreType.SAMSUNG_INAPP)
            return samsungBilling;
        return null;
    }


}
