/*
 * Calls the activity's onUpdateTimer for every message received, whatever the message holds.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;
import android.os.Message;

class CameraUpdateHandler extends Handler {
	final CameraActivity activity;
	
	CameraUpdateHandler(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {     
		activity.onUpdateTimer();
	}		    	    
}
