/*
 * Runs on the looper of the thread that built it and reacts to the backup worker's messages.
 * Message 0 means the run is finished, so it closes the dialog and either hands the zip to the
 * chosen backup service or shows an error. Message 1 means another file was zipped, so it updates
 * the percentage.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

class BackupHandler extends Handler {

	private final Activity activity;

    BackupHandler(Activity a){
        super();
    	activity = a;
    }

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			try {BackupManager.progressDialog.dismiss();} catch (Exception dialogException) {}
			BackupManager.progressDialog = null;
			// A cancel empties the path, which also skips the error toast below.
			if(BackupManager.cancelled)
				BackupManager.resultPath = "";
			if(BackupManager.resultPath.length()!=0){
				switch(Prefs.getBackupServIndex(activity)){
				case 0:
					DropboxAuth.startAuth(activity, BackupManager.resultPath);
					break;
				case 1:
					ShareHelper share_helper = new ShareHelper(BackupManager.resultPath, "application/zip", activity, activity.getString(R.string.send_backup_title), "MDScanBackup");
					break;
				}
			}
			else{
				if(!BackupManager.cancelled){
					final String msg_str = activity.getString(R.string.error_backup);
					MessageToaster.show(activity, msg_str,0,true);    	      
				}
			}
		}
		if (msg.what == 1) {
			try {
				// Rounds to the nearest percent: 1 of 3 files gives 33.33 + 0.5, cast to 33; with
				// both counters 0 the double division gives NaN, which casts to 0.
				int progress = (int)((100.0 * BackupManager.filesDone / BackupManager.totalFiles) + 0.5);
				BackupManager.progressDialog.setProgress(progress);
			} catch (Exception dialogException) {}
		}
	}

}
