package sensors;

/**
 * Receives the level readings of OrientationSensors and the outcome of saving or resetting the
 * level calibration.
 */
public interface OrientationListener {
    /**
     * pitch and roll are the tilts (degrees) of the device's y and x axes out of the horizontal
     * plane; balance is the screen-plane tilt from level on the current edge. All are calibrated.
     */
    void onOrientationUpdate(Orientation orientation, float pitch, float roll, float balance);

    /** The calibration was saved (true) or could not be (false). */
    void onStorageResult(Boolean saved);

    /** The calibration was reset (true) or could not be (false). */
    void onDocumentResult(Boolean reset);
}
