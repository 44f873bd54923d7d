package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts DocumentsFragment for one folder and owns the billing helper for the configured store.
 */
public class DocumentsActivity extends ThemedActivity implements BillingHelper.BillingListener, BillingHost  {


	GoogleBilling googleBilling = null;
	SamsungBilling samsungBilling = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cust_activity_scans_list);
		
		// Show the Up button in the action bar.
		f().a(true);
		
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Passes folder_id through from the launching intent; FoldersActivity sends it under
			// the same key.
			arguments.putString("folder_id", getIntent().getStringExtra("folder_id"));
			DocumentsFragment fragment = new DocumentsFragment();
			fragment.g(arguments);
			e().a().a(R.id.documents_list, fragment).b();
		}

		// At most one billing object is created, matching Store.storeType, and getBilling returns
		// that same one.
		if (Store.storeType == Store.StoreType.GOOGLE_INAPP) {
			googleBilling = new GoogleBilling();
			googleBilling.attach(this);
		}

		if (Store.storeType == Store.StoreType.SAMSUNG_INAPP) {
			samsungBilling = new SamsungBilling();
			samsungBilling.attach(this);
		}
	}

	 @Override
	 public void onDestroy() {

		 // Billing is detached before super.onDestroy.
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


	@Override
	public void onBackPressed() {
		DocumentsFragment df = (DocumentsFragment)e().a(R.id.documents_list);
		// Leaves only when the fragment is absent or allows it.
		if( df == null || df.allowBack()) {
			super.onBackPressed();
		}
	}


	@Override
	protected Intent getParentIntent() {
		
		// The parent screen depends on whether folders are in use.
		Intent intent = new Intent(this, 
				Preferences.useFolders(this) ? FoldersActivity.class : MainActivity.class) ;
		
	     return intent;	
	}	


	@Override
	protected String getHelpPage() { return "screen_scans.html"; }


	@Override
	public void refreshDocuments() {

		DocumentsFragment df = (DocumentsFragment)e().a(R.id.documents_list);
		if( df != null ) {
			df.refresh();
		}

	}

	@Override
	public void onPurchaseDone() {

	}

	@Override
	public Object getBilling()  {
		if (Store.storeType == Store.StoreType.GOOGLE_INAPP) {
			return googleBilling;
		} else if (Store.storeType == Store.StoreType.SAMSUNG_INAPP) {
			return samsungBilling;
		}
		return null;
	}

}
