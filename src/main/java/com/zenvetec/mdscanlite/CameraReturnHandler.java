/*
 * Runs after a page finishes processing: dismisses and clears the batch progress dialog, then
 * reopens the camera for the next shot.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;
import android.os.Message;

class CameraReturnHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		try {if (BatchController.progressDialog!=null)  BatchController.progressDialog.dismiss();} catch (Exception dialogException) {}
		BatchController.progressDialog = null;
		BatchController.launchCamera();
	}
}
