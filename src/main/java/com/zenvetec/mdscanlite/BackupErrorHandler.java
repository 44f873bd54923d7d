/*
 * Uncaught-exception hook for the backup thread: empties the shared result path and posts message
 * 2 to the backup handler.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class BackupErrorHandler implements Thread.UncaughtExceptionHandler {
	private final Handler handler;
	final BackupThread thread;
	
	BackupErrorHandler(BackupThread thread_in, Handler handler_in){
			thread = thread_in;
			handler = handler_in;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		BackupManager.resultPath = "";
		handler.sendEmptyMessage(2);
    }
}
