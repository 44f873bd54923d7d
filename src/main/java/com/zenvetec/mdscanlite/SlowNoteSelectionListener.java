/*
 * On single-core devices, a choice past the first position shows the slow_note string and the
 * first position clears it. With two or more cores, the text is left alone.
 */
package com.zenvetec.mdscanlite;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class SlowNoteSelectionListener implements AdapterView.OnItemSelectedListener
{
	SlowNoteSelectionListener(Pages pages, TextView TV) {

		this.pages = pages;
		this.TV = TV;

	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
    	if( MDScanActivity.cpuCount < 2 ) {
	    	if( position > 0 ) {
	    		TV.setText(R.string.slow_note);
	    	} else {
	    		TV.setText("");
	    	}
    	}
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

	private final TextView TV;
	final Pages pages;
}
