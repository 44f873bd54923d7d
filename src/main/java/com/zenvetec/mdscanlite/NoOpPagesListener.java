/*
 * Another dialog button handler with an empty onClick, leaving the click to default dialog
 * handling.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class NoOpPagesListener implements DialogInterface.OnClickListener
{
	NoOpPagesListener(Pages pages) {

		this.pages = pages;

	}

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
    }

    final Pages pages;
}
