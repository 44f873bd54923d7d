/*
 * Save callback that finishes the batch on success and clears BatchController's batch processor on
 * cancel.
 */
package com.zenvetec.mdscanlite;

class ScanCallbackAdapter implements SaveCallback {
	@Override
	public void onSuccess() {
		BatchController.finishBatch();			
	}

	@Override
	public void onCancelled() {
		BatchController.clearBatchProcessor();
	}
}
