/*
 * Draws a translucent white frame around the edges of the view, made of four rectangles that meet
 * without overlapping: full-width strips at the top and bottom and side strips between them.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraFrameView extends View {

    public CameraFrameView(Context context) {
        super(context);
    }

    public CameraFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int W = getWidth();
        int H = getHeight();
        // The band is one twelfth of the shorter side; on a 1080x1920 view it is 90 pixels thick,
        // with alpha 64 of 255.
        int H2 = Math.min(W, H) / 12;

        Paint p = new Paint();
        p.setStrokeWidth(2);

        p.setColor(Color.argb(64, 255,255,255));
        p.setStyle(Paint.Style.FILL);

        // top rectangle
        canvas.drawRect(0,0,W, H2, p);

        // left rectangle
        canvas.drawRect(0,H2,H2, H-H2, p);

        // right rectangle
        canvas.drawRect(W-H2,H2,W, H-H2, p);

        // bottom rectangle
        canvas.drawRect(0,H-H2,W, H, p);
    }
}
