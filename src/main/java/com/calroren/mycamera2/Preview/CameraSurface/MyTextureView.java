package com.calroren.mycamera2.Preview.CameraSurface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.calroren.mycamera2.Preview.PreviewController;
import com.calroren.mycamera2.camera.PreviewDisplayException;
import com.calroren.mycamera2.camera.PreviewDisplayTarget;

// View for camera preview rendering on Texture.
public class MyTextureView extends TextureView implements PreviewView
{
    private final PreviewController controller;     // Controller of actual preview logic.
    /**
     * The controller fills these two entries, and they reach TextureView.onMeasure as measure
     * specs rather than pixel sizes.
     */
    private final int[] measuredSize = new int[2];  // Final measured size of camera screen.

    // Creates view for actual presentation.
    public MyTextureView(Context context, PreviewController controller)
    {
        super(context);

        // Store parent controller.
        this.controller = controller;

        // Let controller receive surface texture callbacks.
        setSurfaceTextureListener(controller);
    }


    // Set initial preview settings, when display is initialized by Camera.
    @Override
    public void setPreviewDisplay(PreviewDisplayTarget device)
    {
        // Simple redirect to texture.
        try {
            // getSurfaceTexture() is null until the texture becomes available. The listener
            // registered in the constructor is told when that happens. Failures are only printed.
            device.setDisplay(getSurfaceTexture());
        } catch (PreviewDisplayException e) {
            e.printStackTrace();
        }
    }


    // Does nothing on texture.
    @Override
    public void setVideoRecorder(MediaRecorder device)
    {
    }


    // Direct touch events to controller.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch handling belongs entirely to the controller. Its return value decides whether the
        // rest of the gesture reaches this view.
        return controller.onPreviewTouch(event);
    }


    // Called each time when size of this view changes.
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        // Let controller who knows details of preview size and style measure it.
        controller.measurePreview(measuredSize, widthSpec, heightSpec);

        // Inherit size of camera preview.
        super.onMeasure(measuredSize[0], measuredSize[1]);
    }


    // Receive transform matrix and apply it to texture.
    @Override
    public void setTransform(Matrix transform)
    {
        // The matrix changes how the texture content is mapped inside the view. The view's own
        // bounds and measured size stay the same.
        super.setTransform(transform);
    }


    // Leave empty, not used on texture.
    @Override
    public void stopRefresh()
    {
    }


    // Leave empty, not used on texture.
    @Override
    public void startRefresh()
    {
    }


    // Returns view itself.
    @Override
    public  View getView()
    {
        return this;
    }
}
