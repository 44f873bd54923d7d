/*
 * Shows the batch options dialog: a preset spinner, an autocrop checkbox and a delay checkbox, all
 * initialised from SettingsPrefs. Listeners keep the delay checkbox hidden while autocrop is off
 * and the preset index is 0. On devices with fewer than two processors, the note text switches to
 * a slowness warning when a preset is chosen. The start button writes the three choices back to
 * SettingsPrefs and dismisses the dialog. It then calls BatchController.startBatch and finally the
 * caller's listener. With okOnly the button reads OK, orientation is not locked, and the batch is
 * started as resumed, so the camera is not opened.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

public class BatchOptionsDialog   {

    public BatchOptionsDialog(final Activity activity, final String batchTitle, final boolean okOnly, final boolean hideOptions, final View.OnClickListener startListener) {
        // Locking here is paired with the unlock in onStop under the same okOnly condition, so
        // each lock gets one unlock.
        if (!okOnly)
            AppUtils.lockOrientation(activity);

        // Initial values from settings; the start button re-reads the widgets instead of these
        // copies.
        final boolean autocrop = SettingsPrefs.isBatchAutocrop(activity);
        final int preset = SettingsPrefs.getBatchPreset(activity);
        final boolean spymode = SettingsPrefs.isBatchSpyMode(activity);

        final Dialog dialog = new Dialog(activity) {
            @Override
            public void onStop() {
                if (!okOnly)
                    AppUtils.unlockOrientation(activity);
                super.onStop();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.batchoptions);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.processas_spinner);
        final CheckBox autocrop_box = (CheckBox) dialog.findViewById(R.id.autocrop);
        final CheckBox delay_box = (CheckBox) dialog.findViewById(R.id.batchdelay);
		// With hideOptions the autocrop box is removed from the layout and the delay box only made
		// invisible, so the delay box keeps its space.
		if (hideOptions) {
			autocrop_box.setVisibility(View.GONE);
			delay_box.setVisibility(View.INVISIBLE);
		} else {
            autocrop_box.setChecked(autocrop);
			delay_box.setChecked(spymode);
		}

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity, R.array.presets, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // The stored preset is used directly as the spinner position, so preset values are indexes
        // into R.array.presets.
        spinner.setSelection(preset);

        final TextView note_text = (TextView) dialog.findViewById(R.id.batchnote_text);
        AdapterView.OnItemSelectedListener listener;

        // Sets the warning for the initial preset; the item listener below keeps it in step with
        // later choices.
        if (preset > 0 && AppEnvironment.getProcessorCount() < 2) {
            note_text.setText(R.string.slow_note);
        }

        spinner.setOnItemSelectedListener(listener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView arg0, View arg1, int arg2,
					long arg3) {

		 		// arg2 is the selected position: with autocrop unchecked and position 0 there is
		 		// nothing to delay, so the box is hidden; for example, position 2 shows it.
		 		if (!autocrop_box.isChecked() && arg2 <= 0) {
					delay_box.setVisibility(View.INVISIBLE);
		 		} else {
					// With hideOptions the box stays hidden whatever preset is picked.
					if (!hideOptions)
		 				delay_box.setVisibility(View.VISIBLE);
		 		}
                
                // Only single-processor devices get the note switched between the slow warning and
                // the normal batch note.
                if (AppEnvironment.getProcessorCount() < 2) {
                    if (arg2 > 0) {
                        note_text.setText(R.string.slow_note);
                    } else {
                        note_text.setText(R.string.batchnote_text);
                    }
                }
            }

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}
        		
        });

		// Sets the starting visibility from the stored values with the same rule the listeners
		// apply.
		if (!autocrop && preset == 0)
			delay_box.setVisibility(View.INVISIBLE);

		autocrop_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		 		// Same rule as the spinner listener; this path has no hideOptions check, as the
		 		// autocrop box is gone when options are hidden.
		 		if (!autocrop_box.isChecked() && spinner.getSelectedItemPosition() <= 0) {
					delay_box.setVisibility(View.INVISIBLE);
		 		} else {
			 			delay_box.setVisibility(View.VISIBLE);
		 		}
				
			}
		});

		  // Set up the "ok" button
        final Button ok_button = (Button) dialog.findViewById(R.id.batch_start);
        if (okOnly)
            ok_button.setText(android.R.string.ok);
        ok_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                boolean autocrop = autocrop_box.isChecked();
                SettingsPrefs.setBatchAutocrop(activity, autocrop);

				boolean spymode = delay_box.isChecked();
				SettingsPrefs.setBatchSpyMode(activity, spymode);

                // The spinner position is stored as the preset, matching how it was restored
                // above.
                int preset = spinner.getSelectedItemPosition();
                SettingsPrefs.setBatchPreset(activity, preset);

                dialog.dismiss();

                // okOnly is passed as the resume flag, so in that mode startBatch skips starting
                // the camera.
                BatchController.startBatch(activity, false, batchTitle, okOnly);
				// The caller's listener runs after the batch state has been set up.
				if (startListener != null)
					startListener.onClick(view);
            }
        });

		dialog.show();
	}
}
