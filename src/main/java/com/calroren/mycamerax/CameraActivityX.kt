/*
 * Runs a CameraX still-capture screen: it binds a preview and an ImageCapture use case to the
 * activity lifecycle and offers controls for flash, exposure, pinch zoom, tap focus, grid, bubble
 * level, sound, vibration and orientation lock. Every trigger, whether the shoot button, the
 * camera key or a volume key, goes through startBurst, then takePhoto, then the
 * OnImageSavedCallback. When the anti_blur preference is off, one frame is written straight to
 * outputPath. When it is on, burstCount frames go to cache temp files, one after another from the
 * callback, and PostSaveAction then lets BestPhotoSelector write the chosen frame to outputPath.
 * After that the result is added to the batch or the activity finishes with RESULT_OK; when
 * FrameFileCamera.isSet(), binding is skipped and frames come from FrameFileCamera.
 */
package com.calroren.mycamerax

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionFilter
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.calroren.mycamerax.bubblelevel.LevelView
import com.zenvetec.mdscan.AppUtils
import com.zenvetec.mdscan.BackgroundTask2
import com.zenvetec.mdscan.BatchController
import com.zenvetec.mdscan.BatchOptionsDialog
import com.zenvetec.mdscan.CameraUtils
import com.zenvetec.mdscan.SettingsPrefs
import com.zenvetec.mdscanlite.R
import app.image.BestPhotoSelector
import app.image.CameraSettingsDialog
import app.image.GridOverlayDrawable
import sensors.LevelSensorHandler
import sensors.Orientation
import sensors.OrientationListener
import sensors.OrientationSensors
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Declared open so that subclasses can override filterCaptureSizes and onCameraBound. Every button
 * goes to the single onClick, and the level view gets its data through onOrientationUpdate.
 */
@SuppressLint("MissingPermission")
open class CameraActivityX : AppCompatActivity(), View.OnClickListener, OrientationListener {
    /**
     * Single-threaded executor for capture results and FrameFileCamera writes, so the shots of a
     * burst and their callbacks run one at a time; it is shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Stays null until bindToLifecycle succeeds in bindUseCases; refreshFlashButton does nothing
     * while it is null.
     */
    protected var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Taken from the intent. It is the target of a single shot and of the best-photo selection,
     * and it is also passed to BatchController.addBatchItem.
     */
    private var outputPath: String? = null
    private var batchMode: Boolean = false
    /**
     * Holds the ActivityInfo orientation constant last requested; toggleOrientationLock reads it
     * to choose the opposite orientation.
     */
    private var requestedOrientation = 0
    /**
     * maxResX*maxResY is the pixel-count ceiling used by filterCaptureSizes; the defaults give
     * 16,000,000 pixels.
     */
    private var maxResX: Int = 4000
    private var maxResY: Int = 4000
    private var soundEnabled: Boolean = true
    private var vibrationEnabled: Boolean = false

    /**
     * Number of frames in an anti-blur burst, and also the number of temp paths built in onCreate.
     */
    private val burstCount: Int = 3
    /**
     * Counts down from burstCount during a burst; getOutputFile turns it into a temp file index.
     */
    private var remainingShots: Int = 3
    @Volatile
    private var burstRunning: Boolean = false
    private var shutterSound: MediaActionSound? = null
    /**
     * Filled in onCreate with burstCount paths under the cache "docs" folder, which PostSaveAction
     * later passes to BestPhotoSelector.
     */
    private lateinit var tempFilePaths: ArrayList<String>

    private var antiBlur: Boolean = false
    private var bubbleLevelVisible: Boolean = false
    /**
     * Persisted as an Int under "camx_flash" (AUTO 0, ON 1, OFF 2, TORCH 3). bindUseCases reads it
     * when it builds ImageCapture.
     */
    private var flashMode: FlashMode = FlashMode.AUTO

