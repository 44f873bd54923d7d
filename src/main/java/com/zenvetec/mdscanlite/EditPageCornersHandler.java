/*
 * Completes corner detection on the handler's thread. It closes the progress dialog. If the detect
 * thread succeeded, it applies the filled corner array to the page view, redraws and calls
 * updateCorners with RESET; otherwise it shows the no-memory message.
 */
package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

class EditPageCornersHandler extends Handler {
	final EditPage page;

	private final ProgressDialog progressDialog;

	/**
	 * This is the same array instance the detect thread writes into, so its contents are ready
	 * only once the message arrives.
	 */
	private final Point[] corners;

	EditPageCornersHandler(EditPage page,
			ProgressDialog progressDialog, Point[] corners2) {
		this.page = page;
		this.progressDialog = progressDialog;
		this.corners = corners2;
	}

	@Override
	public void handleMessage(Message msg) {
		this.progressDialog.dismiss();
		if (this.page.succeeded) {
			this.page.pageView.setCorners(corners);
			this.page.pageView.invalidate();
			this.page.updateCorners(EditPageCornerAction.RESET);
		} else {
			MessageToaster.show(this.page, this.page
					.getString(R.string.nomemory), 0, true);
		}
	}
}
