package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

/**
 * Handler that dismisses the progress dialog, restores the
 * orientation, and reloads the page list once the worker thread finishes.
 */
class DismissProgressHandler extends Handler
{
	DismissProgressHandler(Pages pages, ProgressDialog progressDialog) {

		this.pages = pages;
		this.progressDialog = progressDialog;

	}

	/**
	 * Runs once the worker finishes or is stopped. It unlocks screen orientation and reloads the
	 * list so the processed pages show up.
	 */
	@Override
	public void handleMessage(Message m) {
        progressDialog.dismiss();
        pages.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        pages.loadPages();
	}

	private final ProgressDialog progressDialog;
	final Pages pages;
}
