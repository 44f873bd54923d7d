/*
 * Finishes the owning browser activity when the dialog this listener is attached to is cancelled.
 */
package com.mobclix.android.sdk;

import android.content.DialogInterface;

class BrowserCancelListener implements DialogInterface.OnCancelListener {
	final MobclixBrowserActivity activity;
	BrowserCancelListener(MobclixBrowserActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
