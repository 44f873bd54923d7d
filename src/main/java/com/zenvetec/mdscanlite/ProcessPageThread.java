/*
 * Processes one captured page off the UI thread: PageSaver does the work in its constructor,
 * progressValue is bumped, and the page is unmarked on success. Message 0 is posted in every case,
 * even after an exception, so CameraReturnHandler always closes the dialog and reopens the camera.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Handler;

class ProcessPageThread extends Thread {
	private final Handler handler;
    private final Activity activity;
    private final ScanPage sp;
    private final boolean autoEnhance;
    private final int batchSize;
    
    ProcessPageThread(Activity activity_in,  ScanPage sp_in, boolean autoEnhance_in, int batchSize_in, Handler handler_in){
        super();
        activity =  activity_in;
        handler =  handler_in;   	
        sp =  sp_in;   	
        autoEnhance = autoEnhance_in;
        batchSize = batchSize_in;
    }
    
	@Override
    public void run() {
		try{
			// If this sleep is interrupted, the page is skipped but the message is still posted.
			sleep(100);
			PageSaver pageSaver = new PageSaver(activity, sp, autoEnhance, batchSize);
			BatchController.progressValue++;
			if(pageSaver.success)
				MDScanActivity.getCurrentDoc().unmarkPage(sp);
		}
		catch(Exception e){}
    	handler.sendEmptyMessage(0);
    }
   
}
