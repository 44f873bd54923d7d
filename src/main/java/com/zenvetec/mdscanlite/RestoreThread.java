/*
 * Restores a backup off the UI thread: extracts the stream into the MDScan folder of the external
 * cache, then passes each project file under Projects to restoreIfChanged, which finds its _dt
 * sidecar beside it. A failed extraction posts 2; completion or cancel posts 0.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Handler;

import java.io.File;
import java.io.InputStream;

class RestoreThread extends Thread {
	private final Handler handler;
    private final Activity activity;
    private final InputStream stream;
    
    RestoreThread(Activity activity_in,  InputStream stream_in, Handler handler_in){
        super();
        activity =  activity_in;
        handler =  handler_in;
        stream = stream_in;
    }
    
	@Override
    public void run() {
    	this.setUncaughtExceptionHandler(new RestoreErrorHandler(this, handler));

        String dir = activity.getExternalCacheDir().getPath();
        File temp_dir = new File(dir, "MDScan");
        try{
        	temp_dir.mkdirs();
        	BackupManager.unzip(stream, temp_dir);
        }
        catch(Exception e){
        	handler.sendEmptyMessage(2);
        	return;
        }
        // Cancellation is checked only after extraction, so a cancel stops the import step but not
        // the unzip.
        if(!BackupManager.cancelled){
        	File temp_dir2 = new File(temp_dir, "Projects");
        	// If the archive held no Projects folder, list returns null and the resulting
        	// exception reaches RestoreErrorHandler, which still closes the dialog.
        	final String[] files = temp_dir2.list( new MdsFileFilter2(this));
        	final int size = files.length;
        	for (int i=0; i<size; i++) {
        		BackupManager.restoreIfChanged(temp_dir2.getPath() + "/" + files[i]);
        	}
        	handler.sendEmptyMessage(0);
        }
        else{
        	handler.sendEmptyMessage(0);
        }
    }
   
}
