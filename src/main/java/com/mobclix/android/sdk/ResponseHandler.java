/*
 * Handles result messages typed success or failure. A paused view reports -777777 to its
 * listeners. A failure passes its errorCode to every non-null listener and zeroes
 * lastAdRequestTime, so ForegroundCheckTask's five-second gap won't hold back the next request. On
 * success, the current ad becomes previousAd, and the response JSON is traced and parsed. Its
 * current entry is then built into an AdResponse and loaded, and a failed load goes to
 * handleAdFailure.
 */
package com.mobclix.android.sdk;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ResponseHandler extends Handler {
	WeakReference<AdView> owner;
	
	void notifyListeners(int errorCode) {
		AdView v = owner.get();
		if (v != null) {
			for(AdListener l : v.listeners) {
				if (l != null)
					l.onAdError(v, errorCode);
			}
			v.lastAdRequestTime = 0;
		}
	}
	
	void setOwner(AdView v) {
		owner = new WeakReference<AdView>(v);
	}
	
	@Override
	public void handleMessage(Message msg) {
		AdView v = owner.get();
		if (v == null)
			return;
		if (v.paused) {
			notifyListeners(-777777);
			return;
		}
		String type = msg.getData().getString("type");
		if (type.equals("success")) {
			String key = v.tracer.startTrace(v.traceKey, Settings.adRequestTrace);
			key = v.tracer.startStep(key, "handle_response");
			if (v.currentAd != null)
				v.previousAd = v.currentAd;
			try {
				key = v.tracer.startStep(key, "a_decode_json");
				v.rawResponse = msg.getData().getString("response");
				v.tracer.addData(v.rawResponse, "raw_json", v.traceKey);
				v.responseJson = new JsonReader(v.rawResponse, 0);
				// An empty response ends without a failure callback and leaves currentAd
				// unchanged.
				if (v.responseJson.getCount() >= 1) { // The response holds at least one ad.
					v.tracer.addData(v.responseJson.getCurrent(), "decoded_json", v.traceKey);
					v.currentAd = new AdResponse(v, v.responseJson.getCurrent(), false);
					if (v.currentAd.load()) { // Did the ad load?
					} else {
						v.handleAdFailure("");
					}
				}
				key = v.tracer.endStep(key);
			} catch (Exception ex) { // Decoding or loading the ad failed.
				// The two endStep calls close both the decode and the handle_response steps, and
				// the trace is finished before the failure is handled.
				key = v.tracer.endStep(key);
				key = v.tracer.endStep(key);
				v.tracer.finishTrace(v.traceKey);
				v.handleAdFailure("");
			}
		} else if (type.equals("failure")) {
			notifyListeners(msg.getData().getInt("errorCode"));
		}
	}
}
