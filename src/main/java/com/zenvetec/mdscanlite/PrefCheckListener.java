/*
 * Writes a checkbox's new state straight to the external-SD preference through
 * Prefs.setUseExternSd, using the context given at construction.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.widget.CompoundButton;

class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final Context context;
    final EditImage editImage;

    PrefCheckListener(EditImage editImage, Context pContext) {
    	this.editImage = editImage; 
        context = pContext;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	Prefs.setUseExternSd(context, isChecked);
    }
}
