/*
 * Indices below 9 apply that preset to the image; index 9 or higher opens the filter list instead.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImagePresetListener implements DialogInterface.OnClickListener {
	final EditImage image;

	EditImagePresetListener(EditImage image) {
		this.image = image;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		if(i < 9) {
			this.image.applyPreset(i);
		} else {
			this.image.showFilters();
		}
	}
}
