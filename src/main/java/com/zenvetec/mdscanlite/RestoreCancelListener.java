/*
 * Restore dialog's cancel button: sets the shared flag that RestoreThread checks after unzipping.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class RestoreCancelListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialogInterface, int i) {
		BackupManager.cancelled=true;
	}
}
