package com.calroren.superpainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of the pen stroke size and color.
 */
public class PenSizeView extends View {
    /**
     * Previews a stroke whose width is the pen size in pixels.
     */
    int strokeSize = 8;
    int color = 0xff0000ff;

    public PenSizeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int w = getWidth();
        // draw a background
        canvas.drawColor(0xffcccccc);
        // draw a line
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeSize);
        // Leaves a tenth of the width on each side. Example: width 200 draws from 20 to 180 at
        // half height.
        final int margin = w / 10;
        canvas.drawLine(margin, getHeight() / 2, w - margin, getHeight() / 2,
                paint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Set the size of the line that will be shown.
     *
     * @param size the size to set
     */
    public void setSize(final int size) {
        // Setters invalidate so the preview redraws with the new value.
        strokeSize = size;
        invalidate();
    }

    /**
     * Set the color of the line that will be shown.
     *
     * @param color the color to set
     */
    public void setColor(final int color) {
        this.color = color;
        invalidate();
    }
}
