package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.os.Handler;

/**
 * Worker thread that performs the batch processing (auto-crop + preset
 * filter) on each selected page. Posts an empty handler message when done
 * so the progress dialog can be dismissed.
 */
class PageProcessingThread extends Thread
{
	PageProcessingThread(Pages pages, int pageCount, ProgressDialog progressDialog, Handler dismissHandler) {

		this.pages = pages;
		this.pageCount = pageCount;
		this.progressDialog = progressDialog;
		this.dismissHandler = dismissHandler;

	}

    /**
     * Index i must refer to the same page in selectedPages and in getPage. A failed page is
     * skipped silently but still counts toward progress.
     */
    @Override
	public void run() {
    	
    	int n = pageCount;
        
		int processedCount = 0;

	    for (int i=0; i<n; i++){

	    	if (pages.cancelRequested){
	    		break;
	    	}
	    	
	    	if (Pages.selectedPages.get(i)){

				try {

	                // Pauses 100 ms before each selected page.
	                sleep(100);

	                // process each page here
	            	
	        		new PageSaver( pages, MDScanActivity.getPage(i), pages.autoCrop, pages.batchPreset);
	            	                	
	            } catch( Exception e ){
	            }

	            processedCount++;

                progressDialog.setProgress(processedCount);
		    	
		    }
	    }

	    // Sent even after a stop request, so the dialog is always dismissed.
	    dismissHandler.sendEmptyMessage(0);

	}

	private final int pageCount;
	private final ProgressDialog progressDialog;
	private final Handler dismissHandler;
	final Pages pages;
}
