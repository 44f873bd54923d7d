package com.calroren.mycamera2.Preview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

// View for camera preview rendering.
public class CanvasView extends View
{
    private final PreviewController controller;     // Controller of actual preview logic.
    private final int[] measuredSize = new int[2];  // Final measured size of camera screen.
    private final Handler handler = new Handler();  // Handler for UI thread.
    /**
     * Posted on the UI thread and reposted by itself until stopRefresh removes it.
     */
    private Runnable refreshTask;                   // Timer task for periodic update of UI.


    // Creates view for actual presentation.
    CanvasView(Context context, PreviewController controller)
    {
        super(context);

        this.controller = controller;

        // Create a timer task which will be called 10 times per second, constantly updating UI.
        refreshTask = new Runnable()
        {
            public void run()
            {
                // The flag is set before invalidate, so it is already true when the resulting
                // onDraw calls the controller.
                CanvasView.this.controller.needsRefresh = true;
                CanvasView.this.invalidate();
                // Reposting every 100 ms keeps the chain alive. A second startRefresh before
                // stopRefresh queues a second chain.
                CanvasView.this.handler.postDelayed(this, 100L);
            }
        };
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


    // Called when client needs to stop UI refresh.
    void stopRefresh()
    {
        // This removes every pending post of refreshTask at once, which stops all chains.
        handler.removeCallbacks(refreshTask);
    }


    // Called when client needs to start UI refresh.
    void startRefresh()
    {
        // The first tick runs at once on the calling thread. Later ticks run through the handler.
        refreshTask.run();
    }
}
