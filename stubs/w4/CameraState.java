// Stand-in for w4.CameraState of the obfuscated camera engine that mycamera2 was written against
// (absent here): the state of the camera. Camera2Activity opens its CameraSettingsDialog only
// while a camera is open, and says so.
package w4;

public enum CameraState {
    OPENED
}
