/*
 * Draws a signature or stamp bitmap over a zoomable image and lets the user drag it or resize it
 * from its corners. Its frame is the bounds rectangle of the signature, or of the stamp when no
 * signature is set, kept in image coordinates. Drawing and hit tests map that frame to the screen
 * with getImageMatrix, and drags map screen rectangles back through the inverse matrix into the
 * same rectangle. setSignature or setStamp loads the bitmap, init installs a touch listener that
 * routes events to handleTouch, and onDraw paints the bitmap and handles above the base image.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public class StampOverlayView extends ZoomImageView {

    Signature signature = null;
    Stamp stamp = null;

    Bitmap bitmap = null;

    /**
     * Blue marks the frame and the idle handles, red the handle being dragged; the light shades
     * are the gradient centers.
     */
    private final int blueColor = Color.rgb(0x00, 0x00, 0xff);
    private final int redColor = Color.rgb(0xff, 0x00, 0x00);

    private final int lightBlueColor = Color.rgb(0xc0, 0xc0, 0xff);
    private final int lightRedColor = Color.rgb(0xff, 0xc0, 0xc0);

    /**
     * In density-independent units: init multiplies it by the display density, so density 2 gives
     * a 12 px radius.
     */
    final float initialHandleRadius = 6.0f;
    final float handleStrokeWidth = 16.0f;
    /**
     * In screen pixels, not scaled: touches up to this far outside the frame still hit it, and a
     * band this wide on either side of each edge resizes instead of moving.
     */
    final float touchMargin = 20.0f;

    float handleRadius; // set by init from the base constructor; an initializer would undo it

    /**
     * -1 when no corner is grabbed, otherwise 0 to 3 for top-left, top-right, bottom-right,
     * bottom-left, the same order in which drawHandles walks the corners.
     */
    private int activeHandle = -1;
    /**
     * Holds DRAGMODE_MOVE_STAMP or DRAGMODE_RESIZE_STAMP while a drag is active; the handle
     * constants index activeHandle, not this field.
     */
    int dragMode = DRAGMODE_NONE;

    private static final int DRAGMODE_NONE = 0;
    private static final int DRAGMODE_HANDLE_TOP_LEFT = 0;
    private static final int DRAGMODE_HANDLE_TOP_RIGHT = 1;
    private static final int DRAGMODE_HANDLE_BOTTOM_RIGHT = 2;
    private static final int DRAGMODE_HANDLE_BOTTOM_LEFT = 3;
    private static final int DRAGMODE_MOVE_STAMP = 4;
    private static final int DRAGMODE_RESIZE_STAMP = 5;

    /**
     * Touch point and on-screen frame captured at ACTION_DOWN; each move is computed from these,
     * so the result depends on the total movement since the press and not on earlier move events.
     */
    private float downX;
    private float downY;
    private RectF dragRect;

    public StampOverlayView(Context context)
    {
        super(context);
    }

    /**
     * Stretches the whole bitmap into the frame mapped to the screen, so it follows zoom and pan;
     * with no bitmap, neither the image nor the handles are drawn.
     */
    private void drawImage(Canvas canvas)
    {
        if ( bitmap == null )
            return;

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Matrix matrix = getImageMatrix();
        RectF dst = new RectF();

        matrix.mapRect(dst, (signature == null) ? stamp.bounds
                : signature.bounds);

        canvas.drawBitmap(bitmap, src, dst, paint);

        drawHandles(canvas);
    }

    /**
     * Returning false leaves the event to the view's own touch handling: with nothing to show,
     * during a zoom gesture, or for a press outside the frame.
     */
    private boolean handleTouch(MotionEvent event) {
        if (signature == null && stamp == null)
            return false;

        if (bitmap == null)
            return false;

        if (zoomMode != ZoomMode.NONE)
            return false;

        {
            // This is the model's own rectangle, so moves and resizes write into it in place.
            RectF cornerRect = ((signature == null) ? stamp.bounds
                    : signature.bounds);

            if (cornerRect == null)
                return false;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                Matrix matrix = getImageMatrix();

                RectF cornerRect2 = new RectF();
                matrix.mapRect(cornerRect2, cornerRect);

                RectF cornerRect3;

                cornerRect3 = new RectF(cornerRect2);
                cornerRect3.top -= touchMargin;
                cornerRect3.left -= touchMargin;
                cornerRect3.right += touchMargin;
                cornerRect3.bottom += touchMargin;

                activeHandle = -1;

                float pointX = event.getX();
                float pointY = event.getY();

                if (!cornerRect3.contains(pointX, pointY)) {
                    return false;
                }

                downX = pointX;
                downY = pointY;

                dragRect = new RectF(cornerRect2);

                {
                    // For a frame mapped to (100,100)-(300,200), the hit area runs from (80,80) to
                    // (320,220) and the move area from (120,120) to (280,180): a press at
                    // (150,150) moves the frame, while one at (105,190) resizes it. A frame under
                    // 40 px on a side leaves this inner rectangle empty, and an empty rectangle
                    // contains no point, so every hit resizes.
                    RectF cornerRect4 = new RectF(cornerRect2);
                    cornerRect4.top += touchMargin;
                    cornerRect4.left += touchMargin;
                    cornerRect4.right -= touchMargin;
                    cornerRect4.bottom -= touchMargin;

                    if (cornerRect4.contains(pointX, pointY)) {
                        dragMode = DRAGMODE_MOVE_STAMP;
                        return true;
                    }
                }

                dragMode = DRAGMODE_RESIZE_STAMP;

                float top = cornerRect2.top;
                float left = cornerRect2.left;
                float right = cornerRect2.right;
                float bottom = cornerRect2.bottom;

                // squared distances to the four corners; the nearest becomes the active handle
                float[] values = new float[4];

                values[0] = (pointX - left) * (pointX - left) + (pointY - top)
                        * (pointY - top);
                values[1] = (pointX - right) * (pointX - right) + (pointY - top)
                        * (pointY - top);
                values[2] = (pointX - right) * (pointX - right)
                        + (pointY - bottom) * (pointY - bottom);
                values[3] = (pointX - left) * (pointX - left) + (pointY - bottom)
                        * (pointY - bottom);

                float min = 100000000.0f;

                // Only a strictly smaller value replaces min, so ties keep the lower index. For a
                // press at (105,190), top-left gives 25+8100=8125 and bottom-left 25+100=125, so
                // handle 3, bottom-left, is chosen.
                for (int i = 0; i < 4; ++i) {
                    if (values[i] < min) {
                        min = values[i];
                        activeHandle = i;
                    }
                }

                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (dragMode == DRAGMODE_MOVE_STAMP
                        || dragMode == DRAGMODE_RESIZE_STAMP) {

                    // Resetting activeHandle draws every handle blue again on the next redraw.
                    activeHandle = -1;
                    dragMode = DRAGMODE_NONE;
                    invalidate();

                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dragMode == DRAGMODE_MOVE_STAMP) {

                    Matrix matrix = getImageMatrix();

                    Matrix inverse = new Matrix();
                    matrix.invert(inverse);

                    RectF dragCornerRect = new RectF(dragRect);

                    // Offsets the frame captured at the press by the total movement, then maps it
                    // back to image coordinates.
                    dragCornerRect.offset(event.getX() - downX, event.getY()
                            - downY);

                    inverse.mapRect(cornerRect, dragCornerRect);

                    invalidate();

                    return true;
                } else if (dragMode == DRAGMODE_RESIZE_STAMP) {

                    Matrix matrix = getImageMatrix();

                    Matrix inverse = new Matrix();
                    matrix.invert(inverse);

                    RectF dragCornerRect = new RectF(dragRect);

                    float deltax = event.getX() - downX;
                    float deltay = event.getY() - downY;
                    
                    float w = 0, h = 0;
                    
                    // The corner opposite activeHandle stays fixed, and the sides next to the
                    // dragged corner follow the movement, so dragging the top-left handle left or
                    // up (a negative delta) enlarges the frame.
                    switch (activeHandle) {
                    case DRAGMODE_HANDLE_BOTTOM_RIGHT:
                        w = dragCornerRect.width() + deltax;
                        h = dragCornerRect.height() + deltay;
                        break;
                    case DRAGMODE_HANDLE_BOTTOM_LEFT:
                        w = dragCornerRect.width() - deltax;
                        h = dragCornerRect.height() + deltay;
                        break;
                    case DRAGMODE_HANDLE_TOP_RIGHT:
                        w = dragCornerRect.width() + deltax;
                        h = dragCornerRect.height() - deltay;
                        break;
                    case DRAGMODE_HANDLE_TOP_LEFT:
                        w = dragCornerRect.width() - deltax;
                        h = dragCornerRect.height() - deltay;
                        break;
                    }
                    
                    // keep the bitmap's aspect ratio
                    if (bitmap.getHeight() * w > bitmap.getWidth() * h)
                        w = bitmap.getWidth() * h / bitmap.getHeight();
                    else 
                        h = bitmap.getHeight() * w / bitmap.getWidth();

                    // The aspect fit above shrinks whichever side is too large: a bitmap of
                    // 200x100 in a 100x50 frame, dragged bottom-right by (40,10), gives w=140 and
                    // h=60; 100*140 > 200*60, so w becomes 120 and the frame 120x60, placed here
                    // against the fixed corner.
                    switch (activeHandle) {
                    case DRAGMODE_HANDLE_BOTTOM_RIGHT:
                        dragCornerRect.right = dragCornerRect.left + w;
                        dragCornerRect.bottom = dragCornerRect.top + h;
                        break;
                    case DRAGMODE_HANDLE_BOTTOM_LEFT:
                        dragCornerRect.left = dragCornerRect.right - w;
                        dragCornerRect.bottom = dragCornerRect.top + h;
                        break;
                    case DRAGMODE_HANDLE_TOP_RIGHT:
                        dragCornerRect.right = dragCornerRect.left + w;
                        dragCornerRect.top = dragCornerRect.bottom - h;
                        break;
                    case DRAGMODE_HANDLE_TOP_LEFT:
                        dragCornerRect.left = dragCornerRect.right - w;
                        dragCornerRect.top = dragCornerRect.bottom - h;
                        break;
                    }

                    inverse.mapRect(cornerRect, dragCornerRect);

                    invalidate();

                    return true;
                }
                return false;
            }
            }
        }

        return false;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // The handle size in pixels comes from the base context's display density; the cast needs
        // the context to be a ContextWrapper, such as an Activity.
        handleRadius = initialHandleRadius
                * ((ContextWrapper) context).getBaseContext().getResources()
                .getDisplayMetrics().density;

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
    }

    /**
     * For each corner in the order top-left, top-right, bottom-right, bottom-left, draws the
     * dashed edge to the next corner (the last wraps to the first) and then a pie-shaped handle at
     * that corner.
     */
    protected void drawHandles(Canvas canvas) {
        RectF cornerRect = ((signature == null) ? stamp.bounds
                : signature.bounds);

        if (cornerRect == null)
            return;

        float top = cornerRect.top;
        float left = cornerRect.left;
        float right = cornerRect.right;
        float bottom = cornerRect.bottom;

        // Four x,y pairs, mapped together to screen space so the outline follows zoom and pan.
        float[] values = { left, top, right, top, right, bottom, left, bottom };

        Matrix matrix = getImageMatrix();
        matrix.mapPoints(values);

        Paint sherpa = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint filler = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Dashes of 3 px on and 3 px off, drawn 2 px wide.
        DashPathEffect dashes = new DashPathEffect(new float[] { 3.0f, 3.0f },
                1.0f);

        for (int side = 0; side < 4; ++side) {
            sherpa.setColor(blueColor);
            sherpa.setPathEffect(dashes);
            sherpa.setStrokeWidth(1.0f + 1.0f);

            float startX = values[side * 2];
            float startY = values[side * 2 + 1];
            float stopX;
            float stopY;

            if (side == 3) {
                stopX = values[0];
                stopY = values[1];
            } else {
                stopX = values[(side + 1) * 2];
                stopY = values[(side + 1) * 2 + 1];
            }

            canvas.drawLine(startX, startY, stopX, stopY, sherpa);

            float start = 0;
            float sweep = 0;

            // each corner handle leaves out the quarter facing the inside of the frame
            switch (side) {
            // Angles start at 3 o'clock and run clockwise: top-left spans 90 to 360 and leaves out
            // 0 to 90, the quadrant toward the lower right.
            case DRAGMODE_HANDLE_TOP_LEFT:
                start = 90;
                sweep = 270.0f;
                break;
            case DRAGMODE_HANDLE_TOP_RIGHT:
                start = 180;
                sweep = 270.0f;
                break;
            case DRAGMODE_HANDLE_BOTTOM_RIGHT:
                start = 270;
                sweep = 270.0f;
                break;
            case DRAGMODE_HANDLE_BOTTOM_LEFT:
                start = 0;
                sweep = 270.0f;
                break;
            }

            sherpa.setPathEffect(null);
            sherpa.setStrokeWidth(handleStrokeWidth);

            // The grabbed corner gets a red gradient and the others blue; each runs from the light
            // shade at the corner to the full color at handleRadius.
            if (side == activeHandle) {
                sherpa.setColor(redColor);

                RadialGradient shader = new RadialGradient(startX, startY,
                        handleRadius, lightRedColor, redColor,
                        Shader.TileMode.MIRROR);

                filler.setShader(shader);
            } else {
                RadialGradient shader = new RadialGradient(startX, startY,
                        handleRadius, lightBlueColor, blueColor,
                        Shader.TileMode.MIRROR);

                filler.setShader(shader);
            }

            RectF oval = new RectF(startX - handleRadius, startY - handleRadius,
                    startX + handleRadius, startY + handleRadius);

            // useCenter set to true makes a filled pie slice instead of an open arc.
            canvas.drawArc(oval, start, sweep, true, filler);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stamp and handles are painted after the base image so that they sit on top.
        super.onDraw(canvas);
        drawImage(canvas);
    }

    /**
     * Loads the signature's bitmap, or drops the bitmap on null; stamp is left as it is, and while
     * a signature is set its bounds are the ones used.
     */
    public void setSignature(Signature sig) {
        signature = sig;
        if ( sig != null)
            bitmap = sig.loadBitmap();
        else
            bitmap = null;
        invalidate();
    }

    /**
     * Decodes the stamp's bitmap, or drops the bitmap on null; signature is left as it is, so if
     * one is set, its bounds still frame this bitmap.
     */
    public void setStamp(Stamp st) {
        stamp = st;
        if ( st != null )
            bitmap = st.decodeBitmap();
        else
            bitmap = null;
        invalidate();
    }
}
