/*
 * Backup dialog's cancel button: sets the shared flag the zipping loops poll.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class BackupCancelListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialogInterface, int i) {
		BackupManager.cancelled=true;
	}
}
