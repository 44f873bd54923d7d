/*
 * Handles the message sent once configuration is ready. If the view's config key is enabled, it
 * copies the autoplay and rich-media settings from AdManager where the view still holds -1, adopts
 * the refresh time, and requests an ad. Otherwise it reports error -999999 to every non-null
 * listener.
 */
package com.mobclix.android.sdk;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ConfigHandler extends Handler {
	WeakReference<AdView> owner;
	
	void setOwner(AdView v) {
		owner = new WeakReference<AdView>(v);		
	}
	
	@Override
	public void handleMessage(Message msg) {
		AdView v = owner.get();
		if (v == null || v.stopped)
			return;
		if (AdManager.getInstance().isEnabled(v.configKey)) {
			v.configLoaded = true;
			if (v.allowAutoplayState == -1)
				v.setAllowAutoplay(AdManager.getInstance()
						.isAutoplayAllowed(v.configKey));
			if (v.richMediaInteractionState == -1)
				v.setRichMediaRequiresUserInteraction(AdManager.getInstance()
						.richMediaRequiresUserInteraction(v.configKey));
			// The configured refresh time is used only when the view has none and the configured
			// value is at least 15000.
			if (v.refreshTime == 0
					&& AdManager.getInstance().getRefreshTime(v.configKey) >= 15000)
				v.setRefreshTime(AdManager.getInstance().getRefreshTime(
						v.configKey));
			v.getAd();
		} else {
			for (AdListener l : v.listeners) {
				if (l != null)
					l.onAdError(v, -999999);
			}
		}
	}
}
