/*
 * Shows an image under a pinch-zoomable transform and records finger strokes drawn over it,
 * storing each stroke's path in drawable coordinates so it stays fixed to the image while the view
 * zooms or pans. Touch input runs from onTouchEvent through startStroke, continueStroke and
 * finishStroke, mapping view points back through inverseMatrix, so drawMatrix and its inverse must
 * be kept in step by setImageMatrix and centerImage whenever the transform changes. Finished
 * strokes sit in a list with a separate redo stack, and the listener hears of each change. Strokes
 * can be burned into the full-resolution bitmap as JPEG or exported alone as a cropped transparent
 * PNG.
 */
package com.galdatec.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvetec.mdscan.AppEnvironment;
import com.zenvetec.mdscan.SettingsPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PainterView extends ImageView {
    PainterListener listener;
    float scale;
    /**
     * Longest side, in pixels, a bitmap may have before setImageBitmap scales it down; bitmapScale
     * records that factor so saveToFile can map strokes back to the original pixels.
     */
    final int maxSize = 4096;
    float bitmapScale = 1.0f;
    Bitmap bitmap = null;


    /**
     * One continuous finger stroke; its path, start point and style width are all in drawable
     * coordinates, not view pixels.
     */
    class Stroke {
        Path path = null;
        PointF startPoint = null;
        StrokeStyle style = new StrokeStyle(defaultStyle);
        int pointCount;

        /**
         * The style is a fresh copy of defaultStyle taken at creation, so later style changes do
         * not recolor strokes already drawn. The path gets a zero-length segment so a single tap
         * still has bounds, and pointCount 1 makes drawStroke render it as a dot.
         */
        public Stroke(float x, float y) {
            // Apply mask to the color
            style.color = style.color  & style.mask;
            path = new Path();
            path.moveTo(x, y);
            path.lineTo(x, y);
            startPoint = new PointF(x, y);
            pointCount = 1;
        }

        public void addPoint(PointF newPoint) {
            path.lineTo(newPoint.x, newPoint.y);
            pointCount++;
        }

        int getPointCount() {
            return pointCount;
        }
    }

    static StrokeStyle defaultStyle = new StrokeStyle();
    // List of completed strokes:
    ArrayList<Stroke> strokes = null;
    // List of strokes available for redo
    ArrayList <Stroke> undoneStrokes = null;
    // Stroke being currently drawn:
    Stroke currentStroke;
    Paint paint = new Paint();
    Matrix drawMatrix = new Matrix();
    Matrix inverseMatrix = new Matrix();
    float minScale = 1.0f;

    Matrix savedMatrix = new Matrix();
    PointF scratchPoint = new PointF();
    PointF zoomCenter = new PointF();
    float zoomStartDistance = 1.0f;

    /**
     * 0 while drawing a stroke, 1 during a two-finger zoom.
     */
    int touchMode = 0;
    boolean needsFit = true;
    float maxScale = 1.5f;
    boolean demoMode = false;

    @SuppressLint("NewApi")
    public PainterView(Context context) {
        super(context);
        // Below API level 17 the view is drawn in a software layer; the catch covers releases
        // where setLayerType does not exist.
        if (android.os.Build.VERSION.SDK_INT < 17) {
            try {
               setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (java.lang.NoSuchMethodError e) {
                // Ignore
            }
        }
        init();
    }

    @SuppressLint("NewApi")
    public PainterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (android.os.Build.VERSION.SDK_INT < 17) {
            try {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (java.lang.NoSuchMethodError e) {
                // Ignore
            }
        }
        init();
    }

    public void setDemo(boolean v) {
        demoMode = v;
    }

    private void init() {
        strokes = new ArrayList<Stroke>();
        undoneStrokes = new ArrayList<Stroke>();
        // MATRIX scale type makes the ImageView draw the drawable through the matrix set by
        // setImageMatrix, the same one used to draw the strokes.
        setScaleType(ImageView.ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(0xffffffff);
    }

    /**
     * Computes the scale at which the whole drawable fits the view. For a 1080x1920 view and a
     * 4096x2048 drawable it is min(0.264, 0.9375) = 0.264, so the width limits it.
     */
    private void computeMinScale(int w, int h) {
        if ((w==0) || (h==0)            ) {
            minScale = 1;
            return;
        }
        Drawable d = getDrawable();
        if (d != null) {
            minScale = Math.min((float)w / (float)d.getIntrinsicWidth() ,(float)h / (float)d.getIntrinsicHeight());
        } else {
            minScale = 1;
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w==0) || (h==0)            ) {
            return;
        }

        if (getDrawable() != null) {
            // Checked before minScale is recomputed, so an image that was fitted at the old size
            // is fitted again at the new one rather than left zoomed.
            boolean atBottom = scale == minScale;
            computeMinScale(w, h);
            if ( needsFit || atBottom) {
                centerImage(w, h);
                needsFit = false;
            } else {
                drawMatrix.set(getImageMatrix());
                setImageMatrix(drawMatrix);
            }
        } else {
            // With no image the transform is whatever the ImageView holds, and the inverse is
            // refreshed from it so stroke input still maps correctly.
            minScale = 1;
            drawMatrix.set(getImageMatrix());
            drawMatrix.invert(inverseMatrix);
            float m[] = new float[9];
            drawMatrix.getValues(m);
            scale = m[0];
            if (demoMode)
                addDemoStroke(w,h);
        }

    }

    /**
     * Replaces all strokes with one horizontal line across the middle two thirds of the view; a
     * 600x400 view gives a line from (100,200) to (500,200).
     */
    public void addDemoStroke(int w, int h) {
        strokes.clear();
        Stroke s;
        s = new Stroke(w/6,h/2);
        s.addPoint(new PointF(5*w/6,h/2));
        strokes.add(s);
    }

    /**
     * Resets the transform to the fit scale and centers the drawable. With scale 0.264 and a
     * 4096x2048 drawable in a 1080x1920 view, the image is about 1080x540, so dx is 0 and dy is
     * (1920-540)/2 = 690.
     */
    private void centerImage(int w, int h) {
        Drawable d = getDrawable();
        if (d == null)
            return;

        scale = minScale;

        drawMatrix.reset();
        drawMatrix.postScale(scale,scale);

        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        float dx = ((float)(w - dw*scale)) / 2.0f;
        float dy = ((float)(h - dh*scale)) / 2.0f;
        drawMatrix.postTranslate(dx,dy);

        drawMatrix.invert(inverseMatrix);
        // A copy is passed so later edits to drawMatrix do not change the ImageView's matrix until
        // it is set again.
        super.setImageMatrix(new Matrix(drawMatrix));
    }

    @Override public boolean performClick () {
        super.performClick();
        return true;
    }

    /**
     * Distance between the first two pointers, used to measure how far apart the pinch fingers
     * are.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt( x * x + y * y);
    }

    private void getMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In demo mode no strokes are drawn and no zoom happens; the event goes to the default
        // ImageView handling.
        if (demoMode)
            return super.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startStroke(event.getX(), event.getY());

                return true;
            case MotionEvent.ACTION_MOVE:
                // Zoom replays from the matrix saved when the second finger went down, scaling by
                // the ratio of the current finger spacing to the starting spacing around the first
                // midpoint, then panning by how far the midpoint has moved. Spreading from 100 to
                // 150 pixels scales by 1.5.
                if (touchMode == 1) {
                    float newDist = getFingerSpacing(event);
                    if (newDist > 10f) {
                        drawMatrix.set(savedMatrix);
                        float scale = newDist / zoomStartDistance;
                        drawMatrix.postScale(scale,scale,zoomCenter.x, zoomCenter.y);
                        PointF midPoint = new PointF();
                        getMidpoint(midPoint, event);
                        float dx = midPoint.x - zoomCenter.x;
                        float dy = midPoint.y - zoomCenter.y;
                        drawMatrix.postTranslate(dx,dy);

                    }
                    // setImageMatrix then clamps the zoom and the panning and refreshes
                    // inverseMatrix.
                    setImageMatrix(drawMatrix);
                    invalidate();
                } else {
                    continueStroke(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any finger ends the stroke or the zoom; after a zoom currentStroke is null,
            // so further moves draw nothing until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                if (touchMode != 1)
                    finishStroke();
                touchMode  = 0;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                zoomStartDistance = getFingerSpacing(event);
                // Fingers closer than 10 pixels are not taken as a pinch; otherwise the stroke in
                // progress is dropped so the first finger's marks are not kept.
                if (zoomStartDistance > 10f) {
                    savedMatrix.set(drawMatrix);
                    getMidpoint(zoomCenter, event);
                    currentStroke = null;
                    touchMode = 1;
                }
                return true;

        }

        return false;
    }

    /**
     * Clamps the requested transform, refreshes the cached scale and inverseMatrix, and hands the
     * ImageView a copy. The scale is read from the matrix's x scale entry, so rotation or skew is
     * not expected.
     */
    public void setImageMatrix(Matrix matrix) {
        float m[] = new float[9];
        matrix.getValues(m);
        scale = m[0];

        Drawable d = getDrawable();
        if (d == null) {
            matrix.reset();
            super.setImageMatrix(matrix);
            matrix.getValues(m);
            scale = m[0];
            matrix.invert(inverseMatrix);
            return;
        }
        int w = getWidth();
        int h = getHeight();


        // Zoom above maxScale (1.5) is pulled back to it unless even the fit scale is larger, in
        // which case the fit scale wins below.
        if ((scale > maxScale) && (scale > minScale)) {
            float c = maxScale / scale;
            scale = maxScale;
            matrix.postScale(c, c);
        }


        // At or below the fit scale the image is simply refitted and centered, so it can never be
        // zoomed out smaller than the view.
        if (scale <= minScale) {
            centerImage(w, h);
            matrix.getValues(m);
            scale = m[0];
            matrix.invert(inverseMatrix);
        } else {
            //constrain translation
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();
            RectF matchRect = new RectF(0,0,dw,dh);

            matrix.mapRect(matchRect);
            float dx,dy;
            // An image narrower than the view is centered; a wider one is shifted so no gap shows
            // at either side. For a 1000-pixel view, an image 800 wide at left 50 moves by 50 to
            // left 100; one spanning -600 to 900 moves by 100 so its right edge meets the view's
            // edge.
            if (matchRect.width() < w) {
                dx = (w - matchRect.width()) /2.0f - matchRect.left;
            } else {
                dx = (matchRect.right < w) ? (w - matchRect.right) : 0;
                if (matchRect.left > 0)
                    dx = -matchRect.left;
            }

            // Same rule on the vertical axis.
            if (matchRect.height() < h) {
                dy = (h - matchRect.height()) /2.0f - matchRect.top;
            } else {
                dy = (matchRect.bottom < h) ? (h - matchRect.bottom) : 0;
                if (matchRect.top > 0)
                    dy = -matchRect.top;
            }

            matrix.postTranslate(dx, dy);
            matrix.getValues(m);
            scale = m[0];
            matrix.invert(inverseMatrix);

            super.setImageMatrix(new Matrix(matrix));
        }
    }

    /**
     * Touch points are in view pixels and are mapped through inverseMatrix into drawable
     * coordinates before being stored.
     */
    private void startStroke(float x, float y) {
        float pts[] = {x,y};
        inverseMatrix.mapPoints(pts);
        currentStroke = new Stroke(pts[0],pts[1]);
    }

    private void continueStroke(float x, float y) {
        if (currentStroke == null) {
            return;
        }
        float pts[] = {x,y};
        inverseMatrix.mapPoints(pts);
        currentStroke.addPoint(new PointF(pts[0],pts[1]));
        // Only the stroke's bounds, padded by its width and mapped to view pixels, are redrawn
        // rather than the whole view.
        if (currentStroke.getPointCount() > 1) {
            RectF bounds = new RectF();
            currentStroke.path.computeBounds(bounds, true);
            bounds.sort();
            bounds.left -= currentStroke.style.width;
            bounds.top -= currentStroke.style.width;
            bounds.right += currentStroke.style.width;
            bounds.bottom += currentStroke.style.width;
            drawMatrix.mapRect(bounds);
            Rect db = new Rect((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
            invalidate(db);
        }
    }

    private RectF getStrokeBounds(Stroke stroke) {
        RectF bounds = new RectF();
        stroke.path.computeBounds(bounds, true);
        bounds.sort();
        bounds.left -= stroke.style.width;
        bounds.top -= stroke.style.width;
        bounds.right += stroke.style.width;
        bounds.bottom += stroke.style.width;
        return bounds;
    }

    /**
     * A new finished stroke clears the redo stack, since undone strokes can no longer be redone
     * once the history branches.
     */
    private void finishStroke() {
        if (currentStroke != null) {
            strokes.add(currentStroke);
            clearRedoStack();
        }
            
        currentStroke = null;
        invalidate();
    }

    private void drawStroke(Stroke stroke, Canvas canvas, Matrix xform) {
        RectF bounds = getStrokeBounds(stroke);
        xform.mapRect(bounds);
        // Strokes whose mapped bounds lie wholly outside the canvas clip are skipped.
        if (canvas.quickReject(bounds, Canvas.EdgeType.AA)) {
            return;
        }
        paint.setColor(stroke.style.color);
        // Width is stored in drawable units and mapped through the given transform.
        float width = xform.mapRadius(stroke.style.width);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // A one-point stroke has no length to draw as a path, so it becomes a filled-looking dot
        // whose diameter is the mapped stroke width.
        if (stroke.getPointCount() == 1) {
            float pts[] = {stroke.startPoint.x,stroke.startPoint.y};
            xform.mapPoints(pts);
            canvas.drawCircle(pts[0], pts[1], 0.5f * width, paint);
        } else {
            Path tmpPath = new Path();
            stroke.path.transform(xform, tmpPath);
            canvas.drawPath(tmpPath, paint);
        }
    }

    /**
     * The image draws first, then the finished strokes, then the stroke in progress on top.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas, drawMatrix);
        if (currentStroke != null) {
            drawStroke(currentStroke, canvas, drawMatrix);
        }
    }

    private void drawStrokes(Canvas canvas, Matrix xform) {
        int s = strokes.size();
        for (int i = 0; i < s; i++) {
            Stroke curStroke = strokes.get(i);
            drawStroke(curStroke, canvas, xform);
        }
    }


    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The field keeps the bitmap as passed, while the local variable may be replaced by a
        // smaller copy for display. A 6000x3000 bitmap gets bitmapScale min(4096/6000, 4096/3000)
        // = 0.683 and is shown at about 4096x2048.
        this.bitmap = bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmapScale = 1.0f;
        if ((w > maxSize) || (h > maxSize)) {
            bitmapScale = Math.min((float)maxSize / (float)w,
                    (float)maxSize / (float) h);
            Matrix m = new Matrix();
            m.postScale(bitmapScale,bitmapScale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
        }
        
        int backgroundColor = AppEnvironment.getThemeColor();
        setBackgroundColor(backgroundColor);
        super.setImageBitmap(bitmap);
    }

    void clearStrokes() {
        strokes.clear();
        undoneStrokes.clear();
    }

    boolean canUndo() {
        return strokes.size() > 0;
    }
    
    boolean canRedo() {
        return undoneStrokes.size() > 0;
    }
    
    protected void clearRedoStack() {
        undoneStrokes.clear();
        if (listener != null)
            listener.onPainterChanged();
    }

    /**
     * Moves the last finished stroke onto the redo stack; redo reverses this, so repeated undo and
     * redo go back and forth through the same strokes in order.
     */
    void undo() {
        if (strokes.size() == 0)
            return;
        undoneStrokes.add(strokes.remove(strokes.size() - 1));
        if (listener != null)
            listener.onPainterChanged();
        invalidate();
    }

    void redo() {
        if (undoneStrokes.size() == 0)
            return;
        strokes.add(undoneStrokes.remove(undoneStrokes.size() - 1));
        if (listener != null)
            listener.onPainterChanged();
        invalidate();
    }

    public void setParent(PainterListener listener) {
        this.listener = listener;
    }

    /**
     * Draws the strokes directly onto the stored full-size bitmap, scaling by 1/bitmapScale from
     * the display copy's coordinates. With bitmapScale 0.5, a point at (100,100) on the display
     * copy lands at (200,200). Any failure while writing the JPEG returns false.
     */
    boolean saveToFile(String fileName) {
        if (bitmap == null)
            return false;
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        matrix.postScale(1.0f/bitmapScale,1.0f/bitmapScale);
        drawStrokes(canvas, matrix);
        try {
            FileOutputStream out = new FileOutputStream(new File(fileName));
            bitmap.compress(Bitmap.CompressFormat.JPEG,
                    SettingsPrefs.getQuality(getContext()),
                    out);
            out.close();
        } catch (Throwable e) {
            return false;
        }
        return true;
    }


    /**
     * Writes only the strokes, cropped to their combined bounds on a transparent background;
     * returns false when no strokes exist.
     */
    boolean saveAsPng(FileOutputStream fos) {

        // Get pen drawing rectangle
        RectF rect = getDrawingRect();

        // Nothing drawn?
        if (rect.isEmpty()) {
            return false;
        }

        // Create temporary bitmap
        Bitmap tmpBitmap = Bitmap.createBitmap((int)(rect.width() + 0.5f),
                (int)(rect.height() + 0.5f),
                Bitmap.Config.ARGB_8888);


        // Clear bitmap
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawColor(0);

        // Move pen drawing top-left corner to 0, 0
        Matrix matrix = new Matrix();
        // Shifts the strokes so the top-left of their bounds lands at the bitmap origin; strokes
        // at drawable x 300..500 render at 0..200.
        matrix.postTranslate(-rect.left, -rect.top);
        drawStrokes(canvas, matrix);

        tmpBitmap.compress(Bitmap.CompressFormat.PNG,
                SettingsPrefs.getQuality(getContext()),
                fos);
        return true;
    }

    /**
     * Unions the bounds of all finished strokes, each padded by its width rounded to whole pixels.
     * The first stroke seeds the rectangle so the origin is not wrongly included; with no strokes
     * the result stays empty.
     */
    RectF getDrawingRect() {
        // Compute bounding rect of all strokes

        int s = strokes.size();
        RectF rect = new RectF(0,0,0,0);
        RectF strokeRect = new RectF();
        for (int i = 0; i < s; i++) {
            Stroke curStroke = strokes.get(i);
            curStroke.path.computeBounds(strokeRect, true);
            int w = (int) (curStroke.style.width + 0.5);
            strokeRect.left -= w;
            strokeRect.top -= w;
            strokeRect.right += w;
            strokeRect.bottom += w;
            if (i == 0) {
                rect.set(strokeRect);
            }

            rect.left = Math.min(rect.left, strokeRect.left);
            rect.top = Math.min(rect.top, strokeRect.top);
            rect.right = Math.max(rect.right, strokeRect.right);
            rect.bottom = Math.max(rect.bottom, strokeRect.bottom);
        }
        return rect;
    }


}
