/*
 * Finishes a view rotation on the handler's thread. It closes the progress dialog, passes the
 * view's current bitmap to EditImageView.access$300 and applies baseMatrix, which the rotate
 * thread recomputes only on success.
 */
package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class EditImageViewHandler extends Handler {
	final EditImageView view;
	private final ProgressDialog progressDialog;

	EditImageViewHandler(EditImageView view,
			ProgressDialog progressDialog) {
		this.view = view;
		this.progressDialog = progressDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		this.progressDialog.dismiss();
		EditImageView.access$300(this.view, view.bitmap);
		view.setImageMatrix(this.view.baseMatrix);
	}
}
