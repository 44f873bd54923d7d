package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its image into the view, zooms it with two fingers and pans it with one.
 * Zoom is counted from the fitted size: 1 shows the whole image, and the image never gets
 * smaller than that or larger than MAX_ZOOM times it, nor leaves a gap at an edge it could fill.
 */
public class ZoomImageView extends AppCompatImageView {

    /**
     * What the touch going on does: NONE between gestures, DRAG while one finger pans, ZOOM while
     * two fingers pinch.
     */
    public enum ZoomMode {NONE, DRAG, ZOOM}

    /**
     * Told when the view has turned between portrait and landscape and fitted its image anew.
     */
    public interface RotateCallback {
        void onRotateFinished();
    }

    static final float MAX_ZOOM = 5.0f;

    protected ZoomMode zoomMode = ZoomMode.NONE;

    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float startDistance;
    private float fitScale = 0;
    private int fittedWidth, fittedHeight;
    private RotateCallback rotateCallback = null;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        setScaleType(ScaleType.MATRIX);
    }

    public void setRotateCallback(RotateCallback callback) {
        rotateCallback = callback;
    }

    /**
     * Back to the fitted image, as after it was set.
     */
    public void resetZoom() {
        zoomMode = ZoomMode.NONE;
        fitImage();
    }

    public float getCurrentZoom() {
        if (fitScale == 0)
            return 1.0f;
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X] / fitScale;
    }

    /**
     * Whether the zoomed image can move further in the direction of dx, in the sense of
     * View.canScrollHorizontally: dx > 0 means there is more image beyond the right edge, dx < 0
     * beyond the left edge.
     */
    public boolean canScrollBy(int dx) {
        RectF r = imageRect();
        if (r == null)
            return false;
        if (dx > 0)
            return r.right > getWidth() + 1;
        if (dx < 0)
            return r.left < -1;
        return false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image of the size shown keeps the zoom; another size is fitted anew. The super
        // constructor gets here before the fields are set.
        if (matrix != null && (drawable == null || drawable.getIntrinsicWidth() != fittedWidth
                || drawable.getIntrinsicHeight() != fittedHeight))
            fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
        if (oldw > 0 && oldh > 0 && (w > h) != (oldw > oldh) && rotateCallback != null)
            rotateCallback.onRotateFinished();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageRect() == null)
            return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                zoomMode = ZoomMode.DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                if (startDistance > 10f) {
                    savedMatrix.set(matrix);
                    mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    zoomMode = ZoomMode.ZOOM;
                    // A pinch belongs to the image, not to a pager around it.
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // The finger that stays goes on panning from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                savedMatrix.set(matrix);
                start.set(event.getX(stays), event.getY(stays));
                zoomMode = ZoomMode.DRAG;
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (zoomMode == ZoomMode.DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (zoomMode == ZoomMode.ZOOM && event.getPointerCount() > 1) {
                    float scale = distance(event) / startDistance;
                    matrix.set(savedMatrix);
                    matrix.postScale(scale, scale, mid.x, mid.y);
                    limitZoom();
                }
                limitPan();
                setImageMatrix(matrix);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zoomMode = ZoomMode.NONE;
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The image's rectangle on the view, or null while there is no image with a size or no view
     * size.
     */
    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0)
            return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0)
            return;
        fittedWidth = d.getIntrinsicWidth();
        fittedHeight = d.getIntrinsicHeight();
        fitScale = Math.min((float) getWidth() / fittedWidth, (float) getHeight() / fittedHeight);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - fittedWidth * fitScale) / 2, (getHeight() - fittedHeight * fitScale) / 2);
        setImageMatrix(matrix);
    }

    private void limitZoom() {
        float zoom = getCurrentZoom();
        if (zoom < 1.0f)
            matrix.postScale(1.0f / zoom, 1.0f / zoom, mid.x, mid.y);
        else if (zoom > MAX_ZOOM)
            matrix.postScale(MAX_ZOOM / zoom, MAX_ZOOM / zoom, mid.x, mid.y);
    }

    /**
     * A side smaller than the view is centred on it; a larger one may not leave a gap at either
     * edge.
     */
    private void limitPan() {
        RectF r = imageRect();
        if (r == null)
            return;
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
    }

    private static float shift(float low, float high, int size) {
        if (high - low <= size)
            return (size - (high - low)) / 2 - low;
        if (low > 0)
            return -low;
        if (high < size)
            return size - high;
        return 0;
    }
}
