/*
 * On confirmation, starts a batch: it stores in BatchController.batchProcessor a new
 * SaveProgressController for the given list, built from BatchController's activity, autoEnhance
 * and batchSize, with a ScanCallbackAdapter.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

import java.util.ArrayList;

class ListConfirmListener implements DialogInterface.OnClickListener {
	private final ArrayList list;
	
	ListConfirmListener(ArrayList list) {
		this.list = list;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		BatchController.batchProcessor = new SaveProgressController(BatchController.activity, list, BatchController.autoEnhance, BatchController.batchSize, new ScanCallbackAdapter());
	}		
}
