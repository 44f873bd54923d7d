/*
 * Covers throwables that escape an EditPageSaveThread: sets the page's succeeded flag false and
 * sends the empty message, leaving errorMessage as it was.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class EditPageSaveErrorHandler implements
		Thread.UncaughtExceptionHandler {
	final EditPageSaveThread worker;

	private final Handler handler;

	EditPageSaveErrorHandler(EditPageSaveThread worker,
			Handler handler) {
		this.worker = worker;
		this.handler = handler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		this.worker.page.succeeded = false;
		this.handler.sendEmptyMessage(0);
	}
}
