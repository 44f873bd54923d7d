/*
 * Finishes page saving on the handler's thread and dismisses the progress dialog. On success it
 * calls onPageProcessed. Otherwise it recycles the working bitmap, runs collection, shows the
 * current page's bitmap again and displays the errorMessage the save thread left on the page.
 */
package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class EditPageResultHandler extends Handler {
	final EditPage page;
	private final ProgressDialog progressDialog;
	private final Bitmap bitmap;

	EditPageResultHandler(EditPage page,
			ProgressDialog progressDialog, Bitmap bitmap2) {
		this.page = page;
		this.progressDialog = progressDialog;
		this.bitmap = bitmap2;
	}

	@Override
	public void handleMessage(Message msg) {
		this.progressDialog.dismiss();
		if (this.page.succeeded) {
			this.page.onPageProcessed();
		} else {
			// The recycled check keeps a bitmap that was already freed from being recycled a
			// second time.
			if ((this.bitmap != null) && (!this.bitmap.isRecycled())) {
				this.bitmap.recycle();
			}
			System.gc();
			System.runFinalization();
			System.gc();
			Bitmap b = this.page.currentPage.getBitmap();
			this.page.pageView.setImageBitmap(b);
			MessageToaster.show(this.page, this.page.errorMessage,
					1, true);
		}
	}
}
