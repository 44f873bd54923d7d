/*
 * Shows a dialog that collects re-edit settings and applies them to the documents the caller
 * selected. The constructor does all the work: it locks screen orientation, builds the dialog with
 * preset, crop and aspect spinners preselected from saved settings, and wires the batch_start
 * button to save crop and preset, turn the aspect choice into a processing mode and call
 * ScanDocument.applyToSelected. Orientation is unlocked in the dialog's onStop, so it is released
 * however the dialog closes.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public class ReeditOptionsDialog {
    public ReeditOptionsDialog(final Activity activity, final ArrayList selectedItems) {
        AppUtils.lockOrientation(activity);
        final Spinner processSpinner;
        // Saved values are spinner positions that index straight into the reeditcrops and presets
        // arrays, so reordering those resources changes what a stored value means.
        final int cropValue = SettingsPrefs.getReeditCropVal(activity);
        final int presetValue = SettingsPrefs.getReeditPreset(activity);

        final Dialog dialog = new Dialog(activity) {
            @Override
            public void onStop() {
                // Unlocking here rather than in the button handler also covers the dialog being
                // closed by back or a tap outside.
                AppUtils.unlockOrientation(activity);
                super.onStop();
            }
        };
        dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reeditoptions);

        TextView caption = (TextView) dialog.findViewById(R.id.caption);
        caption.setText(R.string.reedit);

        processSpinner = (Spinner) dialog.findViewById(R.id.processas_spinner);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                activity, R.array.presets, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        processSpinner.setAdapter(spinnerAdapter);
        processSpinner.setSelection(presetValue);

        final Spinner aspectSpinner;
        final Spinner cropSpinner;
        aspectSpinner = (Spinner) dialog.findViewById(R.id.aspect_spinner);

        cropSpinner = (Spinner) dialog.findViewById(R.id.crop_spinner);

        ArrayAdapter<CharSequence> cropSpinnerAdapter = ArrayAdapter.createFromResource(
                activity, R.array.reeditcrops, android.R.layout.simple_spinner_item);
        cropSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cropSpinner.setAdapter(cropSpinnerAdapter);
        cropSpinner.setSelection(cropValue);

        // the aspect choice is only shown for the third crop mode
        cropSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 must match the cropValue check further down, which sets the same
                // views' starting visibility.
                if (position == 2) {
                    aspectSpinner.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.aspect).setVisibility(View.VISIBLE);
                } else {
                    aspectSpinner.setVisibility(View.GONE);
                    dialog.findViewById(R.id.aspect).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> aspectSpinnerAdapter = ArrayAdapter.createFromResource(
                activity, R.array.reeditaspects, android.R.layout.simple_spinner_item);
        aspectSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aspectSpinner.setAdapter(aspectSpinnerAdapter);
        // The aspect choice is not saved, so each opening starts at the first entry, which maps to
        // INDIVIDUAL mode.
        aspectSpinner.setSelection(0);

        aspectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Hides the aspect views up front when the saved crop is not 2; the crop listener handles
        // later changes.
        if (cropValue != 2) {
            aspectSpinner.setVisibility(View.GONE);
            dialog.findViewById(R.id.aspect).setVisibility(View.GONE);
        }

        // The handler on the batch_start button saves the choices and starts the re-edit.
        Button cancelButton = (Button) dialog.findViewById(R.id.batch_start);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get crop
                int crop = cropSpinner.getSelectedItemPosition();
                // Crop and preset are saved before the work starts so the next opening preselects
                // them.
                SettingsPrefs.setReeditCropVal(activity, crop);
                // get preset
                int process = processSpinner.getSelectedItemPosition();
                SettingsPrefs.setReeditPreset(activity, process);

                dialog.dismiss();

                // get mode
                ScanProcessor.ProcessMode mode = ScanProcessor.ProcessMode.INDIVIDUAL;
                // Aspect positions 0, 1 and 2 map to INDIVIDUAL, FROM_PAPER and BEST; the position
                // is read even while the spinner is hidden, so an aspect picked before switching
                // crop mode still sets the mode.
                int aspectSelected = aspectSpinner.getSelectedItemPosition();
                if( aspectSelected == 1) mode = ScanProcessor.ProcessMode.FROM_PAPER;
                if( aspectSelected == 2) mode = ScanProcessor.ProcessMode.BEST;

                // re-edit selected items
                ScanDocument.getInstance().applyToSelected(activity, process, crop, selectedItems, mode);
            }
        });

        dialog.show();
    }
}
