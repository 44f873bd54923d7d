/*
 * Paints a translucent white frame around the edges of the view, a twelfth of the shorter side
 * thick, and while showGrid is set overlays a rule-of-thirds grid of grey lines blended with XOR.
 */
package com.calroren.mycamera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CameraFrameView extends View {

    private boolean showGrid = true;

    public CameraFrameView( Context context, AttributeSet attrs){
        super(context,attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = this.getWidth() ;
        int h = this.getHeight();

        int i = 0;


        // Frame thickness: a 1080x1920 view gives l = 90, so the four rectangles leave a 900x1740
        // clear centre.
        int l = Math.min(w,h)/12;

        //Box
        Paint p = new Paint();
        p.setStrokeWidth(2);
        p.setColor(Color.argb(0x40, 255,255,255));
        p.setStyle(Paint.Style.FILL);

        canvas.drawRect(    0,  0, w  , l, p);
        canvas.drawRect(    0,  l, l  , h-l, p);
        canvas.drawRect(w-l,  l, w   , h-l, p);
        canvas.drawRect(    0,h-l, w  , h, p);

        if (showGrid) {
            //Grid
            p.setStrokeWidth(4);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
            p.setColor(Color.argb(0xff, 128, 128, 128));
            // i is assigned inside the argument list, and Java evaluates arguments left to right,
            // so both endpoints of each line reuse the same coordinate.
            canvas.drawLine(0, i = h / 3, w, i, p);
            canvas.drawLine(0, i = h * 2 / 3, w, i, p);
            canvas.drawLine(i = w / 3, 0, i, h, p);
            canvas.drawLine(i = w * 2 / 3, 0, i, h, p);
        }

    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        invalidate();
    }

}
