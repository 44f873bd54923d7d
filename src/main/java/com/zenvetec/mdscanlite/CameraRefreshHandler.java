/*
 * Runs the activity's onRefreshTimer for every message received, ignoring the message's contents.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;
import android.os.Message;

class CameraRefreshHandler extends Handler {
	final CameraActivity activity;
	
	CameraRefreshHandler(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {     
		activity.onRefreshTimer();
	}		    	    
}
