/*
 * Handles a throwable that escapes an EditImageWorker by marking the operation failed and sending
 * the same empty message, so the result handler still runs its failure path.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class EditImageWorkerErrorHandler implements Thread.UncaughtExceptionHandler {
    final EditImageWorker worker;
    private final Handler handler;

    EditImageWorkerErrorHandler(EditImageWorker worker, Handler handler) {
        this.worker = worker;
        this.handler = handler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        this.worker.image.operationSucceeded = false;
        this.handler.sendEmptyMessage(0);
    }
}
