/*
 * Save handler for the batch options dialog. It copies the checkbox and spinner choices into the
 * Pages fields, stores them through Prefs, closes the dialog and then starts processBatch.
 */
package com.zenvetec.mdscanlite;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Save-button click listener for the batch-prefs dialog.
 */
class PrefsSaveListener implements View.OnClickListener
{
	PrefsSaveListener(Pages pages, CheckBox AutoCrop, Spinner preset, Dialog pOperationDialog) {

		this.pages = pages;
		this.AutoCrop = AutoCrop;
		this.preset = preset;
		this.dialog = pOperationDialog;

	}

    @Override
    public void onClick(View v)
    {

        // get preferences
        
        pages.autoCrop = AutoCrop.isChecked();
        Prefs.setBatchAutoCrop(pages, pages.autoCrop);

        pages.batchPreset = preset.getSelectedItemPosition();
        Prefs.setBatchPreset(pages, pages.batchPreset);

        
        // close dialog and do work

        dialog.dismiss();

        // The fields are set first because PageProcessingThread reads pages.autoCrop and
        // pages.batchPreset for each page.
        pages.processBatch();
        
    }

	private final CheckBox AutoCrop;
	private final Spinner preset;
	private final Dialog dialog;
	final Pages pages;
}
