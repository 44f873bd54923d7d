package com.calroren.mycamera2;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Pair;
import android.util.Size;
import android.view.View;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.preference.PreferenceManager;

import com.calroren.mycamerax.CameraActivityX;
import com.calroren.mycamerax.FrameFileCamera;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import v4.CameraParameters;
import w4.CameraState;

/**
 * The default in-app camera, which CameraUtils starts for the API1 and API2 camera settings. It is
 * CameraActivityX's capture (same extras BATCH_MODE, OUTPUT_PATH, MAX_RES_X, MAX_RES_Y and the
 * same results) with this camera's settings dialog: picture resolution and focus mode, kept in
 * the default preferences under "cam2_" keys, plus grid, level and level calibration.
 */
public class Camera2Activity extends CameraActivityX implements CameraSettingsPrefs {

    /** Id of the bound camera; -1 until one is bound. */
    public static int cameraId = -1;

    /** Focus mode values of res/array/focus_modes_values and the camera2 AF modes they select. */
    private static final List<String> FOCUS_MODES = Arrays.asList("focus_mode_auto",
            "focus_mode_continuous_picture", "focus_mode_continuous_video", "focus_mode_macro",
            "focus_mode_edof", "focus_mode_infinity", "focus_mode_fixed");
    private static final int[] AF_MODES = { CaptureRequest.CONTROL_AF_MODE_AUTO,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            CaptureRequest.CONTROL_AF_MODE_MACRO, CaptureRequest.CONTROL_AF_MODE_EDOF,
            CaptureRequest.CONTROL_AF_MODE_OFF, CaptureRequest.CONTROL_AF_MODE_OFF };

    @Override
    public Pair<Integer, Integer> getResolutionPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return new Pair<>(prefs.getInt("cam2_xres", 0), prefs.getInt("cam2_yres", 0));
    }

    @Override
    public String getFocusModePref(boolean isVideo) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("cam2_focus_mode", "");
    }

    /** Stores the picture size and binds the capture again with it. */
    public void setResolution(int width, int height) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("cam2_xres", width).putInt("cam2_yres", height).commit();
        bindUseCases();
    }

    public void setFocusMode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("cam2_focus_mode", mode).commit();
        applyFocusMode();
    }

    public boolean isGridShown() {
        return isGridEnabled();
    }

    public void setGridShown(boolean shown) {
        setGridEnabled(shown);
    }

    public boolean isLevelShown() {
        return isBubbleLevelEnabled();
    }

    public void setLevelShown(boolean shown) {
        setBubbleLevelVisible(shown);
    }

    public void calibrateLevel() {
        startLevelSensor();
    }

    /** The stored picture size when the camera offers it, else the sizes within the maximum. */
    @Override
    protected List<Size> filterCaptureSizes(List<Size> supportedSizes) {
        Pair<Integer, Integer> res = getResolutionPref();
        Size chosen = new Size(res.first, res.second);
        if (supportedSizes.contains(chosen))
            return new ArrayList<>(Arrays.asList(chosen));
        return super.filterCaptureSizes(supportedSizes);
    }

    @Override
    protected void onCameraBound() {
        try {
            cameraId = Integer.parseInt(Camera2CameraInfo.from(getCamera().getCameraInfo()).getCameraId());
        } catch (NumberFormatException e) {
            cameraId = -1;
        }
        applyFocusMode();
    }

    private void applyFocusMode() {
        Camera camera = getCamera();
        int i = FOCUS_MODES.indexOf(getFocusModePref(false));
        if (camera == null || i < 0)
            return;
        CaptureRequestOptions.Builder options = new CaptureRequestOptions.Builder()
                .setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, AF_MODES[i]);
        if (FOCUS_MODES.get(i).equals("focus_mode_infinity"))
            options.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        Camera2CameraControl.from(camera.getCameraControl()).setCaptureRequestOptions(options.build());
    }

    /** Picture sizes (within the maximum resolution) and focus modes of the camera in use. */
    private CameraParameters.CameraCapabilities getCapabilities() {
        CameraParameters.CameraCapabilities caps = new CameraParameters.CameraCapabilities();
        if (FrameFileCamera.isSet()) {
            int[] size = FrameFileCamera.pictureSize();
            caps.pictureSizes.add(new CameraParameters.CameraSize(size[0], size[1]));
            caps.supportedFocusModes.add("focus_mode_fixed");
            return caps;
        }
        Camera2CameraInfo info = Camera2CameraInfo.from(getCamera().getCameraInfo());
        StreamConfigurationMap map = info.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        for (Size s : super.filterCaptureSizes(new ArrayList<>(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)))))
            caps.pictureSizes.add(new CameraParameters.CameraSize(s.getWidth(), s.getHeight()));
        Float minFocus = info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        for (int af : info.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
            if (af == CaptureRequest.CONTROL_AF_MODE_OFF)
                // Without AF a lens that can focus is set to infinity; one that can't is fixed.
                caps.supportedFocusModes.add(minFocus != null && minFocus > 0 ? "focus_mode_infinity" : "focus_mode_fixed");
            else
                for (int i = 0; i < AF_MODES.length; i++)
                    if (AF_MODES[i] == af) {
                        caps.supportedFocusModes.add(FOCUS_MODES.get(i));
                        break;
                    }
        }
        return caps;
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.settings) {
            // Nothing to set before a camera is bound.
            if (getCamera() == null && !FrameFileCamera.isSet())
                return;
            new CameraSettingsDialog(this, CameraState.OPENED, getCapabilities(), this, false);
        }
        else
            super.onClick(v);
    }
}
