/*
 * Serves as the host the camera controller queries for settings and notifies of events, backed by
 * the default shared preferences and the owning activity. Many settings are fixed answers that
 * turn features such as video, HDR, bursts, RAW and location off. The rest read or write cam2_
 * keys for resolution, focus, exposure, flash, sound and vibration. Lifecycle callbacks drive the
 * controller: it is started when the camera opens, cleared after captures and reset on close, and
 * photo completion hands control back to the activity. Captured bytes are written to a path the
 * activity chooses.
 */
package com.calroren.mycamera2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.zenvetec.mdscan.CameraUtils;
import com.zenvetec.mdscan.SettingsPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import v4.CameraParameters;
import v4.SavedImage;

import w4.CameraController;
import w4.CameraEvent;
import w4.CameraHost;

/**
 * Implements every CameraHost method; many are fixed answers, so enabling such a feature means
 * changing its method here rather than a preference.
 */
public class CameraSettingsStore implements CameraHost
{

    /**
     * Public so outside code can set it; isPhotoInProgress reports it, and nothing in this class
     * changes it.
     */
    public boolean photoInProgress = false;
    private  Camera2Activity activity;
    private final CameraController controller;
    /**
     * Returned by getFocusModeValue and changed only through setFocusModeValue; unlike the focus
     * mode preference, it is not persisted.
     */
    private String focusModeValue = "none";


    /**
     * Builds the controller once, passing this object as its host; the field is final, so every
     * callback below acts on that one controller.
     */
    public CameraSettingsStore(Camera2Activity a){
        activity = a;
        controller = new CameraController(activity, this);
    }

    @Override
    public boolean useCamera2() {
        // Camera2 is used only when every permission CameraUtils checks is granted and the stored
        // API preference selects Camera2.
        return(CameraUtils.hasAllPermissions(activity) &&
                SettingsPrefs.getCameraApi(activity) == SettingsPrefs.CameraApi.CAMERA_API2);
    }

    /**
     * Fixed answers: auto white balance, no colour effect, auto scene and auto ISO, none of which
     * read a stored preference.
     */
    @Override
    public String getWhiteBalance() {
        return "auto";
    }

    @Override
    public String getPreviewRotation() {
        return null;
    }

    @Override
    public Uri getStorageUri() {
        return null;
    }
    /**
     * The preview canvas is handed to the controller to draw on.
     */
    @Override
    public void onDrawPreview(Canvas canvas) {
        controller.draw(canvas);
    }

    @Override
    public String getColorEffect() {
        return "none";
    }

    @Override
    public void onZoomChanged(int zoomLevel) {

        // Zoom changes go to the activity, while getZoomPref always starts at 0.
        activity.setZoom(zoomLevel);
    }

    /**
     * A capture reset clears the controller, just as photo completion does.
     */
    @Override
    public void onCaptureReset() {

        controller.clear();
    }

    @Override
    public Uri getImageUri(String filename) {
        return null;
    }

