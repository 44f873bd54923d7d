/*
 * Confirms leaving the image editor: reverts the shared document's changes, reopens the pages
 * screen and finishes this EditImage.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	final EditImage image;

	ExitConfirmListener(EditImage image) {
		this.image = image;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		MDScanActivity.getDocument().revertChanges();
		MDScanActivity.openPages();
		image.finish();
	}
}
