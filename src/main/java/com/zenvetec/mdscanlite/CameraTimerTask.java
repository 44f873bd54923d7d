/*
 * Each timer run posts an empty message with what 0 to the handler, moving the tick off the timer
 * thread.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

import java.util.TimerTask;

class CameraTimerTask extends TimerTask {
	final CameraActivity activity;
	
	private final Handler handler;
	
	CameraTimerTask(CameraActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;		
	}

	@Override
	public void run() {
		handler.sendEmptyMessage(0);
	}
}