    /**
     * apply writes asynchronously, but an immediate getFocusDistancePref still sees the new value
     * through the in-memory preferences.
     */
    @Override
    public void setFocusDistancePref(float focusDistance, boolean isAutoFocusSuccess) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putFloat("cam2_focus_dist", focusDistance);
        editor.apply();

    }

    @Override
    public void onLevelChanged(int level) {

    }


    @Override
    public float getCalibratedLevelAngle() {
        return 0;
    }

    @Override
    public String getFocusModeValue() {
        return focusModeValue;
    }

    /**
     * The controller starts only once the camera reports it is open.
     */
    @Override
    public void onCameraOpened() {
        controller.start();
    }

    /**
     * Unlike most setters here, this uses commit, which writes to disk synchronously before
     * returning.
     */
    @Override
    public void setResolutionPref(int width, int height) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt("cam2_xres", width);
        editor.putInt("cam2_yres", height);
        editor.commit();

    }

    @Override
    public boolean isLocationEnabled() {
        return false;
    }
    @Override
    public boolean isBurstEnabled() {
        return false;
    }

    @Override
    public void onPreviewRestarted() {
    }

    /**
     * The progress UI is hidden and the controls re-enabled before the controller is cleared and
     * the activity finishes the capture.
     */
    @Override
    public void onPhotoCompleted() {
        activity.hideProgress();
        activity.enableControls();
        controller.clear();
        activity.finishCapture();
    }

    @Override
    public Context getContext() {
        return activity;
    }
    @Override
    public Location getLocation() {
        return null;
    }
    @Override
    public String getTextStamp() {
        return "";
    }
    @Override
    public boolean isOptimiseFocusEnabled(){
        return false;
    }
    /**
     * No output file or URI is created here; photos are written by savePhoto to the activity's
     * path.
     */
    @Override
    public File createOutputFile(String suffix) {
        return null;
    }
    @Override
    public int getFlashLevel() {
        return 0;
    }

    @Override
    public void onTouch(MotionEvent event) {

    }

    @Override
    public String getSceneMode() {
        return "auto";
    }
    /**
     * Size choice is delegated to the activity; the result is whatever selectPictureSize gives for
     * this list.
     */
    @Override
    public int choosePictureSize(List< CameraParameters.CameraSize> focalLengths) {
        return activity.selectPictureSize(focalLengths);
    }
    @Override
    public double getVideoCaptureRate() {
        return 0;
    }
    @Override
    public void onCountdown(long tdiff) {
    }
    @Override
    public void showInfoText(String text) {

    }
    @Override
    public boolean isLockedOrientation() {
        return false;
    }

    /**
     * Focus results only update the controller's display; cancelling a focus clears its focusing
     * flag.
     */
    @Override
    public void onFocusResult(boolean autoFocus) {

        controller.showFocusResult(autoFocus);
    }
    @Override
    public void onVideoSaved(OutputKind kind, Uri imageUri, String filename) {

    }
    @Override
    public CaptureMode getCaptureMode() {
        return null;
    }
    @Override
    public void onCameraEvent(CameraEvent event) {

    }
    @Override
    public OutputKind getOutputKind() {
        return null;
    }
    @Override
    public void onVideoRecordingError(OutputKind kind, Uri imageUri, String filename) {

    }
    /**
     * Returns the display's Surface rotation constant and ignores wantsOrientationLocked.
     */
    @Override
    public int getDisplayRotation(boolean wantsOrientationLocked) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }
    @Override
    public boolean isFrontFlipEnabled() { return false; }

    @Override
    public int getZoomPref() {
        return 0;
    }

    @Override
    public boolean isAudioEnabled() {
        return false;
    }
    /**
     * Returns true only after the bytes are written and the activity is told; a null output path
     * or an IOException returns false.
     */
    @Override
    public boolean savePhoto(byte[] data, Date photoToken, int orientation) {
        FileOutputStream fos = null;
        if( activity.getOutputPath(orientation) == null ){
            return false;
        }
        try {
            // getOutputPath is called a second time here, so it must return the same path for the
            // same orientation as the check above.
            fos = new FileOutputStream(new File(activity.getOutputPath(orientation) ) ) ;
            fos.write(data);
            // The activity is notified before the stream is closed in finally, so the file may
            // still be open when onPhotoSaved runs.
            activity.onPhotoSaved(orientation);
            return true;
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

            }
        }
        return false;
    }

    @Override
    public boolean isGridAllowed() {
        return true;
    }

    @Override
    public String getIsoPref() {
        return "auto";
    }
    @Override
    public float getTargetFocusDistance() {
        return 0;
    }
    @Override
    public void onColorEffectApplied(String colorEffect) {

    }
    @Override
    public void onExposureChanged(int exposurePos) {

    }

    @Override
    public void setCheckedState(boolean isEnable, boolean isChecked) {

    }
    @Override
    public void onRecordingStateChanged(boolean startEnd) {

    }

    @Override
    public void onVideoRecordingPaused() {

    }
    @Override
    public void onPictureFailed() {

    }
    /**
     * Falls back to the id string "1" when the activity reports no camera id.
     */
    @Override
    public String getCameraIdString() {
        if (activity.hasCameraId()){
            return Integer.toString(Camera2Activity.cameraId);
        }
        return "1";
    }
    @Override
    public long getVideoMaxDuration() {
        return 0;
    }

    @Override
    public void onRecordingFailed(){

    }

    @Override
    public int getMaxRawImages() {
        return 0;
    }
    @Override
    public void onVideoRecordingResumed() { }

    @Override
    public boolean isHdrSaveExpo() {
        return false;
    }

    @Override
    public boolean is4kVideo() {
        return false;
    }
    @Override
    public void onPreviewStarted() {

    }

    @Override
    public void onRecordingStart() {  }

    /**
     * Not part of the host interface (no override), so owner code must call it to stop the
     * controller.
     */
    public void stopCameraController () {
        if ( controller != null ){
            controller.stop();
        }
    }
    @Override
    public boolean isTouchCaptureEnabled() {
        return false;
    }
    @Override
    public void onCaptureModeChanged(boolean video) {
    }
    @Override
    public String getVideoFrameRate() {
        return null;
    }
    @Override
    public float getLevelAngle() {
        return 0;
    }
    @Override
    public void onFailedStartPreview() {

    }
    /**
     * turnedOn is ignored; 0.0 is returned until setFocusDistancePref has stored a value.
     */
    @Override
    public float getFocusDistancePref(boolean turnedOn)
    { return PreferenceManager.getDefaultSharedPreferences(activity).getFloat("cam2_focus_dist", 0.0f);}
    @Override
    public void onVideoRecordingStopped() { }
    @Override
    public void onCaptureStarted() {
    }
    @Override
    public void onPictureSizeChanged(int width, int height) {
    }
    @Override
    public boolean isAntiShakeEnabled() {
        return false;
    }
    @Override
    public int getFocusBracketingCount() {
        return 0;
    }

    @Override
    public boolean acceptPreviewSize(int width, int height) {
        return false;
    }

    @Override
    public void onCameraError() {
        // Camera errors are passed straight to the activity to show.
        activity.showCameraError();
    }
    @Override
    public long getExposureTimePref() {
        return 0;
    }
    @Override
    public long getVideoMaxFileSize() {
        return 0;
    }

    @Override
    public void onOutputFileCompleted(OutputKind kind, Uri imageUri, String filename) { }
    @Override
    public long getExposureTime() {
        return 0;
    }
    @Override
    public boolean isPhotoMode() {
        return true;
    }
    @Override
    public String getVideoProfile() {
        return null;
    }
    @Override
    public CameraParameters.ImageStats getImageStats() {return null;}
    /**
     * isAutoFocus is ignored; the mode string is stored under cam2_focus_mode as given, without
     * being checked against supported modes.
     */
    @Override
    public void setFocusModePref(String focusMode, boolean isAutoFocus) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("cam2_focus_mode", focusMode);
        editor.apply();

    }
    @Override
    public boolean isVideoFlashEnabled() {return false;}
    @Override
    public void onFocusCancelled() {

        controller.setFocusing(false);
    }
    @Override
    public int getTimerDelay() {
        // Fixed timer delay of 5000 and a repeat count of 1, independent of any preference.
        return 5000;
    }
    @Override
    public int getExposurePref() {

        // Defaults to 0 until setExposurePref stores a value.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("cam2_exposure", 0 );
    }
    @Override
    public void onCameraClosed() {

        // Closing resets the controller that onCameraOpened started.
        controller.reset();
    }
    @Override
    public float getFocalLength() {
        return 0;
    }
    @Override
    public boolean isLevelAllowed() {
        return false;
    }

    @Override
    public int getRepeatCount() {
        return 1;
    }
    @Override
    public boolean isSoundEnabled() {

        // Shutter sound defaults to on, while vibration (below) defaults to off.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("cam2_sound", true);
    }
    @Override
    public boolean isFaceDetectionEnabled() {
        return false;
    }
    @Override
    public boolean useGhostImage() {
        return false;
    }
    @Override
    public boolean saveRawImage(SavedImage image, Date photoToken) {
        return false;
    }
    @Override
    public String getFocusModePref(boolean isVideo) {

       // isVideo is ignored, so photo and video share one stored mode; an empty string means none
       // has been stored yet.
       return PreferenceManager.getDefaultSharedPreferences(activity).getString("cam2_focus_mode", "" );
    }
    @Override
    public boolean isStampEnabled() {
        return false;
    }
    @Override
    public String getVideoBitrate() {
        return null;
    }
    @Override
    public String getEdgeMode() {
        return "default";
    }
    @Override
    public void onPreviewSizeChanged(int width, int height) {
    }
    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public int getBracketingCount() {
        return 0;
    }
    @Override
    public boolean isPanoramaMode() {
        return false;
    }
    /**
     * Quality comes from SettingsPrefs, not from the cam2_ keys used elsewhere.
     */
    @Override
    public int getImageQuality() {
       return SettingsPrefs.getQuality(activity);
    }

    @Override
    public String getAntiBandingMode() {
        return "default";
    }
    /**
     * Gives null unless both cam2_xres and cam2_yres are non-zero, and orOriginal is ignored;
     * after setResolutionPref(4032, 3024) it returns Pair(4032, 3024) with boxed Integer entries.
     */
    @Override
    public Pair getResolutionPref(SizeType orOriginal) {

        int w =  PreferenceManager.getDefaultSharedPreferences(activity).getInt("cam2_xres", 0 );
        // Width is checked first, so a missing width returns null without reading the height.
        if ( w == 0 ){ return null; }

        int h =  PreferenceManager.getDefaultSharedPreferences(activity).getInt("cam2_yres", 0 );
         if ( h == 0 ){ return null; }

         return new Pair(w, h );
    }

    @Override
    public void onAutoFocusFinished() {

    }
    @Override
    public int getColorTemperature() {
        return 0;
    }

    public boolean isVibrationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("cam2_vibration", false );
    }

    /**
     * Only updates the in-memory value that getFocusModeValue returns; nothing is saved.
     */
    public void setFocusModeValue(String focusModeValue) {
        this.focusModeValue = focusModeValue;
    }

    public void setSoundEnabled(Boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("cam2_sound", isEnabled);
        editor.apply();
    }

    public void setVibrationEnabled(Boolean isEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("cam2_vibration", isEnabled);
        editor.apply();
    }

    /**
     * Preview size and video format are fixed preference value strings, not read from storage.
     */
    @Override
    public String getPreviewSizePref() {
        return "preference_preview_size_wysiwyg";
    }

    @Override
    public String getVideoOutputFormatPref() { return "preference_video_output_format_default"; }

    @Override
    public  boolean saveHdrImages(List images, Date photoToken) {
              return false;
    }

    /**
     * Exposure, like resolution, is committed synchronously rather than applied.
     */
    @Override
    public void setExposurePref(int exposure) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt("cam2_exposure", exposure );
        editor.commit();
    }

    @Override
    public void setFlashPref(String flashMode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("cam2_flash_mode", flashMode );
        editor.apply();
    }

    @Override
    public String getFlashPref() {
        // Defaults to flash_auto when no flash mode has been stored.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("cam2_flash_mode", "flash_auto" );
    }

    /**
     * Captures are JPEG only; isRawOnly and saveRawImage also return false.
     */
    @Override
    public RawPreference getRawPreference() {
        return RawPreference.RAWPREF_JPEG_ONLY;
    }
    @Override
    public PreviewMode getPreviewMode() {
        return null;
    }
    @Override
    public boolean isExpoBracketingEnabled() {
        return false;
    }
    @Override
    public boolean isFocusBracketingEnabled() {
        return false;
    }
    @Override
    public boolean saveBurstImages(List images, Date photoToken) {
        return false;
    }
    @Override
    public boolean isAutoLevelEnabled() {
        return false;
    }
    @Override
    public void onCaptureFinished() { }

    @Override
    public boolean isVideoStabilizationEnabled() {
        return false;
    }

    @Override
    public boolean isHdrEnabled() {
        return false;
    }

    @Override
    public String getAudioSource() {
        return "audio_default";
    }

    @Override
    public void onIsoChanged(String iso) {
    }

    @Override
    public void onPictureStarted() {
    }

    @Override
    public void onAntiBandingChanged(String mode) {
    }

    @Override
    public boolean isRawOnly() {
        return false;
    }

    @Override
    public void onPreviewPaused() {
    }

    @Override
    public boolean isPhotoInProgress() {
        return photoInProgress;
    }

    @Override
    public Uri createOutputUri(String filename) {
        return null;
    }

    @Override
    public void onRecordingTimeUpdate(long time) {
    }

    @Override
    public void onWhiteBalanceChanged(String whiteBalance) {
    }

    @Override
    public void onAutoFocusStarted() {
    }

    @Override
    public void onCameraClosing() {
    }

    @Override
    public void onCameraEventHandled(CameraEvent event) {
    }

}
