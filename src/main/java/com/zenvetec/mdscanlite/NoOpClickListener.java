/*
 * Dialog click handler that ignores both the click and the button id.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int id) {
	}
}
