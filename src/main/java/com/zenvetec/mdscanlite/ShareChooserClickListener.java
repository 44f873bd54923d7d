/*
 * Closes the chooser dialog, then forwards the tapped row index to onTargetSelected; ShareHelper
 * passes itself as both owner and share.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class ShareChooserClickListener implements DialogInterface.OnClickListener {
	private final ShareHelper share;
	final ShareHelper owner;

	ShareChooserClickListener(ShareHelper owner, ShareHelper share) {
	    this.owner = owner;
	    this.share = share;
	}

    public void onClick(DialogInterface dialog, int which) {
    	dialog.cancel();
    	share.onTargetSelected(dialog, which);
    }
}
