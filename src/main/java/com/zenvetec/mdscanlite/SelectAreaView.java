/*
 * Shows a bitmap and lets the user drag a four-corner selection quad over it, with extra handles
 * at each edge midpoint that move a whole edge. Corners are kept in units of 0 to 10000 across the
 * bitmap's width and height. For drawing and hit-testing they become bitmap pixels and then view
 * pixels through the image matrix, and they go back through the inverted matrix when a finger
 * drags a handle. A touch-down picks the nearest handle, each move rewrites mCorners and
 * recomputes the midpoints, and lifting clears the selection. While a corner is held, the inner
 * Magnifier shows a zoomed loupe, or, when no magnifier exists, the whole image is zoomed around
 * the handle. rotateBy turns the bitmap, and rotateCorners turns the stored quad separately to
 * match it.
 */
package com.zenvetec.mdscanlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SelectAreaView extends ImageView {

    /**
     * No-op listener used until a context implementing SelectListener is found, so mListener is
     * never null and calls on it need no check.
     */
    private static SelectListener EMPTY_LISTENER = new SelectListener() {
        public void onAction(SelectAreaActivity.SelectAreaMode action) {
        }
    };
    private SelectListener mListener = EMPTY_LISTENER;

    private final int LINECOLOR = Color.rgb(0, 0, 255);
    private final int SELECTEDLINECOLOR = Color.rgb(255, 0, 0);
    private final int FILLCOLOR = Color.rgb(192, 192, 255);
    private final int SELECTEDFILLCOLOR = Color.rgb(255, 192, 192);

    /**
     * Index into mCorners of the handle being dragged: 0 to 3 for a corner, 4 to 7 for an edge
     * midpoint, -1 for none. findNearestCorner sets it on touch-down, and touch-up resets it to
     * -1.
     */
    private int mSelectedIndex = -1;

    /**
     * Pivot in view pixels for the zoom applied on touch-down; touch-up scales around the same
     * point to apply the inverse.
     */
    private float[] touchPoint = new float[2];

    // four corners followed by the four edge midpoints
    private Point[] mCorners = new Point[8];
    /**
     * Rotation in degrees summed by rotateBy and reset to 0 by setImageBitmap; Java's % keeps the
     * sign, so the value stays between -359 and 359.
     */
    private int mAngle = 0;

    /**
     * Size in pixels of the current bitmap, used in every conversion between the 0..10000 corner
     * units and bitmap pixels.
     */
    private int bmWidth;
    private int bmHeight;

    /**
     * Image matrix captured on the first touch-down; it is the base for the zoom and unzoom
     * matrices and supplies the scale read by Magnifier.show.
     */
    private Matrix matrix;

    /**
     * Whole-image zoom factor applied on touch-down when there is no magnifier; touch-up applies
     * 1/1.5.
     */
    final float matrixScale = 1.5f;

    /**
     * Held handle's position in corner units at touch-down. Each move adds the finger's total
     * offset from downx/downy to this start point, so rounding does not build up across move
     * events.
     */
    private Point grab;
    private float downx;
    private float downy;

    /**
     * Handle radius in dp, turned into pixels in the constructor, e.g. 12 dp at density 2.0 gives
     * 24 px.
     */
    private final float HANDLE_RADIUS_DP = 12.0f;

    private float handleRadius;
    private final float DEF_HANDLE_SIZE = 8.0f;

    /**
     * Bitmap currently shown; this view recycles it when rotateBy replaces it or setImageBitmap is
     * given null.
     */
    private Bitmap mBitmap = null;

    /**
     * A magnifier exists only while enabled and a bitmap is set. It is rebuilt whenever the bitmap
     * changes because its shader wraps that specific bitmap.
     */
    private boolean magnifierEnabled = true;
    Magnifier magnifier = null;

    /**
     * When false, midpoint handles are neither drawn nor hit-tested.
     */
    boolean midpointHandlesEnabled = true;

    /**
     * Adopts the context as listener when it implements SelectListener, and uses matrix scaling so
     * setImageMatrix controls placement. The cast to ContextWrapper throws ClassCastException for
     * other contexts. All eight Points are allocated here because setCorners and the drag code
     * write into existing objects.
     */
    @SuppressLint("NewApi")
    public SelectAreaView(Context context) {
        super(context);

        if (context instanceof SelectListener) {
            mListener = (SelectListener) context;
        }

        setScaleType(ImageView.ScaleType.MATRIX);

        setFocusable(true);
        setFocusableInTouchMode(true);
        try {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); // may be missing on older platforms
        } catch (NoSuchMethodError e) {
        }

        // get the density of the display we're using.
        DisplayMetrics dm = ((ContextWrapper) context).getBaseContext().getResources()
                .getDisplayMetrics();
        handleRadius = HANDLE_RADIUS_DP * dm.density;

        int max = mCorners.length;
        for (int i = 0; i < max; i++) {
            mCorners[i] = new Point();
        }
    }

    /**
     * Inflation constructor with the same setup as the one-argument form.
     */
    @SuppressLint("NewApi")
    public SelectAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (context instanceof SelectListener) {
            mListener = (SelectListener) context;
        }

        setScaleType(ScaleType.MATRIX);

        setFocusable(true);
        setFocusableInTouchMode(true);
        try {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); // may be missing on older platforms
        } catch (NoSuchMethodError e) {
        }

        // get the density of the display we're using.
        DisplayMetrics dm = ((ContextWrapper)context).getBaseContext().getResources().getDisplayMetrics();
        handleRadius = HANDLE_RADIUS_DP * dm.density;

        int max = mCorners.length;
        for (int i = 0; i < max; i++) {
            mCorners[i] = new Point();
        }
    }

    /**
     * Replaces the bitmap and resets the angle, and a non-null bitmap gets a fresh magnifier. Null
     * releases the old bitmap, and the magnifier is dropped before the recycle since its shader
     * refers to that bitmap. Corners are left unchanged.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {

        super.setImageBitmap(bm);

        mAngle = 0;

        if (bm != null) {
            mBitmap = bm;
            bmWidth = bm.getWidth();
            bmHeight = bm.getHeight();
            if (magnifierEnabled) {
                magnifier = new Magnifier();
            }
        } else {
            if (mBitmap != null) {
                magnifier = null;
                mBitmap.recycle();
                mBitmap = null;
                System.gc();
                System.runFinalization();
                System.gc();
            }
        }
    }

    /**
     * Sets handles 4 to 6 to the integer average of corners i and i+1, and handle 7 to that of
     * corners 3 and 0; e.g. corners (0,0) and (10000,0) put handle 4 at (5000,0). Must run after
     * any corner change so drawing and hit-testing see matching midpoints.
     */
    private void updateMidpoints() {
        for (int i=0; i<3; i++) {
            mCorners[i+4].x = (mCorners[i].x + mCorners[i+1].x)/2;
            mCorners[i+4].y = (mCorners[i].y + mCorners[i+1].y)/2;
        }
        mCorners[7].x = (mCorners[3].x + mCorners[0].x)/2;
        mCorners[7].y = (mCorners[3].y + mCorners[0].y)/2;
    }

    /**
     * Copies the first four points as corner units. The array needs four non-null entries;
     * otherwise the exception ends the copy silently partway and the midpoints are not refreshed.
     */
    public void setCorners(Point[] pts) {
        try {
            for (int i = 0; i < 4; i++) {
                mCorners[i].x = pts[i].x;
                mCorners[i].y = pts[i].y;
            }

            updateMidpoints();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the four corners into the caller's existing Points; a shorter array or a null entry
     * stops the copy partway without error.
     */
    public void getCorners(Point[] pts) {
        try {
            for (int i = 0; i < 4; i++) {
                pts[i].x = mCorners[i].x;
                pts[i].y = mCorners[i].y;
            }
        } catch (Exception e) {
        }
    }

    public int getAngle() {
        return mAngle;
    }

    /**
     * Down selects a handle and zooms, move updates the held handle, and up or cancel applies the
     * inverse zoom and clears the selection. Down and up return true only once a matrix is
     * available; all other paths fall through to the ImageView handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale;
        Matrix newMap;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (matrix == null)
                    matrix = getImageMatrix();
                if (matrix != null) {
                    newMap = new Matrix(matrix);

                    // With a magnifier the image stays at scale 1 and the loupe zooms; without one
                    // the view zooms by 1.5.
                    scale = magnifier != null ? 1.0f : matrixScale;

                    downx = event.getX();
                    downy = event.getY();

                    setScaleType(ScaleType.MATRIX);

                    findNearestCorner(event.getX(), event.getY());

                    touchPoint[0] = event.getX();
                    touchPoint[1] = event.getY();

                    // With a handle held, the pivot becomes that handle's view position instead of
                    // the raw touch, so the handle stays in place as the image scales around it.
                    if (mSelectedIndex >= 0) {
                        grab = new Point(mCorners[mSelectedIndex].x, mCorners[mSelectedIndex].y);
                        // Integer math from corner units to bitmap pixels, e.g. x 2500 on a 2000
                        // px wide bitmap gives 500, which mapPoints then turns into view pixels.
                        touchPoint[0] = mCorners[mSelectedIndex].x * bmWidth / 10000;
                        touchPoint[1] = mCorners[mSelectedIndex].y * bmHeight / 10000;
                        matrix.mapPoints(touchPoint);
                    }

                    newMap.postScale(scale, scale, touchPoint[0], touchPoint[1]);
                    setImageMatrix(newMap);

                    if (magnifier != null && mSelectedIndex >= 0 && mSelectedIndex < 4) {
                        magnifier.show(event.getX(), event.getY());
                        magnifier.updateLoupe();
                    }

                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (matrix != null) {
                    newMap = new Matrix(matrix);

                    // Applies the inverse of the down zoom around the pivot stored on down; the
                    // scale is 1.0 when the magnifier did the zooming.
                    scale = magnifier != null ? 1.0f : 1.0f / matrixScale;

                    newMap.postScale(scale, scale, touchPoint[0], touchPoint[1]);
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(newMap);

                    if (magnifier != null && mSelectedIndex >= 0 && mSelectedIndex < 4) {
                        magnifier.hide();
                    }

                    mSelectedIndex = -1;

                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Maps the start point to view pixels, adds the finger offset, then maps back
                // through the inverted current matrix to bitmap pixels. If the matrix cannot be
                // inverted, the event changes nothing.
                if (mSelectedIndex != -1) {
                    newMap = new Matrix();
                    if (getImageMatrix().invert(newMap)) {

                        float newPointPos[] = new float[2];
                        newPointPos[0] = (float) grab.x * bmWidth / 10000.0f;
                        newPointPos[1] = (float) grab.y * bmHeight / 10000.0f;
                        getImageMatrix().mapPoints(newPointPos);
                        newPointPos[0] += event.getX() - downx;
                        newPointPos[1] += event.getY() - downy;
                        newMap.mapPoints(newPointPos);

                        if (mSelectedIndex < 4) {
                            // adjust corner
                            mCorners[mSelectedIndex].x = (int) (10000.0f * newPointPos[0] / bmWidth);
                            mCorners[mSelectedIndex].y = (int) (10000.0f * newPointPos[1] / bmHeight);
                        } else {
                            // adjust middle
                            int x = (int) (10000.0f * newPointPos[0] / bmWidth) - mCorners[mSelectedIndex].x;
                            int y = (int) (10000.0f * newPointPos[1] / bmHeight) - mCorners[mSelectedIndex].y;
                            // The gap between the new and current midpoint shifts both ends of its
                            // edge. Handle 4 moves corners 0 and 1, 5 moves 1 and 2, 6 moves 2 and
                            // 3, and 7 wraps to 3 and 0; e.g. dragging handle 5 right by 100 units
                            // adds 100 to the x of corners 1 and 2.
                            if (mSelectedIndex != 7) {
                                mCorners[mSelectedIndex-4].x += x;
                                mCorners[mSelectedIndex-3].x += x;
                                mCorners[mSelectedIndex-4].y += y;
                                mCorners[mSelectedIndex-3].y += y;
                            } else {
                                mCorners[0].x += x;
                                mCorners[3].x += x;
                                mCorners[0].y += y;
                                mCorners[3].y += y;
                            }
                        }

                        updateMidpoints();

                        if (magnifier != null && mSelectedIndex >= 0 && mSelectedIndex < 4) {
                            magnifier.updateLoupe();
                        }

                        invalidate();
                        // The listener gets RESET after every applied move step.
                        mListener.onAction(SelectAreaActivity.SelectAreaMode.RESET);
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Fits the bitmap into 90% of the new view size, keeping its aspect ratio, and centres it.
     * E.g. a 1000x800 view gives an inner 900x720; for a 2000x1000 bitmap, 1000*900 is not greater
     * than 2000*720, so scale = 900/2000 = 0.45, giving 900x450 at dx 50, dy 175.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        Matrix newMatrix = new Matrix();

        int innerWidth = width - width / 10;
        int innerHeight = height - height / 10;

        float scale;
        // Cross-multiplied aspect test: true when the bitmap is relatively taller than the inner
        // area, so height limits the scale.
        if((bmHeight * innerWidth) > (bmWidth * innerHeight)) {
            scale = (float) innerHeight / (float) bmHeight;
        } else {
            scale = (float) innerWidth / (float) bmWidth;
        }

        newMatrix.postScale(scale, scale);

        float dx = (width - scale * bmWidth) / 2.0f;
        float dy = (height - scale * bmHeight) / 2.0f;

        newMatrix.postTranslate(dx, dy);

        setImageMatrix(newMatrix);
    }

    /**
     * Same fit-and-centre calculation as onSizeChanged using the current view size, so callers can
     * restore the default placement on demand.
     */
    public void fitToView() {
        int width = getWidth();
        int height = getHeight();

        Matrix newMatrix = new Matrix();

        int innerWidth = width - width / 10;
        int innerHeight = height - height / 10;

        float scale;
        if((bmHeight * innerWidth) > (bmWidth * innerHeight)) {
            scale = (float) innerHeight / (float) bmHeight;
        } else {
            scale = (float) innerWidth / (float) bmWidth;
        }

        newMatrix.postScale(scale, scale);

        float dx = (width - scale * bmWidth) / 2.0f;
        float dy = (height - scale * bmHeight) / 2.0f;

        newMatrix.postTranslate(dx, dy);

        setImageMatrix(newMatrix);
    }

    /**
     * Converts all eight handles to view pixels in one mapPoints call, then draws the dashed
     * edges, the corner handles and, if enabled, the midpoint handles.
     */
    protected void drawSelection(Canvas canvas) {

        if (mCorners[0] == null || mBitmap == null) return;

        float pts[] = new float[2 * 8];

        for (int i = 0; i < 8; i++) {
            pts[i * 2] = (float) mCorners[i].x * bmWidth / 10000.0f;
            pts[i * 2 + 1] = (float) mCorners[i].y * bmHeight / 10000.0f;
        }

        this.getImageMatrix().mapPoints(pts);

        Paint fillPaint, paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashPathEffect dpe = new DashPathEffect(new float[]{3, 3}, 1);

        // corner circles
        for (int i = 0; i < 4; i++) {
            paint.setColor(LINECOLOR);
            paint.setPathEffect(dpe);
            paint.setStrokeWidth(2);

            float x1, y1, x2, y2;

            x1 = pts[i * 2];
            y1 = pts[i * 2 + 1];

            // The fourth edge closes the quad from corner 3 back to corner 0.
            if (i == 3) {
                x2 = pts[0];
                y2 = pts[1];
            } else {
                x2 = pts[(i + 1) * 2];
                y2 = pts[(i + 1) * 2 + 1];
            }

            canvas.drawLine(x1, y1, x2, y2, paint);

            float startAngle=0.0f, sweepAngle=0.0f;

            // Each corner is a 270-degree wedge. Angles run clockwise from the positive x axis
            // with y pointing down, so corner 0, starting at 90, leaves out the 0-to-90 quarter
            // below and right of its point; each next corner turns the gap by another 90 degrees.
            switch(i) {
                case 0: startAngle = 90.0f; sweepAngle = 270.0f; break;
                case 1: startAngle = 180.0f; sweepAngle = 270.0f; break;
                case 2: startAngle = 270.0f; sweepAngle = 270.0f; break;
                case 3: startAngle = 0.0f; sweepAngle = 270.0f; break;
            }

            paint.setPathEffect(null);
            paint.setStrokeWidth(8);
            RadialGradient rg;
            // The selected handle uses the red gradient pair; past handleRadius the gradient
            // repeats mirrored.
            if (i == mSelectedIndex) {
                paint.setColor(SELECTEDLINECOLOR);
                rg = new RadialGradient(x1, y1, handleRadius, SELECTEDFILLCOLOR, SELECTEDLINECOLOR, Shader.TileMode.MIRROR);
            } else {
                rg = new RadialGradient(x1, y1, handleRadius, FILLCOLOR, LINECOLOR, Shader.TileMode.MIRROR);
            }
            fillPaint.setShader(rg);

            RectF rectF = new RectF(x1 - handleRadius, y1 - handleRadius, x1 + handleRadius, y1 + handleRadius);
            canvas.drawArc(rectF, startAngle, sweepAngle, true, fillPaint);
        }

        if (!midpointHandlesEnabled)
            return;

        // midpoint half circles
        for (int i = 4; i < 8; i++) {
            float x1, y1;

            x1 = pts[i * 2];
            y1 = pts[i * 2 + 1];

            paint.setPathEffect(null);
            paint.setStrokeWidth(8);
            RadialGradient rg;
            if (i == mSelectedIndex) {
                paint.setColor(SELECTEDLINECOLOR);
                rg = new RadialGradient(x1, y1, handleRadius, SELECTEDFILLCOLOR, SELECTEDLINECOLOR, Shader.TileMode.MIRROR);
            } else {
                rg = new RadialGradient(x1, y1, handleRadius, FILLCOLOR, LINECOLOR, Shader.TileMode.MIRROR);
            }
            fillPaint.setShader(rg);

            RectF rectF = new RectF(x1 - handleRadius, y1 - handleRadius, x1 + handleRadius, y1 + handleRadius);

            float startAngle=0.0f, sweepAngle=0.0f;

            // Midpoints are half discs: handle 4 sweeps from 180 through 270 to 360, covering the
            // half above its point, and each next handle turns that by 90 degrees.
            switch(i) {
                case 4: startAngle = 180.0f; sweepAngle = 180.0f; break;
                case 5: startAngle = 270.0f; sweepAngle = 180.0f; break;
                case 6: startAngle = 0.0f; sweepAngle = 180.0f; break;
                case 7: startAngle = 90.0f; sweepAngle = 180.0f; break;
            }

            canvas.drawArc(rectF, startAngle, sweepAngle, true, fillPaint);
        }
    }

    /**
     * Hit test in view pixels by squared distance. The start value 16777216 is 4096 squared, so a
     * handle more than 4096 px away is not picked, and on ties the lower index wins because only a
     * strictly smaller distance replaces the choice. Any exception leaves no selection.
     */
    private void findNearestCorner(float x, float y) {
        try {
            float minDist = 16777216.0f;
            int cornerIndex = -1;

            float pts[] = new float[2*8];

            for (int i = 0; i < 8; i++) {
                pts[i*2] = (float) mCorners[i].x * bmWidth / 10000.0f;
                pts[i*2+1] = (float) mCorners[i].y * bmHeight / 10000.0f;
            }

            this.getImageMatrix().mapPoints(pts);

            // Corners come first in the array, so limiting the loop to 4 skips every midpoint.
            int max = midpointHandlesEnabled ? 8 : 4;

            for (int i = 0; i < max; i++) {
                float dist = (pts[i*2] - x) * (pts[i*2] - x) + (pts[i*2+1] - y) * (pts[i*2+1] - y);
                if (dist < minDist) {
                    minDist = dist;
                    cornerIndex = i;
                }
            }

            mSelectedIndex = cornerIndex;
        } catch (Exception e) {
            mSelectedIndex = -1;
        }
    }

    /**
     * The magnifier is drawn last so the loupe covers the selection.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSelection(canvas);

        if (magnifier != null)
            magnifier.draw(canvas);
    }

    /**
     * Rotates the bitmap itself by thetaDeg with filtering and swaps it in; corners are untouched
     * and need rotateCorners. The magnifier is dropped before the old bitmap is recycled. bmWidth
     * and bmHeight are read from the new bitmap, which after a 90-degree turn has them swapped.
     */
    public void rotateBy(int thetaDeg) {
        if (mBitmap != null) {
            mAngle += thetaDeg;
            mAngle %= 360;

            Matrix matrix = new Matrix();

            matrix.postRotate(thetaDeg);

            Bitmap newBm = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true); // creates new bitmap

            super.setImageBitmap(newBm);

            magnifier = null;

            mBitmap.recycle();
            mBitmap = null;
            System.gc();
            System.runFinalization();
            System.gc();

            mBitmap = newBm;
            if (magnifierEnabled) {
                magnifier = new Magnifier();
            }

            bmWidth = newBm.getWidth();
            bmHeight = newBm.getHeight();
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Builds a magnifier at once only when a bitmap exists; otherwise setImageBitmap creates it
     * later if still enabled.
     */
    public void setMagnifierEnabled(boolean en) {
        magnifierEnabled = en;

        if (magnifierEnabled && mBitmap != null) {
            magnifier = new Magnifier();
        } else {
            magnifier = null;
        }
    }

    public void setMidpointHandlesEnabled(boolean en) {
        midpointHandlesEnabled = en;

        invalidate();
    }

    /**
     * Only 90, -90 or 270, and 180 change the quad, with 180 done as two clockwise steps; any
     * other angle leaves it unchanged.
     */
    public void rotateCorners(int angle) {
        if (angle == 90)
            rotateCornersClockwise();

        if (angle == -90 || angle == 270)
            rotateCornersCounterClockwise();

        if (angle == 180) {
            rotateCornersClockwise();
            rotateCornersClockwise();
        }
    }

    /**
     * A point (x, y) moves to (10000 - y, x), and each corner index takes the previous corner, so
     * old corner 3 at (1000, 9000) becomes corner 0 at (1000, 1000). The copy is needed because
     * later corners read values overwritten earlier in the same pass. With no corners yet, it sets
     * the full-image rectangle and returns.
     */
    private void rotateCornersClockwise() {
        if (mCorners == null || mCorners[0] == null) {
            if (mCorners == null) mCorners = new Point[4];
            mCorners[0] = new Point(0,0);
            mCorners[1] = new Point(10000,0);
            mCorners[2] = new Point(10000,10000);
            mCorners[3] = new Point(0,10000);
            return;
        }

        final Point[] cornerCopy = new Point[4];
        for (int i=0; i<4; i++) {
            cornerCopy[i] = new Point(mCorners[i]);
        }

        mCorners[0].x = 10000 - cornerCopy[3].y;
        mCorners[0].y = cornerCopy[3].x;

        mCorners[1].x = 10000 - cornerCopy[0].y;
        mCorners[1].y = cornerCopy[0].x;

        mCorners[2].x = 10000 - cornerCopy[1].y;
        mCorners[2].y = cornerCopy[1].x;

        mCorners[3].x = 10000 - cornerCopy[2].y;
        mCorners[3].y = cornerCopy[2].x;

        updateMidpoints();
    }

    /**
     * A point (x, y) moves to (y, 10000 - x), and each corner takes the next one, e.g. old corner
     * 1 at (9000, 1000) becomes corner 0 at (1000, 1000).
     */
    private void rotateCornersCounterClockwise() {
        if (mCorners == null || mCorners[0] == null) {
            if (mCorners == null) mCorners = new Point[4];
            mCorners[0] = new Point(0,0);
            mCorners[1] = new Point(10000,0);
            mCorners[2] = new Point(10000,10000);
            mCorners[3] = new Point(0,10000);
            return;
        }

        final Point[] cornerCopy = new Point[4];
        for (int i=0; i<4; i++) {
            cornerCopy[i] = new Point(mCorners[i]);
        }

        mCorners[0].x = cornerCopy[1].y;
        mCorners[0].y = 10000 - cornerCopy[1].x;

        mCorners[1].x = cornerCopy[2].y;
        mCorners[1].y = 10000 - cornerCopy[2].x;

        mCorners[2].x = cornerCopy[3].y;
        mCorners[2].y = 10000 - cornerCopy[3].x;

        mCorners[3].x = cornerCopy[0].y;
        mCorners[3].y = 10000 - cornerCopy[0].x;

        updateMidpoints();
    }

    /**
     * Loupe near the top of the view showing the bitmap around the held corner at 1.5 times the
     * current display scale. A BitmapShader of mBitmap fills a circle, and its local matrix places
     * the corner's pixel at the loupe centre. show must run before updateLoupe because it sets the
     * scale, radius and side limits that updateLoupe uses.
     */
    class Magnifier {
        final float zoom = 1.5f;

        BitmapShader shader;

        Bitmap crosshair;

        boolean visible = false;

        float loupeRadius;
        float loupeX;
        float loupeY;

        Matrix shaderMatrix;

        float matrixScale;

        Paint paint;

        boolean onRightSide;

        float maxX, minX;

        public Magnifier() {
            // Clamp tiling repeats the edge pixels when the loupe looks past the bitmap border.
            shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderMatrix = new Matrix();

            paint = new Paint();
            paint.setShader(shader);

            crosshair = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cross);
        }

        /**
         * Puts the loupe on the side away from the held corner. A corner in the right half (x
         * above 5000) sends it to the bitmap's left edge minus one radius, kept at least one
         * radius inside the view; otherwise it goes right by the same rule. onRightSide records
         * that the corner was in the right half.
         */
        private void positionLoupe() {
            if (mCorners[mSelectedIndex].x > 5000) {
                loupeX = Math.max(loupeRadius, minX);
                onRightSide = true;
            } else {
                loupeX = Math.min(getWidth()-loupeRadius, maxX);
                onRightSide = false;
            }
        }

        /**
         * Reads the display scale from the outer matrix field and sets the radius to one eighth of
         * the shorter view side by integer division, e.g. 1080 gives 135. The centre sits one
         * radius below the top, and minX/maxX come from mapping the bitmap's top corners to view
         * pixels.
         */
        void show(float x, float y) {
            float[] mapValue = new float[9];
            matrix.getValues(mapValue);
            matrixScale = mapValue[Matrix.MSCALE_X];

            loupeRadius = Math.min(getWidth(), getHeight()) / 8;
            loupeY = loupeRadius;

            visible = true;

            float pts[] = new float[4];

            pts[0] = 0.0f; pts[1] = 0.0f; // upper left
            pts[2] = mBitmap.getWidth(); pts[3] = 0; // upper right

            matrix.mapPoints(pts);

            maxX = pts[2] + loupeRadius;
            minX = pts[0] - loupeRadius;

            positionLoupe();
        }

        /**
         * After scaling by zscale the corner pixel sits at x * zscale, so translating by loupeX -
         * x * zscale moves it to loupeX. The loupe only switches sides when the corner is in the
         * top third and has crossed into the outer third on the loupe's side.
         */
        void updateLoupe() {
            if (mSelectedIndex == -1)
                return;

            float x = (float) mCorners[mSelectedIndex].x * bmWidth / 10000.0f;
            float y = (float) mCorners[mSelectedIndex].y * bmHeight / 10000.0f;

            shaderMatrix.reset();
            float zscale = matrixScale * zoom;

            if (mCorners[mSelectedIndex].y < 3333) {
                if (onRightSide) {
                    if (mCorners[mSelectedIndex].x < 3333) {
                        positionLoupe();
                    }
                }
                else
                {
                    if (mCorners[mSelectedIndex].x > 6666) {
                        positionLoupe();
                    }
                }
            }

            shaderMatrix.postScale(zscale, zscale);
            shaderMatrix.postTranslate(loupeX - x * zscale, loupeY - y * zscale);

            shader.setLocalMatrix(shaderMatrix);
        }

        /**
         * The crosshair is drawn at the centre with half-size r of one eighth of the radius, e.g.
         * radius 135 gives r 16 and a 32 px mark.
         */
        void draw(Canvas canvas) {
            if (visible) {
                canvas.drawCircle(loupeX, loupeY, loupeRadius, paint);

                Rect src = new Rect(0, 0, crosshair.getWidth(), crosshair.getHeight());
                int r = (int) (loupeRadius / 8);
                Rect dst = new Rect((int) loupeX-r, (int) loupeY-r, (int) loupeX+r, (int) loupeY+r);

                canvas.drawBitmap(crosshair, src, dst, null);
            }
        }

        void hide() {
            visible = false;
        }
    }

    /**
     * Callback for selection changes; this view sends RESET on each step of a drag.
     */
    public interface SelectListener {
        void onAction(SelectAreaActivity.SelectAreaMode mode);
    }
}
