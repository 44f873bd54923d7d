/*
 * Uncaught-exception hook for the restore thread: posts message 0, so RestoreHandler closes the
 * dialog without the error toast.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class RestoreErrorHandler implements Thread.UncaughtExceptionHandler {
	private final Handler handler;
	final RestoreThread thread;
	
	RestoreErrorHandler(RestoreThread thread_in, Handler handler_in){
			thread = thread_in;
			handler = handler_in;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		handler.sendEmptyMessage(0);
    }
}
