/*
 * Draws a focus marker: an oval centred in the view whose size is a quarter of the shorter side.
 * Its colour and style follow the focus state: a translucent black outline for NORMAL, a green
 * outline for LOCKED and a filled red oval for UNFOCUSED.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {

    public FocusView(Context context) {
        super(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private MeteringRectangle[] meteringAreas = null;


    public enum FocusState {
        NORMAL, LOCKED, UNFOCUSED;
    }

    FocusState state = FocusState.NORMAL;

    /**
     * Only the field is set; the new colour shows on the next onDraw.
     */
    public void setfState(FocusState fstate) {
        state = fstate;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Paint p = new Paint();
        int color = 0;

        switch (state) {
            case NORMAL:
                color = Color.argb(120, 0,0, 0);
                break;
            case LOCKED:
                color = Color.argb(255, 0,255, 0);
                break;
            case UNFOCUSED:
                color = Color.argb(255, 255,0, 0);
                break;
        }

        p.setColor(color);
        p.setStrokeWidth(2);

        if (state != FocusState.UNFOCUSED) {
            p.setStyle(Paint.Style.STROKE);
        } else {
            p.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        int W = getWidth();
        int H = getHeight();

        // Example for a 1080x1920 view: S is 270, so the oval's bounds run from (405,825) to
        // (675,1095); the 2f divisor keeps odd differences from being truncated.
        int S = Math.min(W, H)/4;

        RectF oval = new RectF( (W-S)/2f, (H-S)/2f, (W+S)/2f, (H+S)/2f );

        canvas.drawOval(oval, p);

    }

}
