/*
 * Handles the restore worker's messages on the creating thread's looper. Message 1 updates the
 * percentage from the shared counters. Any other value closes the dialog, and 2, sent when
 * unzipping fails, also shows an error toast unless the user cancelled.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

class RestoreHandler extends Handler {

	private final Activity activity;

	RestoreHandler(Activity a){
        super();
    	activity = a;
    }

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			try {
				int progress = (int)((100.0 * BackupManager.filesDone / BackupManager.totalFiles) + 0.5);
				BackupManager.progressDialog.setProgress(progress);
			} catch (Exception dialogException) {}
		}
		else{
			try {BackupManager.progressDialog.dismiss();} catch (Exception dialogException) {}

			if (msg.what == 2){
				if(!BackupManager.cancelled){
					final String msg_str = activity.getString(R.string.error_backup);
					MessageToaster.show(activity, msg_str,0,true);     	      
				}
			}
		}
	}
}
