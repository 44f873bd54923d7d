package com.calroren.mycamerax.bubblelevel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.Locale;

import sensors.Orientation;

/**
 * Bubble level drawn over the camera preview. Lying flat it shows a bubble that drifts to the
 * raised side (at the rim from 10 degrees); standing on an edge it shows a line that tilts with
 * the device. Either turns green within one degree of level.
 */
public class LevelView extends SurfaceView {

    private static final float FULL_SCALE = 10f;
    private static final float LEVEL_TOLERANCE = 1f;

    private Activity activity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
        paint.setTextSize(32);
    }

    /** The activity whose display rotation maps the device's axes onto the screen. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void updateOrientation(int configOrientation, Orientation orientation, float pitch, float roll, float balance) {
        Canvas canvas = getHolder().lockCanvas();
        // No surface yet (or any more): nothing to draw on.
        if (canvas == null)
            return;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        int rotation = activity == null ? 0 : 90 * activity.getWindowManager().getDefaultDisplay().getRotation();

        boolean level;
        String text;
        canvas.save();
        // Draw in the device's own axes, whatever way the screen is turned.
        canvas.rotate(-rotation, cx, cy);
        if (orientation == Orientation.LANDING) {
            level = Math.abs(pitch) < LEVEL_TOLERANCE && Math.abs(roll) < LEVEL_TOLERANCE;
            paint.setColor(level ? Color.GREEN : Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawCircle(cx, cy, r / 5, paint);
            float dx = roll / FULL_SCALE * r, dy = -pitch / FULL_SCALE * r;
            float d = (float) Math.hypot(dx, dy);
            if (d > r - r / 5) {
                dx *= (r - r / 5) / d;
                dy *= (r - r / 5) / d;
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx + dx, cy + dy, r / 5, paint);
            text = String.format(Locale.US, "%.1f° %.1f°", pitch, roll);
        } else {
            level = Math.abs(balance) < LEVEL_TOLERANCE;
            paint.setColor(level ? Color.GREEN : Color.WHITE);
            // The horizon line of the edge the device stands on, tilted by the balance.
            canvas.rotate(orientation.reference + balance, cx, cy);
            canvas.drawLine(cx - r, cy, cx + r, cy, paint);
            text = String.format(Locale.US, "%.1f°", balance);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, paint.getStrokeWidth(), paint.getTextSize(), paint);
        getHolder().unlockCanvasAndPost(canvas);
    }
}
