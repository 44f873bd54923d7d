package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvetec.mdscanlite.R;

/**
 * List whose rows can be dragged by their grabber (the row's R.id.grabber, while it shows an
 * image, as the adapters show it in drag mode) to a new position, or slid sideways off the list.
 * Let go, a row moved to another position is reported to the DropListener as drop(from, to), one
 * slid sideways by more than half the list's width to the RemoveListener as remove(from). The
 * DragListener hears the start of a drag, each new target position and the end.
 */
public class DragDropListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragListener {
        void onDragStarted();

        void drag(int from, int to);

        void onDragStopped();
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    private final Paint dragPaint = new Paint();
    private Bitmap dragBitmap = null;
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    private int downX, grabOffsetY, touchX, touchY;

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                int to = targetPosition();
                if (to != dragTo) {
                    dragTo = to;
                    if (dragListener != null)
                        dragListener.drag(dragFrom, dragTo);
                }
                // Near the top or bottom edge the list scrolls on under the dragged row.
                int step = dragBitmap.getHeight() / 2;
                if (touchY < getHeight() / 6)
                    smoothScrollBy(-step, 50);
                else if (touchY > getHeight() * 5 / 6)
                    smoothScrollBy(step, 50);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null)
            canvas.drawBitmap(dragBitmap, touchX - downX, touchY - grabOffsetY, dragPaint);
    }

    /**
     * Starts a drag when (x, y) is on the grabber of a row; returns whether it did.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = row.findViewById(R.id.grabber);
        if (!(row instanceof ViewGroup) || grabber == null || grabber.getVisibility() != VISIBLE
                || (grabber instanceof ImageView && !showsImage(((ImageView) grabber).getDrawable())))
            return false;
        Rect hit = new Rect();
        grabber.getDrawingRect(hit);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, hit);
        if (!hit.contains(x - row.getLeft(), y - row.getTop()))
            return false;

        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragFrom = dragTo = position;
        downX = touchX = x;
        touchY = y;
        grabOffsetY = y - row.getTop();
        if (dragListener != null)
            dragListener.onDragStarted();
        invalidate();
        return true;
    }

    /**
     * The adapters hide the grabber with setImageBitmap(null), which leaves a drawable without a bitmap.
     */
    private static boolean showsImage(Drawable d) {
        return d != null && !(d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null);
    }

    /**
     * The position under the middle of the dragged row, kept while it is over no row.
     */
    private int targetPosition() {
        int y = touchY - grabOffsetY + dragBitmap.getHeight() / 2;
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION)
            return position;
        if (getChildCount() == 0)
            return dragTo;
        if (y < getChildAt(0).getTop())
            return getFirstVisiblePosition();
        if (y >= getChildAt(getChildCount() - 1).getBottom())
            return getLastVisiblePosition();
        return dragTo;
    }

    private void stopDrag(boolean letGo) {
        int from = dragFrom, to = dragTo;
        boolean slidOff = Math.abs(touchX - downX) > getWidth() / 2;
        dragFrom = dragTo = INVALID_POSITION;
        dragBitmap.recycle();
        dragBitmap = null;
        invalidate();

        if (dragListener != null)
            dragListener.onDragStopped();
        if (!letGo)
            return;
        if (slidOff) {
            if (removeListener != null)
                removeListener.remove(from);
        } else if (to != from && dropListener != null) {
            dropListener.drop(from, to);
        }
    }
}
