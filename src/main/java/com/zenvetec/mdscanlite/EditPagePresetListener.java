/*
 * Saves the chosen preset index in Prefs, then reads the stored value back to show its name from
 * the presets array. The cur_presets label therefore shows what Prefs holds, not the raw button
 * index.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;
import android.widget.TextView;

class EditPagePresetListener implements DialogInterface.OnClickListener {
    final EditPage page;

    EditPagePresetListener(EditPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Prefs.setPreset(this.page, whichButton);
        TextView v = (TextView) page.findViewById(R.id.cur_presets);
        v.setText(page.getResources().getTextArray(R.array.presets)[Prefs.getPreset(page)]);
    }
}
