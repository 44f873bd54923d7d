/*
 * Builds and shows an alert dialog for choosing picture resolution and focus mode, and for
 * toggling volume-key capture, grid and level display. The spinners are filled from the camera
 * capabilities and preselected from stored preferences. The focus choice is pushed to the activity
 * as soon as it changes. Resolution and the toggles are applied only by the OK or calibrate
 * buttons, and the calibrate button also starts level calibration.
 */
package com.calroren.mycamera2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zenvetec.mdscan.SettingsPrefs;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import v4.CameraParameters;

import w4.CameraState;

public class CameraSettingsDialog
{

    /**
     * Creating an instance is what shows the dialog: the constructor builds the view, wires every
     * button and calls show itself.
     */
    CameraSettingsDialog(final Camera2Activity activity, final CameraState state, final CameraParameters.CameraCapabilities capabilities, final CameraSettingsPrefs cameraSettingsStore, boolean isVideo){

        final List < CameraParameters.CameraSize > sizes = capabilities.pictureSizes;
        final List < String> modes = capabilities.supportedFocusModes;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater=activity.getLayoutInflater();
        final  View view = inflater.inflate(R.layout.camera_settings, null );

        final Spinner resolution_spinner = (Spinner) view.findViewById( R.id.resolution );

        int i;

        // Labels are built in the same order as sizes, so a spinner position is also an index into
        // sizes, which the button handlers rely on.
        List<String> resolutions = new ArrayList<String>();
        int rr  = -1;
        int size= sizes.size();
        Pair res = cameraSettingsStore.getResolutionPref();
        for (i = 0; i < size; i++) {
            CameraParameters.CameraSize sz = sizes.get(i);
            resolutions.add(  Integer.toString(sz.width) + "x" + Integer.toString(sz.height) );
            // The stored pair's entries are cast to Integer and unboxed for the comparison; rr
            // ends as the last size that matches both width and height.
            if ( sz.width == (Integer)res.first && sz.height == (Integer)res.second )
                rr = i;
        }

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, resolutions);
        resolution_spinner.setAdapter(adapter1);

        // With no stored match, the spinner keeps its default first entry.
        if ( rr != -1 ) {
            resolution_spinner.setSelection( rr );
        }


        final Spinner focus_mode_spinner = (Spinner) view.findViewById( R.id.focus_mode);
        final List<CharSequence> focusModesShown = new ArrayList<>();

        int cf = -1;
        size= modes.size();
        String focuseMode = cameraSettingsStore.getFocusModePref(false);
        // An empty stored value falls back to continuous-picture, and a mode the camera does not
        // list falls back to the camera's first supported mode.
        if ( focuseMode.length() == 0)
            focuseMode = "focus_mode_continuous_picture";
        if (modes.indexOf(focuseMode) < 0)
            focuseMode = modes.get(0);

        final List<String> focus_modes_values = new ArrayList<>(Arrays.asList(
                activity.getResources().getStringArray(R.array.focus_modes_values)));
        final List<String> focus_modes = new ArrayList<>(Arrays.asList(
                activity.getResources().getStringArray(R.array.focus_modes)));

        // Only modes that have a label in the resource arrays are shown, so cf indexes
        // focusModesShown, not modes; for example, supported modes [a, b, c] where b has no label
        // give two rows, and c lands at position 1.
        for (i = 0; i < size; i++) {
            String m = modes.get(i);
            int ii = focus_modes_values.indexOf(m);
            if ( ii >=0 ){
                focusModesShown.add( focus_modes.get(ii) );
                if ( m.equals(focuseMode) )
                    cf = focusModesShown.size() -1;

            }
        }

        ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, focusModesShown);
        focus_mode_spinner.setAdapter(adapter2);

        if ( cf != -1 ) {
            focus_mode_spinner.setSelection( cf );
        }

        focus_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                CharSequence mm2 = focusModesShown.get(pos);
                // Maps the displayed label back to its value through the shared index of the two
                // resource arrays, which must stay the same length and order.
                int i = focus_modes.indexOf(mm2);
                String m = focus_modes_values.get(i);
                // The focus mode is applied immediately, so cancelling the dialog does not undo
                // it.
                activity.setFocusMode(m);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final ToggleButton vol_up_button = (ToggleButton) view.findViewById( R.id.vol_up_to_take );
        if (SettingsPrefs.isVolToTake(activity)) {
            vol_up_button.setChecked(true);
        } else {
            vol_up_button.setChecked(false);
        }

        final ToggleButton photo_grid_button = (ToggleButton) view.findViewById( R.id.show_grid );
        photo_grid_button.setChecked( activity.isGridShown() );

        final ToggleButton photo_lvl_button = (ToggleButton) view.findViewById( R.id.show_level );
        photo_lvl_button.setChecked( activity.isLevelShown() );


        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int rr = resolution_spinner.getSelectedItemPosition();
                activity.setResolution( sizes.get(rr).width, sizes.get(rr).height);
                SettingsPrefs.setVolToTake(activity, vol_up_button.isChecked());

                activity.setGridShown(photo_grid_button.isChecked());
                activity.setLevelShown(photo_lvl_button.isChecked());

            }
        });

        // Applies the same settings as OK before starting level calibration, so the choices made
        // in the dialog are kept.
        builder.setNeutralButton(R.string.calibrate_level, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int rr = resolution_spinner.getSelectedItemPosition();
                activity.setResolution( sizes.get(rr).width, sizes.get(rr).height);
                SettingsPrefs.setVolToTake(activity, vol_up_button.isChecked());

                activity.setGridShown(photo_grid_button.isChecked());
                activity.setLevelShown(photo_lvl_button.isChecked());

                activity.calibrateLevel();

            }
        });

        // Cancel writes nothing back, leaving resolution, the volume-key setting and the display
        // toggles as they were.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

}
