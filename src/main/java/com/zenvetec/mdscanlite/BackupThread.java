/*
 * Background worker for a backup: it installs the error hook on itself, stores the zip path from
 * backupToZip in the shared field, then posts message 0, so the handler reads the path only after
 * it is set.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Handler;

class BackupThread extends Thread {
	private final Handler handler;
    private final Activity activity;
    
    BackupThread(Activity activity_in,  Handler handler_in){
        super();
        activity =  activity_in;
        handler =  handler_in;   	
    }
    
	@Override
    public void run() {
    	this.setUncaughtExceptionHandler(new BackupErrorHandler(this, handler));
        BackupManager.resultPath = BackupManager.backupToZip(activity, handler);
    	handler.sendEmptyMessage(0);
    }
   
}
