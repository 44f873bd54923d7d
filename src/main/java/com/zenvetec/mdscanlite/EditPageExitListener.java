/*
 * Confirms leaving the page editor: reverts the shared document's changes, opens the pages screen
 * and finishes this EditPage, in that order.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditPageExitListener implements DialogInterface.OnClickListener {
	final EditPage page;

	EditPageExitListener(EditPage page) {
		this.page = page;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		MDScanActivity.getDocument().revertChanges();
		MDScanActivity.openPages();
		page.finish();
	}
}
