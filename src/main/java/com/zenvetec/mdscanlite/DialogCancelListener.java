/*
 * Dialog button handler whose only action is to cancel the clicked dialog, so any cancel listener
 * on it fires.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener
{
	DialogCancelListener(Pages pages) {

		this.pages = pages;

	}

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        
        // cancel
        
        dialog.cancel();  
        
    }

	final Pages pages;
}
