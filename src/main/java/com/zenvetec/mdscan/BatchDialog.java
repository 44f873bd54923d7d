/*
 * Builds and shows a dialog that gathers batch-import options for a list of image URIs: auto-crop,
 * processing preset, sort order and reverse flag. Each control starts from the value stored in
 * SettingsPrefs. The screen orientation is locked while the dialog is up and unlocked again in the
 * dialog's onStop. The start button gets a BatchStartListener that holds every control, the URIs
 * and the import callback, so the choices are read only when the user presses start. All the work
 * happens in the constructor, and the object keeps no fields.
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

import java.util.ArrayList;

public class BatchDialog {

    public BatchDialog(final Activity activity, final ImagePickerUtils.ImportCallback listener, final ArrayList uris, final boolean newDoc, final String docTitle) {

        // Paired with the unlock in onStop below, so the lock is released however the dialog is
        // stopped, not only when start is pressed.
        AppUtils.lockOrientation(activity);

        final boolean autocrop = SettingsPrefs.isMlAutoCrop(activity);
        final int preset = SettingsPrefs.getMlPreset(activity);

        // The anonymous Dialog subclass exists only to hook onStop for the orientation unlock.
        final Dialog dialog = new Dialog(activity) {
           @Override
           public void onStop() {
               AppUtils.unlockOrientation(activity);
               super.onStop();
           }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mult_load);

        final Spinner presetSpinner = dialog.findViewById(R.id.processas_spinner);
        final CheckBox autocropBox = dialog.findViewById(R.id.autocrop);
        autocropBox.setChecked(autocrop);

        ArrayAdapter<CharSequence> presetAdapter =  ArrayAdapter.createFromResource(activity,R.array.presets, android.R.layout.simple_spinner_item);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        // The stored preset is used directly as a spinner position, so it must be an index into
        // R.array.presets.
        presetSpinner.setSelection(preset);

        final Spinner sortSpinner = dialog.findViewById(R.id.sort);
        final CheckBox sortReverseBox = dialog.findViewById(R.id.revers);

        sortReverseBox.setChecked(SettingsPrefs.isMultLoadSortReverse(activity));

        @SuppressWarnings("rawtypes")
        ArrayAdapter sortAdapter = new ArrayAdapter(activity,
                android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The order of these three entries fixes the positions BatchTask tests: 0 means no sort, 1
        // means sort by name and 2 means sort by modified date.
        sortAdapter.add(activity.getString(R.string.no));
        sortAdapter.add(activity.getString(R.string.sort_name));
        sortAdapter.add(activity.getString(R.string.sort_date_modif));

        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setSelection(preset);
        // Clamps the stored sort index to the last entry, so a saved value of 5 with three entries
        // becomes min(5, 2) = 2, the date entry.
        sortSpinner.setSelection(Math.min(SettingsPrefs.getMultLoadSort(activity), sortAdapter.getCount() - 1));

        // With one processor and preset 0 neither branch runs, so the view stays visible with
        // whatever text the layout gives it.
        final TextView noteView =  dialog.findViewById(R.id.batchnote_text);
        // The slow-processing note appears only when a preset above 0 is chosen on a device with
        // fewer than two processors. On devices with two or more processors the note view is hidden.
        if (preset > 0 && AppEnvironment.getProcessorCount() < 2) {
            noteView.setText(R.string.slow_note);
        } else if (AppEnvironment.getProcessorCount() >= 2) {
            noteView.setVisibility(View.GONE);
        }

        presetSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent,
                                                      View view, int pos, long id) {
                        // Only single-processor devices update the note, because on other devices
                        // it was hidden above; preset 0 restores the normal batch note and any
                        // higher preset shows the slow note.
                        if (AppEnvironment.getProcessorCount() < 2) {
                            if (pos> 0) {
                                noteView.setText(R.string.slow_note);
                            } else {
                                noteView.setText(R.string.batchnote_text);
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

        autocropBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long lng) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        sortReverseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        Button batchDialogStartBtn = dialog.findViewById(R.id.batch_start);
        // The listener receives the live widgets rather than their current values, so whatever the
        // user changes before pressing start is what gets saved and used.
        batchDialogStartBtn.setOnClickListener(new BatchStartListener(BatchDialog.this, activity,
                autocropBox, presetSpinner, dialog, sortReverseBox, sortSpinner, uris, newDoc, docTitle, listener));

        dialog.show();

    }

}
