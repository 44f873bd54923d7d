package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;

import com.zenvetec.mdscanlite.R;

/**
 * Lists folders. It runs in two-pane mode when the layout also holds documents_list.
 */
public class FoldersActivity extends FragmentActivityMDScan implements StatusListener {

	private boolean twoPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout setting 1 picks the two-pane layout; two-pane mode is then decided by the views
		// present, not by the setting.
		setContentView(SettingsPrefs.getUiLayout(this) != 1 ? R.layout.cust_activity_folders_list :
				R.layout.cust_activity_scans_twopane);


		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (findViewById(R.id.documents_list) != null) {
			// The documents container is present only in the two-pane
			// layout. If this view is present, then the activity
			// should be in two-pane mode.
			twoPane = true;
		}

		// The folder tree is added here rather than from the layout, so that it finds
		// documents_list (and so two-pane mode) when it builds its view.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.folders_list, new FoldersFragment2()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Callback method from the folder tree indicating that the folder with the given ID was
	 * selected ("" for all).
	 */
	public void onFolderSelected(String id) {
		if (twoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("folder_id", id);
			DocsListFragment fragment = new DocsListFragment();
			fragment.setArguments(arguments);
			// Replace rather than add, so selecting another folder swaps out the previous
			// documents pane.
			getSupportFragmentManager().beginTransaction().replace(R.id.documents_list, fragment)
					.commit();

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

	/**
	 * Callback method from the folder tree indicating that a document was selected: it is opened
	 * in the pages list, as a tap on a row of the documents list opens it.
	 */
	public void onDocumentSelected(String folderId, String docId) {
		ScanDocument.openDocument(this, folderId, docId);
		Intent intent = new Intent(this, PagesListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * StatusListener's own names for the two selections: the folders list reports a chosen folder
	 * through onError.
	 */
	public void onError(String id) {
		onFolderSelected(id);
	}

	public void onComplete(String folderId, String docId) {
		onDocumentSelected(folderId, docId);
	}

	@Override
	public void onBackPressed() {


		// The documents pane can veto back first.
		if (twoPane) {
			// in 2 panes
			DocsListFragment df = (DocsListFragment)getSupportFragmentManager().findFragmentById(R.id.documents_list);
			if(  (df != null) && !df.handleBack() ) {
				return;
			}

		}
		super.onBackPressed();

	}

	/**
	 * pos 0 selects All; any other value is a 1-based index into the folders.
	 */
	public void selectFolderAt(int pos) {
		FoldersFragment2 ff = (FoldersFragment2)getSupportFragmentManager().findFragmentById(R.id.folders_list);
		if( ff != null ) {
			ff.selectFolder( pos );
		}
	}

	public void selectFolderItem(int pos) {
		selectFolderAt(pos);
	}

	@Override
	protected Intent getParentIntent() {
		return new Intent(this, MainActivity.class);
	}
	
	public void refreshFolders() {
		((FoldersFragment2) getSupportFragmentManager().findFragmentById(R.id.folders_list)).refreshFolderLabels();
	}
	
	@Override
	protected String getHelpPage() { return twoPane ? "screen_folders_docs.html" : "screen_folders.html"; }

	@Override
	public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}
}
