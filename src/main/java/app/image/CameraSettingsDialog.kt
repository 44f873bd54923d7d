/*
 * Shows a camera settings dialog as soon as it is constructed. The init block loads the saved
 * volume-to-take preference and the activity's grid and level state into three toggles, and
 * nothing changes until a button is pressed. OK saves volume-to-take through SettingsPrefs and
 * passes grid and level visibility to the activity. The neutral button does the same and then
 * starts the level sensor. Cancel leaves everything as it was.
 */
package app.image

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ToggleButton
import com.calroren.mycamerax.CameraActivityX
import com.zenvetec.mdscan.SettingsPrefs
import com.zenvetec.mdscanlite.R

class CameraSettingsDialog (activity: CameraActivityX, useLevel: Boolean) {

    /**
     * Only volToTake is saved to preferences; grid and level are set on the activity directly.
     */
    private fun applySettings(callerActivity: CameraActivityX, volToTake: ToggleButton,
               showGrid: ToggleButton, showLevel: ToggleButton, dialog: DialogInterface, btn_id: Int) {

        SettingsPrefs.setVolToTake(callerActivity, volToTake.isChecked)

        callerActivity.setGridEnabled(showGrid.isChecked)

        callerActivity.setBubbleLevelVisible(showLevel.isChecked)

    }

    private fun applySettingsAndCalibrate(callerActivity: CameraActivityX, volToTake: ToggleButton,
            showGrid: ToggleButton, showLevel: ToggleButton, dialog: DialogInterface, btn_id: Int) {
        applySettings(callerActivity, volToTake, showGrid, showLevel, dialog, btn_id)
        // Calibration starts only after the toggle states have been applied.
        callerActivity.startLevelSensor()
    }

    // 'Cancel' button clicked - just ignore everything
    private fun onCancelClicked(dialog: DialogInterface, btn_id: Int) {
    }

    init {
        val builder = AlertDialog.Builder(activity)

        val inflater = activity.layoutInflater
        val dialog_view = inflater.inflate(R.layout.camera_settings_x, null)
        val volToTakBut = dialog_view.findViewById<ToggleButton>(R.id.vol_up_to_take)
        if (SettingsPrefs.isVolToTake(activity))
            volToTakBut.isChecked = true
        else
            volToTakBut.isChecked = false

        val showGridBut = dialog_view.findViewById<ToggleButton>(R.id.show_grid)
        showGridBut.isChecked = activity.isGridEnabled()

        val showLevelBut = dialog_view.findViewById<ToggleButton>(R.id.show_level)
        showLevelBut.isChecked = activity.isBubbleLevelEnabled()

        builder.setView(dialog_view)
            .setPositiveButton(android.R.string.ok)
            { dialog, id ->
                applySettings(activity, volToTakBut, showGridBut, showLevelBut, dialog, id)
            }

        builder.setNeutralButton(R.string.calibrate_level)
        { dialog, id ->
            applySettingsAndCalibrate(activity, volToTakBut, showGridBut, showLevelBut, dialog, id)
        }

        // AlertDialog closes itself after any button click, so Cancel needs no work to discard the
        // toggle changes.
        builder.setNegativeButton(R.string.cancel)
        { dialog, id ->
                onCancelClicked(dialog, id)
            }

        // The dialog is shown from inside the constructor, so callers only need to create the
        // object.
        builder.show()

    }
}
