/*
 * Catches throwables that escape an EditImageFilterThread, marks the editor's operation as failed
 * and posts the same empty message the thread sends, so the result handler still runs and closes
 * its progress dialog.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class EditImageFilterErrorHandler implements
		Thread.UncaughtExceptionHandler {
	final EditImageFilterThread worker;

	private final Handler handler;

	EditImageFilterErrorHandler(EditImageFilterThread worker,
			Handler handler) {
		this.worker = worker;
		this.handler = handler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		this.worker.image.operationSucceeded = false;
		this.handler.sendEmptyMessage(0);
	}
}
