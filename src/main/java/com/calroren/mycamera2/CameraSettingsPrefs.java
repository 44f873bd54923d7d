package com.calroren.mycamera2;

import android.util.Pair;

/**
 * The stored camera choices that CameraSettingsDialog starts from: the picture resolution and the
 * focus mode. Camera2Activity keeps them in the default preferences ("cam2_xres", "cam2_yres",
 * "cam2_focus_mode").
 */
public interface CameraSettingsPrefs {
    /** Width and height of the chosen picture size; 0, 0 when none was chosen. */
    Pair<Integer, Integer> getResolutionPref();

    /** The chosen focus mode value ("focus_mode_auto", ...); empty when none was chosen. */
    String getFocusModePref(boolean isVideo);
}
