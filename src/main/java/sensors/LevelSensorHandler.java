package sensors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvetec.mdscanlite.R;

/**
 * Level calibration, started from a camera's settings dialog: constructing it asks the user to
 * lay the device on a level surface, then saves the current readings as level (or resets the
 * calibration). The listening activity hears the outcome through its OrientationListener.
 */
public class LevelSensorHandler implements DialogInterface.OnClickListener {

    private final OrientationSensors sensors;

    public LevelSensorHandler(Activity activity, OrientationSensors sensors) {
        this.sensors = sensors;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.calibrate_level)
                .setMessage(R.string.calibrate_level_message)
                .setPositiveButton(R.string.calibrate_level, this)
                .setNeutralButton(R.string.reset_level, this)
                .setNegativeButton(android.R.string.cancel, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            sensors.saveCalibration();
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            sensors.resetCalibration();
    }
}
