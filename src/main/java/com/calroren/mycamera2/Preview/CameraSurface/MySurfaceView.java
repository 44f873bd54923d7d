package com.calroren.mycamera2.Preview.CameraSurface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calroren.mycamera2.Preview.PreviewController;
import com.calroren.mycamera2.camera.PreviewDisplayException;
import com.calroren.mycamera2.camera.PreviewDisplayTarget;

// View for camera preview rendering on Surface.
public class MySurfaceView extends SurfaceView implements PreviewView
{
    private final PreviewController controller;     // Controller of actual preview logic.
    private final int[] measuredSize = new int[2];  // Final measured size of camera screen.
    private final Handler handler = new Handler();  // Handler for UI thread.
    /**
     * measuredSize entries are passed to View.onMeasure in place of the incoming specs.
     * measurePreview must therefore fill them with measure specs, not raw pixel sizes.
     */
    private Runnable refreshTask;                   // Timer task for periodic update of UI.

    // Creates view for actual presentation.
    public MySurfaceView(Context context, PreviewController controller)
    {
        super(context);

        // Store parent controller.
        this.controller = controller;

        // Let controller receive surface lifecycle callbacks.
        getHolder().addCallback(controller);

        // Request a push-buffer surface for the camera preview.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Create a timer task which will be called 10 times per second, constantly updating UI.
        refreshTask = new Runnable()
        {
            public void run()
            {
                MySurfaceView.this.controller.needsRefresh = true;
                MySurfaceView.this.invalidate();
                // This reposts itself every 100 ms. Each tick marks the controller for refresh and
                // invalidates the view until stopRefresh.
                MySurfaceView.this.handler.postDelayed(this, 100L);
            }
        };
    }


    // Set initial preview settings, when display is initialized by Camera.
    @Override
    public void setPreviewDisplay(PreviewDisplayTarget device)
    {
        // Simple redirect to holder.
        try {
            // A PreviewDisplayException is printed and rethrown unchecked, so the caller learns
            // that the holder was not attached.
            device.setDisplay(getHolder());
        } catch (PreviewDisplayException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    // Set video recorder preview output.
    @Override
    public void setVideoRecorder(MediaRecorder device)
    {
        // Set same surface as both preview and recorder.
        device.setPreviewDisplay(getHolder().getSurface());
    }


    // Direct touch events to controller.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The returned value decides whether the rest of the touch gesture is delivered to this
        // view.
        return controller.onPreviewTouch(event);
    }


    // Called each time when canvas needs rendering.
    @Override
    public void onDraw(Canvas canvas)
    {
        // Let controller who knows details of preview size and style render it.
        controller.drawPreview(canvas);
    }


    // Called each time when size of this view changes.
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        // Let controller who knows details of preview size and style measure it.
        controller.measurePreview(measuredSize, widthSpec, heightSpec);

        // Inherit size of camera preview.
        super.onMeasure(measuredSize[0], measuredSize[1]);
    }


    // Not supported on Surface.
    @Override
    public void setTransform(Matrix transform)
    {
        // Any call throws, so only a view that supports transforms may be given one. MyTextureView
        // forwards the matrix instead.
        throw new RuntimeException();
    }


    // Called when client needs to stop UI refresh.
    @Override
    public void stopRefresh()
    {
        // This removes all pending posts of refreshTask, so every running chain stops.
        handler.removeCallbacks(refreshTask);
    }


    // Called when client needs to start UI refresh.
    @Override
    public void startRefresh()
    {
        // The first tick runs synchronously. Calling this again without stopRefresh starts a
        // second parallel chain.
        refreshTask.run();
    }


    // Returns view itself.
    @Override
    public View getView()
    {
        return this;
    }
}