    /**
     * Set by bindCamera to the back lens when one exists, otherwise to the front lens.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    /**
     * Intent extra keys that onCreate reads to configure the screen.
     */
    companion object {
        @JvmField
        var maxResXKey: String = "MAX_RES_X"
        @JvmField
        var maxResYKey: String = "MAX_RES_Y"
        @JvmField
        var batchModeKey: String = "BATCH_MODE"
        @JvmField
        var outputPathKey: String = "OUTPUT_PATH"

        /**
         * Only the camera permission is needed; it is requested with request code 10, which
         * onRequestPermissionsResult matches.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    /**
     * Turning batch mode off takes effect at once. Turning it on happens only inside the
     * BatchOptionsDialog callback, so batchMode stays false unless that callback runs. Both paths
     * update the field, the done button, CameraUtils and the icon in that order.
     */
    @SuppressLint("SetTextI18n")
    fun setBatchMode(z: Boolean) {
        if (!z) {
            batchMode = false
            refreshDoneButton()
            CameraUtils.setBatchMode(false)
            updateBatchIcon()
        }
        else {
            BatchOptionsDialog(this, "", true, false) {
                batchMode = true
                refreshDoneButton()
                CameraUtils.setBatchMode(true)
                updateBatchIcon()
            }
        }
    }

    /**
     * The batch icon is drawn at full alpha (255) when batch mode is on and at about half alpha
     * (127) when it is off.
     */
    private fun updateBatchIcon() {
        val bt: ImageButton = findViewById(R.id.batch)
        if (batchMode) {
            bt.imageAlpha = 255
            bt.setImageResource(R.drawable.camera_batch_ok)
        }
        else {
            bt.imageAlpha = 127
            bt.setImageResource(R.drawable.camera_batch)
        }
    }

    // Supported flash modes
    enum class FlashMode {
        AUTO,   // Automatic mode (default)
        ON,     // Always flash
        OFF,    // No flash
        TORCH   // Continuous light for video/preview
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camerax)

        outputPath = intent.getStringExtra(outputPathKey)
        batchMode = intent.getBooleanExtra(batchModeKey, false)
        maxResX = intent.getIntExtra(maxResXKey, 4000)
        maxResY = intent.getIntExtra(maxResYKey, 4000)

        // Locks the activity to the orientation it has at launch, so rotating the device does not
        // recreate it until toggleOrientationLock is used.
        requestedOrientation = applyOrientation()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The codes must match those written by toggleFlashMode; a missing or unknown value falls
        // back to AUTO.
        flashMode = when (prefs.getInt("camx_flash",0)) {
            1 -> FlashMode.ON
            2 -> FlashMode.OFF
            3 -> FlashMode.TORCH
            else -> FlashMode.AUTO
        }

        // A saved batchMode overrides the value from the intent after a recreation.
        savedInstanceState?.let(::onRestoreInstanceState)

        updateBatchIcon()

        // startCamera only launches the binding coroutine. The executor below is created
        // afterwards, which works because binding never uses it and only takePhoto does.
        if (hasCameraPermissions()) { // request camera permissions if needed
            startCamera()
        }
        else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10)
        }

        cameraExecutor = Executors.newSingleThreadExecutor()
        shutterSound = MediaActionSound()

        // subscribe to needed events
        findViewById<ImageButton>(R.id.shoot).setOnClickListener(this)
        findViewById<View>(R.id.done_cancel).setOnClickListener(this)
        findViewById<View>(R.id.orientation).setOnClickListener(this)
        findViewById<View>(R.id.flash).setOnClickListener(this)
        findViewById<View>(R.id.settings).setOnClickListener(this)
        findViewById<View>(R.id.camera_ev).setOnClickListener(this)
        findViewById<View>(R.id.batch).setOnClickListener(this)

        // This local checkbox shadows the antiBlur field. It shows and writes the "anti_blur"
        // preference that decides between a single shot and a burst.
        val antiBlur = findViewById<CheckBox>(R.id.anti_blur)
        antiBlur.alpha = 0.75f
        antiBlur.isChecked = isAntiBlurEnabled()
        antiBlur.setOnCheckedChangeListener { _, isChecked -> setAntiBlur(isChecked) }

        // Vibration defaults to on here, although the field starts as false before this line runs.
        soundEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cam2_sound", true)
        vibrationEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cam2_vibration", true)

        val soundBtn = findViewById<ImageButton>(R.id.sound)
        soundBtn.setImageResource(if (soundEnabled) R.drawable.sound_on else R.drawable.sound_off)
        soundBtn.setOnClickListener(this)

        val bt: ImageButton = findViewById(R.id.vibration)
        bt.setImageResource(if (vibrationEnabled) R.drawable.vibration else R.drawable.vibration_off)
        bt.setOnClickListener(this)

        // The level view is a surface placed on top with a transparent pixel format, so it draws
        // over the camera preview.
        val bb: LevelView = findViewById(R.id.bubble_level)
        bb.setActivity(this)
        bb.setZOrderOnTop(true)
        bb.holder.setFormat(PixelFormat.TRANSPARENT)
        bb.visibility = if (isBubbleLevelEnabled()) View.VISIBLE else View.INVISIBLE

        // Builds paths tmp0.jpg to tmp2.jpg for the default burstCount of 3. mkdir creates only
        // the last folder, so the cache directory has to exist already.
        tempFilePaths = ArrayList()
        val outdir = File(AppUtils.getCacheDirectory(this), "docs")
        if (!outdir.exists())
            outdir.mkdir()
        for (i in 0..<burstCount)
            tempFilePaths.add("$outdir/tmp$i.jpg")

        // Hides the status and navigation bars so the preview can use the whole screen.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * No action is taken on this result.
     */
    override fun onStorageResult(res: Boolean) {

    }

    /**
     * No action is taken on this result.
     */
    override fun onDocumentResult(res: Boolean) {

    }

    /**
     * Shutting down the executor lets tasks already queued finish but accepts no new ones; the
     * shutter sound's native resources are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        shutterSound?.release()
        shutterSound = null
    }

    /**
     * The orientation sensors run only while the activity is in the foreground; onResume starts
     * them again.
     */
    override fun onPause() {
        super.onPause()
        val sensors = OrientationSensors.getInstance(this)
        if (sensors.isListening())
            sensors.stopListening()
    }

    override fun onResume() {
        super.onResume()
        val sensors = OrientationSensors.getInstance(this)
        if (sensors.isAvailable())
            sensors.startListening(this)

        // re-enable the torch; fall back to flash ON if it cannot be enabled
        if (flashMode == FlashMode.TORCH) {
            runOnUiThread {
                val future = camera?.cameraControl?.enableTorch(true)
                if (future != null)
                    Futures.addCallback(future, FlashFallbackCallback(this@CameraActivityX),
                                        ContextCompat.getMainExecutor(this@CameraActivityX))
            }
        }
    }

    /**
     * Only batchMode is saved; every other setting is reloaded from preferences or the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("batchMode", batchMode)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        batchMode = savedInstanceState.getBoolean("batchMode", false)
    }

    /**
     * A pinch multiplies the current zoom ratio by the gesture's scale factor, for example 2.0 ×
     * 1.1 = 2.2. A finger lifting starts focus and metering at the touch point.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupPinchZoom() {
        val listener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val currentZoom = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 0f
                val newZoom = currentZoom * detector.scaleFactor
                camera?.cameraControl?.setZoomRatio(newZoom)
                return true
            }
        }

        val scaleGestureDetector = ScaleGestureDetector(this, listener)

        // Every event goes to the scale detector first. Returning true on ACTION_DOWN keeps the
        // gesture coming to this listener, so the ACTION_UP that triggers focus arrives.
        findViewById<PreviewView>(R.id.viewFinder).setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> true

                // tap to focus
                MotionEvent.ACTION_UP -> {
                    val factory = findViewById<PreviewView>(R.id.viewFinder).meteringPointFactory
                    val point = factory.createPoint(event.x, event.y)
                    val action = FocusMeteringAction.Builder(point).build()
                    camera?.cameraControl?.startFocusAndMetering(action)
                    true
                }

                else -> false
            }
        }
    }

    /**
     * The new value is written with commit, which saves it synchronously before the icon changes.
     */
    private fun toggleSound()
    {
        soundEnabled = !soundEnabled
        val prefs = PreferenceManager.getDefaultSharedPreferences(this).edit()
        prefs.putBoolean("cam2_sound", soundEnabled)
        prefs.commit()

        val imb = findViewById<ImageButton>(R.id.sound)
        imb!!.setImageResource(if (soundEnabled) R.drawable.sound_on else R.drawable.sound_off)
    }

    /**
     * Works like toggleSound, using the "cam2_vibration" key and its own icons.
     */
    private fun toggleVibration()
    {
        vibrationEnabled = !vibrationEnabled
        val prefs = PreferenceManager.getDefaultSharedPreferences(this).edit()
        prefs.putBoolean("cam2_vibration", vibrationEnabled)
        prefs.commit()

        val imb = findViewById<ImageButton>(R.id.vibration)
        imb.setImageResource(if (vibrationEnabled) R.drawable.vibration else R.drawable.vibration_off)
    }

    /**
     * Reads the "anti_blur" preference, default false; setAntiBlur and the checkbox write it.
     */
    fun isAntiBlurEnabled(): Boolean {
        var ret = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("anti_blur", false)
        return ret
    }

    fun setAntiBlur(enabled: Boolean?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this).edit()
        prefs.putBoolean("anti_blur", enabled!!)
        prefs.commit()
    }

    /**
     * Returns the anti_blur preference, not the batchMode field. getOutputFile, takePhoto and
     * startBurst therefore choose between single shot and burst according to anti-blur.
     */
    fun isBatchModeEnabled(): Boolean {
        var ret: Boolean = isAntiBlurEnabled()
        return ret
    }

    /**
     * Returns true only when every entry of REQUIRED_PERMISSIONS is granted.
     */
    private fun hasCameraPermissions(): Boolean {
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(
                baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    // Handle permission result
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only request code 10 is handled. If the permission is still missing, the user sees a
        // toast and the activity finishes without binding a camera.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 10) {
            if (hasCameraPermissions()) {
                startCamera()
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * The buttons are refreshed right away. refreshFlashButton returns early while camera is null,
     * and bindUseCases refreshes the flash button again once a camera is bound.
     */
    private fun startCamera() {
        // initializing the camera provider (async task)
        lifecycleScope.launch {
            bindCamera()
        }

        refreshDoneButton()

        refreshFlashButton()
    }

    /**
     * Suspends until the process camera provider is ready, then chooses a lens and binds. If no
     * back or front camera exists, the exception is thrown inside the lifecycleScope coroutine.
     */
    private suspend fun bindCamera() {
        // The stand-in camera (a frame file) has no provider and nothing to bind.
        if (FrameFileCamera.isSet())
            return
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProvider = cameraProviderFuture.await()

        // selecting back camera, only if it has
        if (hasBackCamera())
            lensFacing = CameraSelector.LENS_FACING_BACK
        else if (hasFrontCamera())
            lensFacing = CameraSelector.LENS_FACING_FRONT
        else
            throw IllegalStateException("Back and front camera are unavailable")

        bindUseCases()
    }

    /**
     * Rebuilds both use cases from the current flashMode and lensFacing and replaces whatever was
     * bound before. toggleFlashMode relies on this, because the flash settings are fixed when
     * ImageCapture is built.
     */
    protected fun bindUseCases() {
        if (FrameFileCamera.isSet())
            return
        val cameraProvider = cameraProvider ?: throw
            IllegalStateException("Camera initialization failed.")

        cameraProvider.availableCameraInfos

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        val resSelector = ResolutionSelector.Builder()
        // Asks for 4:3 output and lets CameraX pick another ratio when 4:3 is not available.
        resSelector.setAspectRatioStrategy(AspectRatioStrategy(AspectRatio.RATIO_4_3,AspectRatioStrategy.FALLBACK_RULE_AUTO))

        val resolutionSelector = resSelector.build()

        // The preview is built before the resolution filter is added to the shared builder, so
        // only the aspect-ratio strategy limits it.
        preview = Preview.Builder()
            .setResolutionSelector(resolutionSelector)
            .build()

        //setup filter based on max resolution;
        val resolutionFilter = object : ResolutionFilter {
            override fun filter(supportedSizes: MutableList<Size>, rotationDegrees: Int): MutableList<Size> {
                return filterCaptureSizes(supportedSizes)
            }
        }

        // Adding the filter after the preview has been built means only ImageCapture gets the
        // pixel-count limit from filterCaptureSizes.
        resSelector.setResolutionFilter(resolutionFilter)

        val resSelectorForImage = resSelector.build()

        // TORCH cannot be expressed as a capture flash mode, so it is mapped to ON and combined
        // with the torch-as-flash type below.
        val flsh = when (flashMode) {
            FlashMode.ON -> ImageCapture.FLASH_MODE_ON
            FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
            FlashMode.TORCH -> ImageCapture.FLASH_MODE_ON   // TORCH is 'simulates' ON
            else -> ImageCapture.FLASH_MODE_AUTO
        }

        val flshType = if (flashMode == FlashMode.TORCH)
            ImageCapture.FLASH_TYPE_USE_TORCH_AS_FLASH
        else
            ImageCapture.FLASH_TYPE_ONE_SHOT_FLASH

        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setResolutionSelector(resSelectorForImage)
            .setFlashMode(flsh)
            .setFlashType(flshType)
            .build()

        // unbinding existings views
        cameraProvider.unbindAll()

        try {
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapture)

            // The preview's resolution is known after binding, so the grid overlay can be sized to
            // it here.
            val prevView = findViewById<PreviewView>(R.id.viewFinder)
            prevView.scaleType = PreviewView.ScaleType.FIT_CENTER
            updateOverlay()

            preview?.setSurfaceProvider(prevView.surfaceProvider)
            preview?.resolutionInfo?.resolution
            // The zoom, focus, exposure and subclass hooks run again on each rebind, because they
            // depend on the newly bound camera.
            setupPinchZoom()
            setupExposureControl()
            onCameraBound()

            // in torch mode, switch the torch on once the camera is bound
            if (flashMode == FlashMode.TORCH) {
                runOnUiThread {
                    enableTorchCallback()
                }
            }

        } catch (e: Exception) {
            Log.e("CameraX", "Use case binding failed", e)
        }

        refreshFlashButton()
    }

    /**
     * Keeps sizes whose pixel count is strictly below maxResX*maxResY. With the defaults,
     * 4000x3000 (12,000,000) passes but 4000x4000 (16,000,000) does not. If every size is too
     * large, the returned list is empty.
     */
    protected open fun filterCaptureSizes(supportedSizes: MutableList<Size>): MutableList<Size> {
        val filteredList = ArrayList<Size>()
        for (targetSize in supportedSizes)
        {
            val mp = targetSize.width*targetSize.height
            if (mp < maxResX*maxResY)
                filteredList.add(targetSize)
        }
        return filteredList
    }

    /**
     * Called once the use cases are bound to the camera.
     */
    protected open fun onCameraBound() {
    }

    /**
     * Swaps width and height when the sensor output is rotated 90 or 270 degrees, so the grid
     * matches the upright preview; for example 1440x1080 at 90 degrees gives 1080x1440. Clearing
     * the overlay first keeps only one grid.
     */
    private fun updateOverlay() {
        var res = preview?.resolutionInfo?.resolution
        val rot = preview?.resolutionInfo?.rotationDegrees

        if ((res != null) && (rot != null)) {
             val (realWidth, realHeight) =
                 if (rot == 0 || rot == 180) {
                     Pair(res.width, res.height)
                 } else {
                     Pair(res.height, res.width)
                 }

            val viewFinder: PreviewView = findViewById(R.id.viewFinder)

            viewFinder.overlay.clear()
            val overlay = GridOverlayDrawable(realWidth, realHeight)

            overlay.setShowThirds(isGridEnabled())

            viewFinder.overlay.add(overlay)
        }
    }

    /**
     * Returns false while the provider has not been obtained.
     */
    private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * Maps the display rotation and the configured orientation to a fixed ActivityInfo constant
     * and requests it; for example ROTATION_90 in landscape gives SCREEN_ORIENTATION_LANDSCAPE.
     * The value is also returned so the field can track it.
     */
    private fun applyOrientation(): Int {
        var res: Int
        val configuration = resources.configuration
        val manager = getSystemService(WINDOW_SERVICE) as WindowManager
        val rotation = manager.defaultDisplay.rotation

        when(rotation) {
            Surface.ROTATION_90-> res = if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            Surface.ROTATION_180-> res = if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }

            Surface.ROTATION_270-> res = if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }

            else-> res = if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }

        setRequestedOrientation(res)
        return res
    }

    /**
     * In batch mode with at least one item, it shows the done icon and the item count; every other
     * case shows the close icon and hides the count. With an empty batch, the button's visibility
     * is left unchanged.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDoneButton() {
        val bt: ImageButton = findViewById(R.id.done_cancel)!!
        val txt: TextView = findViewById(R.id.num)!!

        if (batchMode) {
            if (getBatchCount() > 0) {
                bt.visibility = View.VISIBLE
                bt.setImageResource(R.drawable.camera_done)

                txt.visibility = View.VISIBLE
                txt.text = getBatchCount().toString()
            }
            else {
                bt.setImageResource(R.drawable.camera_close)

                txt.visibility = View.GONE
            }
        }
        else {
            bt.setImageResource(R.drawable.camera_close)

            txt.visibility = View.GONE
        }
    }

    /**
     * Posts to the UI thread so that capture callbacks on the executor thread can call it.
     */
    fun refreshDoneButton() {
        runOnUiThread { updateDoneButton() }
    }

    fun getBatchCount(): Int {
        return BatchController.getCount()
    }

    fun isGridEnabled(): Boolean {
        return SettingsPrefs.isCameraGrid(this)
    }

    /**
     * Saves the grid setting and rebuilds the overlay so the thirds lines appear or disappear at
     * once.
     */
    fun setGridEnabled(z: Boolean) {
        antiBlur = z
        SettingsPrefs.setCameraGrid(this, z)
        updateOverlay()
    }

    fun isBubbleLevelEnabled(): Boolean {
        return SettingsPrefs.isCameraLevel(this)
    }

    /**
     * Saves the setting and shows or hides the level view at once.
     */
    fun setBubbleLevelVisible(z: Boolean) {
        bubbleLevelVisible = z
        SettingsPrefs.setCameraLevel(this, z)

        val bb = findViewById<LevelView>(R.id.bubble_level)
        bb.visibility = if (z) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Hands the current outputPath to BatchController; the photo for this item has already been
     * written there by the time this is called.
     */
    fun addToBatch() {
        BatchController.addBatchItem(this, outputPath)
    }

    /**
     * Returns RESULT_OK only in batch mode with at least one item. finish() only schedules the
     * close, so the batch reset below still runs.
     */
    fun finishCapture() {
        if (batchMode)
            setResult(if (getBatchCount() > 0) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        else
            setResult(Activity.RESULT_CANCELED, Intent())
        finish()

        if (batchMode)
            BatchController.resetBatch()
    }

    fun toggleBatchMode() {
        setBatchMode(!batchMode)
    }

    /**
     * Shows or hides the exposure picker filled by setupExposureControl.
     */
    private fun toggleExposureControl() {
        findViewById<NumberPicker>(R.id.exposure_value).apply {
            visibility = if (visibility == View.VISIBLE)
                View.INVISIBLE
            else
                View.VISIBLE
        }
    }

    /**
     * Failures to turn the torch on are ignored here, unlike in onResume, which falls back to
     * flash ON.
     */
    private fun enableTorchCallback() {
        val future = camera?.cameraControl?.enableTorch(true) ?: return
        Futures.addCallback(future, SilentFutureCallback(),
                            ContextCompat.getMainExecutor(this))
    }

    /**
     * Cycles AUTO, OFF, ON, TORCH and back to AUTO. It rebinds so that ImageCapture gets the new
     * flash settings, then saves the code that onCreate reads.
     */
    fun toggleFlashMode() {
        flashMode = when (flashMode) {
            FlashMode.AUTO -> FlashMode.OFF
            FlashMode.OFF -> FlashMode.ON
            FlashMode.ON -> FlashMode.TORCH
            FlashMode.TORCH -> FlashMode.AUTO
        }

        bindUseCases()
        refreshFlashButton()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this).edit()
        val nv: Int = when (flashMode) {
            FlashMode.ON -> 1
            FlashMode.OFF -> 2
            FlashMode.TORCH -> 3
            else -> 0
        }
        prefs.putInt("camx_flash", nv)
        prefs.commit()
    }

    /**
     * Portrait and reverse portrait switch to landscape; landscape, reverse landscape and any
     * other value switch to portrait.
     */
    fun toggleOrientationLock() {
        val newOri = when (requestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ->
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ->
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ->
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ->
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        requestedOrientation = newOri
        setRequestedOrientation(newOri)

        refreshFlashButton()
    }

    /**
     * Needs a bound camera; it is reached only through refreshFlashButton, which checks for one.
     * The flash button is hidden when the camera has no flash unit.
     */
    private fun updateFlashButton() {
        if (!camera!!.cameraInfo.hasFlashUnit()) {
            findViewById<View>(R.id.flash).visibility = View.INVISIBLE
            return
        }
        findViewById<View>(R.id.flash).visibility = View.VISIBLE

        val resId = when (flashMode) {
            FlashMode.ON -> R.drawable.flash_on
            FlashMode.OFF -> R.drawable.flash_off
            FlashMode.TORCH -> R.drawable.flash_torch
            else -> R.drawable.flash_auto
        }

        val fl = findViewById<ImageButton>(R.id.flash)
        fl.setImageResource(resId)
    }

    /**
     * Returns without posting anything while no camera is bound.
     */
    fun refreshFlashButton() {
        camera ?: return
        runOnUiThread { updateFlashButton() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Volume keys are reported handled only when they trigger a shot.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN ->
                if (SettingsPrefs.isVolToTake(this))
                    startBurst()
                else
                    return super.onKeyDown(keyCode, event)
            // The camera key always starts a shot and is always reported as handled.
            KeyEvent.KEYCODE_CAMERA -> startBurst()
            else -> return super.onKeyDown(keyCode, event)
        }

        return true
    }

    /**
     * With anti-blur on, it picks the temp path at index burstCount - numLeft, so for 3 shots
     * numLeft 3, 2, 1 gives tmp0, tmp1, tmp2. Otherwise it returns outputPath.
     */
    @SuppressLint("SimpleDateFormat")
    fun getOutputFile(numLeft: Int): String? {
        var path: String?
        if (isBatchModeEnabled()) {
            path = tempFilePaths[burstCount - numLeft]
        }
        else {
            path = outputPath
        }

        return path
    }

    /**
     * Writes one frame to the file for the current remainingShots. During an anti-blur burst, the
     * callback calls this method again until all burstCount frames are saved.
     */
    fun takePhoto() {
        val photoFile = File(getOutputFile(remainingShots));
        val callback = object : ImageCapture.OnImageSavedCallback {
                // Clearing burstRunning lets the next trigger start a fresh burst; the shots still
                // left in this burst are not taken.
                override fun onError(exc: ImageCaptureException) {
                    burstRunning = false
                    Log.e("CameraX", "Photo capture failed", exc)
                    runOnUiThread {
                        Toast.makeText(this@CameraActivityX, "Photo capture failed.", Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs on cameraExecutor, so sound, vibration and activity calls are posted to the
                // UI thread.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    if (soundEnabled) {
                        runOnUiThread {
                            shutterSound?.play(MediaActionSound.SHUTTER_CLICK)
                        }
                    }

                    // Single-shot path: add the photo to the batch, or return RESULT_OK and close
                    // when there is an output path.
                    if (!isBatchModeEnabled()) {
                        if (vibrationEnabled)
                            runOnUiThread {
                                vibrate()
                            }

                        if (batchMode) {
                            addToBatch()
                            refreshDoneButton()
                        } else if (outputPath != null) {
                            runOnUiThread {
                                val intent = Intent()
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    }
                    else {
                        //launch best-photo selecting logic
                        setRemainingShots(remainingShots-1)
                        if (getRemainingShots() == 0) {
                            burstRunning = false
                            runOnUiThread {
                                // vibrate checks vibrationEnabled itself, so this call respects
                                // the setting.
                                vibrate()
                                PostSaveAction(this@CameraActivityX)
                            }
                        }
                        else {
                            // Pauses this executor thread for 100 ms between frames of a burst
                            // before the next capture.
                            Thread.sleep(100)
                            takePhoto()
                        }
                    }
                }
            }

        // The stand-in camera writes its frame on the camera executor, as ImageCapture does.
        if (FrameFileCamera.isSet()) {
            cameraExecutor.execute {
                try {
                    // An IOException from the frame write goes to onError as ERROR_FILE_IO, which
                    // clears burstRunning just as a real capture failure does.
                    FrameFileCamera.takePicture(photoFile)
                    callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(photoFile)))
                } catch (e: IOException) {
                    callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.toString(), e))
                }
            }
            return
        }

        // Requires a successful bindUseCases before the first shot, because imageCapture is null
        // until then.
        val imB = imageCapture!!
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        imB.takePicture(outputOptions, cameraExecutor, callback)
    }

    fun setRemainingShots(q: Int) {
        remainingShots = q
    }

    fun getRemainingShots() : Int {
        return remainingShots
    }

    fun startBurst() {
        // A trigger while an anti-blur burst runs is ignored. Otherwise each trigger starts a full
        // burst count again, even if an earlier burst stopped partway.
        if (burstRunning)
            return
        // Only an anti-blur burst marks itself as running, so single shots never block the next
        // trigger.
        burstRunning = isBatchModeEnabled()
        setRemainingShots(burstCount)
        takePhoto()
    }

    /**
     * Does nothing when vibration is off. API 31+ gets the vibrator from VibratorManager; API 29+
     * plays the predefined click, API 26 to 28 a 50 ms one-shot and older versions the legacy 50
     * ms call. Any error is ignored.
     */
    private fun vibrate() {
        if (!vibrationEnabled)
            return
        try {
            val vibrator: Vibrator
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibrator = vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                }
                else {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }
            }
            else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(50)
            }
        }
        catch (t: Throwable) { }
    }

    /**
     * Picker positions 0 to upper-lower stand for exposure indices lower to upper, labelled index
     * × step. For example, a range of -12..12 with a step of 1/6 gives 25 entries from "-2.0EV" to
     * "2.0EV", and index 0 sits at position 12.
     */
    fun setupExposureControl() {

        val exposureState = camera?.cameraInfo?.exposureState
        val range = exposureState?.exposureCompensationRange

        // Without a compensation range, the EV button is hidden and the picker is left as it is.
        if (range == null) {
            findViewById<View>(R.id.camera_ev).visibility = View.INVISIBLE
            return
        }

        val lower = range.lower
        val upper = range.upper

        val picker = findViewById<NumberPicker>(R.id.exposure_value)

        // Cleared before the new range is set, so labels from an earlier binding cannot conflict
        // with the new bounds.
        picker.displayedValues = null // Clear previous values

        picker.minValue = 0
        picker.maxValue = upper - lower

        val values = arrayOfNulls<String>(upper - lower + 1)

        val step = camera?.cameraInfo?.exposureState?.exposureCompensationStep
        // Falls back to 1 EV per index when no step is reported.
        val stepValue: Float = step?.toFloat() ?: 1f

        for (i in lower..upper) {
            val index = i - lower
            values[index] = "${"%.1f" .format(i * stepValue)}EV"
        }

        picker.displayedValues = values

        // Opens the picker on the camera's current compensation index, shifted by lower into
        // picker positions.
        picker.value = camera!!.cameraInfo.exposureState!!.exposureCompensationIndex - lower

        picker.wrapSelectorWheel = false

        picker.setOnValueChangedListener { numberPicker, oldVal, newVal ->
            applyExposure(
                lower,
                picker = numberPicker,
                oldVal = oldVal,
                newVal = newVal

            )
        }
    }

    /**
     * Turns the picker position back into a compensation index; for example, position 12 with
     * lower -12 gives index 0.
     */
    private fun applyExposure(lower: Int, picker: NumberPicker, oldVal: Int, newVal: Int) {
        camera?.cameraControl?.setExposureCompensationIndex(newVal+lower)
    }

    /**
     * Leaving with Back drops a batch in progress, as finishCapture does.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if (batchMode)
            BatchController.resetBatch()
    }

    /**
     * Routes every registered button; the settings dialog receives the current batchMode.
     */
    override fun onClick(p0: View?) {
        if (p0 == null) {
            return
        }

        when (p0.id) {
            R.id.done_cancel -> finishCapture()
            R.id.batch -> toggleBatchMode()
            R.id.shoot -> startBurst()
            R.id.orientation -> toggleOrientationLock()
            R.id.flash -> toggleFlashMode()
            R.id.settings -> CameraSettingsDialog(this, batchMode)
            R.id.camera_ev -> toggleExposureControl()
            R.id.sound -> toggleSound()
            R.id.vibration -> toggleVibration()
        }
    }

    /**
     * Used where a failure to turn the torch on needs no reaction.
     */
    private class SilentFutureCallback : FutureCallback<Void?> {
        override fun onSuccess(result: Void?) {
            // ok, silently
        }

        override fun onFailure(t: Throwable) {
            // ok, silently
        }
    }

    /**
     * If the torch cannot be turned on, the mode drops to ON. Only the field and the flash button
     * change; nothing is rebound or written to preferences.
     */
    private class FlashFallbackCallback(
        private val activity: CameraActivityX
    ) : FutureCallback<Void?> {

        override fun onSuccess(result: Void?) {
        }

        override fun onFailure(t: Throwable) {
            activity.flashMode = FlashMode.ON
            activity.refreshFlashButton()
        }
    }

    /**
     * Passes the sensor readings to the level view together with the current configuration
     * orientation, so it can draw the bubble for portrait or landscape.
     */
    override fun onOrientationUpdate(raw: Orientation, pitch: Float, roll: Float, balance: Float) {
        val orientation = resources.configuration.orientation

        val level = findViewById<LevelView>(R.id.bubble_level)
        level.updateOrientation(orientation, raw, pitch, roll, balance)
    }

    /**
     * Creates a LevelSensorHandler for this activity and the shared OrientationSensors instance;
     * this method does not keep a reference to it.
     */
    fun startLevelSensor() {
        LevelSensorHandler(this, OrientationSensors.getInstance(this))
    }

    /**
     * Created on the UI thread when the last frame of an anti-blur burst is saved.
     */
    private class PostSaveAction(private val activity: CameraActivityX) : BackgroundTask2(activity) {
        /**
         * Lets BestPhotoSelector pick from every temp frame and write the chosen one to
         * outputPath, off the UI thread.
         */
        @SuppressLint("SimpleDateFormat")

        override fun runInBackground() {
            val bestPhotoSelector = BestPhotoSelector()
            bestPhotoSelector.selectBestPhoto(activity, activity.tempFilePaths, activity.outputPath)
        }

        /**
         * Does the same as the single-shot ending: add the photo to the batch in batch mode, or
         * return RESULT_OK and finish when there is an output path.
         */
        override fun onFinished() {
            if (activity.batchMode) {
                activity.addToBatch()
                activity.refreshDoneButton()
            } else if (activity.outputPath != null)  {
                val intent = Intent()
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }
}
