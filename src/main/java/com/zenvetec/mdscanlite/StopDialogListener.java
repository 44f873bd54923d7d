/*
 * Stop handler that sets pages.cancelRequested, which PageProcessingThread checks before each
 * page, then dismisses the dialog.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class StopDialogListener implements DialogInterface.OnClickListener
{
	StopDialogListener(Pages pages) {

		this.pages = pages;

	}

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
	
        pages.cancelRequested = true;

        dialog.dismiss();
    
    }

	final Pages pages;
}
