package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Lists folders. It runs in two-pane mode when the layout also holds documents_list.
 */
public class FoldersActivity extends ThemedActivity implements FoldersFragment.FolderSelectionListener,
		BillingHelper.BillingListener, BillingHost {

	private boolean twoPane;

	GoogleBilling googleBilling = null;
	SamsungBilling samsungBilling = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// List mode 0 picks the single-pane layout; two-pane mode is then decided by the views
		// present, not by the mode.
		setContentView(Preferences.getListMode(this) == 0 ? R.layout.cust_activity_folders_list : 
				R.layout.cust_activity_scans_twopane);


		// Show the Up button in the action bar.
		f().a(true);

		if (findViewById(R.id.documents_list) != null) {
			// The documents container is present only in the two-pane
			// layout. If this view is present, then the activity
			// should be in two-pane mode.
			twoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((FoldersFragment) e().a(R.id.folders_list)).setActivateOnItemClick(true);
		}

		// Billing is only created in two-pane mode, where the documents pane lives here. In single
		// pane DocumentsActivity creates its own, and getBilling here returns null.
		if (twoPane && Store.storeType == Store.StoreType.GOOGLE_INAPP) {
			googleBilling = new GoogleBilling();
			googleBilling.attach(this);
		}

		if (twoPane && Store.storeType == Store.StoreType.SAMSUNG_INAPP) {
			samsungBilling = new SamsungBilling();
			samsungBilling.attach(this);
		}

	}

	 @Override
	 public void onDestroy() {

		 if (googleBilling != null) {
			 googleBilling.detach(this);
		 }

		 if (samsungBilling != null) {
			 samsungBilling.detach(this);
		 }
		 super.onDestroy();
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Callback method from {@link FoldersFragment.FolderSelectionListener}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onFolderSelected(String id) {
		if (twoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("folder_id", id);
			DocumentsFragment fragment = new DocumentsFragment();
			fragment.g(arguments);
			// Replace rather than add, so selecting another folder swaps out the previous
			// documents pane.
			e().a().b(R.id.documents_list, fragment)
					.b();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent intent = new Intent(this, DocumentsActivity.class);
			intent.putExtra("folder_id", id);
			// CLEAR_TOP reuses an existing DocumentsActivity in the task instead of stacking
			// another.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {


		// The documents pane can veto back first, then the folders fragment decides.
		if (twoPane) {
			// in 2 panes
			DocumentsFragment df = (DocumentsFragment)e().a(R.id.documents_list);
			if(  (df != null) && !df.allowBack() ) {
				return;
			}

		}
		FoldersFragment ff = (FoldersFragment)e().a(R.id.folders_list);
		if( ff.allowBack() ) {
			super.onBackPressed();
		}

	}

	public void selectFolder(int pos) {
		FoldersFragment ff = (FoldersFragment)e().a(R.id.folders_list);
		if( ff != null ) {
			ff.selectItem( pos );
		}
	}

	@Override
	protected Intent getParentIntent() {
		return new Intent(this, MainActivity.class);
	}
	
	public void refreshFolders() {
		((FoldersFragment) e().a(R.id.folders_list)).reload();		
	}
	
	@Override
	protected String getHelpPage() { return twoPane ? "screen_folders_docs.html" : "screen_folders.html"; }


	@Override
	public void refreshDocuments() {

		// Only two-pane mode has a documents pane to refresh.
		if( twoPane ) {
			DocumentsFragment df = (DocumentsFragment) e().a(R.id.documents_list);
			df.refresh();
		}

	}

	@Override
	public void onPurchaseDone() {

	}

	@Override
	public Object getBilling() {
		if (Store.storeType == Store.StoreType.GOOGLE_INAPP) {
			return googleBilling;
		} else if (Store.storeType == Store.StoreType.SAMSUNG_INAPP) {
			return samsungBilling;
		}
		return null;
	}
}
