/*
 * Polls for up to ten seconds for config status 1, then enables WebView cookie acceptance even on
 * timeout, and sends message 0 to the live view's ConfigHandler.
 */
package com.mobclix.android.sdk;

import android.webkit.CookieManager;

import java.lang.ref.WeakReference;

class CookieEnabler implements Runnable {
	WeakReference<AdView> owner;
	
	void setOwner(AdView v) {
		owner = new WeakReference<AdView>(v);
	}
	
	public void run() {
		Long t = System.currentTimeMillis();
		try {
			// Wait up to 10 seconds for the config status to become 1.
			while (AdManager.getInstance().getConfigStatus() != 1
					&& System.currentTimeMillis() - t < 10000)
				;
		} catch (Exception e) {
			// If the status check throws, the run ends without enabling cookies or notifying the
			// view.
			return;
		}
		CookieManager.getInstance().setAcceptCookie(true);
		if (owner.get() != null)
			owner.get().configHandler.sendEmptyMessage(0);
	}
}
