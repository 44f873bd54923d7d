/*
 * Each accelerometer event recomputes the raw pitch, roll, screen-plane angle and orientation into
 * the fields, then reports them to the listener less the offsets saved for that orientation.
 * saveCalibration stores those raw fields, so it takes the last reading before it was called;
 * resetCalibration clears the offsets of every orientation. The single instance holds the
 * application context, and a listener receives updates only between startListening and
 * stopListening.
 */
package sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.preference.PreferenceManager;

/**
 * The device's level from its accelerometer (the direction of gravity), one instance per process.
 * Calibration offsets are kept per orientation in the default preferences ("level_pitch_TOP",
 * ...), so a device whose sensor is not quite true reads level where it was calibrated.
 */
public class OrientationSensors implements SensorEventListener {

    private static OrientationSensors instance;

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final SharedPreferences prefs;
    /**
     * Null when nobody listens; isListening and every report go by it.
     */
    private OrientationListener listener;

    private Orientation orientation = Orientation.LANDING;
    /**
     * Raw, uncalibrated values of the last reading; they stay 0, and the orientation LANDING,
     * until the first event.
     */
    private float pitch, roll, balance;

    public static synchronized OrientationSensors getInstance(Context context) {
        if (instance == null)
            instance = new OrientationSensors(context.getApplicationContext());
        return instance;
    }

    private OrientationSensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAvailable() {
        return sensor != null;
    }

    public boolean isListening() {
        return listener != null;
    }

    public void startListening(OrientationListener listener) {
        // The listener is set before registering, so the first event already has someone to report
        // to; a second call replaces the listener.
        this.listener = listener;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    /** Takes the current raw readings as level for the current orientation. */
    public void saveCalibration() {
        // Keys carry the enum name, e.g. level_pitch_BOTTOM; commit writes synchronously and
        // returns whether it succeeded.
        boolean saved = prefs.edit()
                .putFloat("level_pitch_" + orientation, pitch)
                .putFloat("level_roll_" + orientation, roll)
                .putFloat("level_balance_" + orientation, balance)
                .commit();
        if (listener != null)
            listener.onStorageResult(saved);
    }

    public void resetCalibration() {
        SharedPreferences.Editor editor = prefs.edit();
        // Every orientation's offsets are removed, not just the current one.
        for (Orientation o : Orientation.values())
            editor.remove("level_pitch_" + o).remove("level_roll_" + o).remove("level_balance_" + o);
        boolean reset = editor.commit();
        if (listener != null)
            listener.onDocumentResult(reset);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z);
        // A zero vector has no direction and would divide by zero below.
        if (g == 0)
            return;

        // Clamping keeps rounding from pushing the ratio past 1, where asin gives NaN. Upright in
        // portrait, (0, 9.81, 0) gives pitch 90, roll 0, angle 0, and so BOTTOM with balance 0.
        pitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, y / g))));
        roll = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, x / g))));
        // Screen-plane angle of gravity: 0 standing on the bottom edge (portrait), 90 on the left.
        float angle = (float) Math.toDegrees(Math.atan2(x, y));

        // Flat while gravity is within 45 degrees of the screen's normal.
        if (Math.abs(z) > g * Math.cos(Math.PI / 4))
            orientation = Orientation.LANDING;
        else if (angle >= -45 && angle < 45)
            orientation = Orientation.BOTTOM;
        else if (angle >= 45 && angle < 135)
            orientation = Orientation.LEFT;
        else if (angle >= -135 && angle < -45)
            orientation = Orientation.RIGHT;
        else
            orientation = Orientation.TOP;

        // The balance is brought into -180..180: standing on the top edge with angle -170, -170 -
        // 180 = -350 becomes 10.
        balance = angle - orientation.reference;
        if (balance > 180)
            balance -= 360;
        else if (balance < -180)
            balance += 360;

        // An orientation never calibrated has offset 0 and reports raw values.
        if (listener != null)
            listener.onOrientationUpdate(orientation,
                    pitch - prefs.getFloat("level_pitch_" + orientation, 0),
                    roll - prefs.getFloat("level_roll_" + orientation, 0),
                    balance - prefs.getFloat("level_balance_" + orientation, 0));
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
