/*
 * Tracks one gesture at a time across onTouch calls: ACTION_DOWN records the row under the finger,
 * ACTION_MOVE decides once whether the gesture is a horizontal swipe and then drags and fades that
 * row, and ACTION_UP or ACTION_CANCEL restores the row and, on a far enough release, calls the
 * callback and passes its result to offerUndo.
 */
package com.zenvetec.mdscan;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.material.snackbar.Snackbar;
import com.zenvetec.mdscanlite.R;

/**
 * Swipe to dismiss the rows of a list. A row dragged sideways follows the finger; let go more
 * than half the list's width away, it is reported to the UndoCallback and slides back, since the
 * callback and the adapter decide what leaves the list. An UndoAction the callback returns is
 * offered in a snackbar, which the next one replaces (SINGLE_UNDO, the one mode).
 */
public class SwipeUndoHelper implements View.OnTouchListener {

    public interface UndoCallback {
        UndoAction onItemLongClick(AbsListView listView, int position);
    }

    public interface UndoAction {
        void undo();
    }

    public enum UndoMode {SINGLE_UNDO}

    private final ListView listView;
    private final UndoCallback callback;
    private final int touchSlop;
    private boolean swipeDisabled = false;
    private float downX, downY;
    private int downPosition;
    /**
     * Null when the touch began outside any row; move and release events are then left to the
     * list.
     */
    private View downView = null;
    private boolean swiping = false;

    public SwipeUndoHelper(ListView listView, UndoCallback callback, UndoMode mode) {
        this.listView = listView;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        listView.setOnTouchListener(this);
    }

    public void setSwipeDisabled(boolean disabled) {
        swipeDisabled = disabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A swipe already under way runs to its end even if swiping was disabled during it.
        if (swipeDisabled && !swiping)
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                downView = (downPosition == ListView.INVALID_POSITION) ? null
                        : listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                // Returning false lets the list see the down too, so it can still scroll or press
                // the row until a swipe starts.
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (downView == null)
                    return false;
                float dx = event.getX() - downX;
                // A swipe starts only once the horizontal travel exceeds both the touch slop and
                // the vertical travel; a mostly vertical drag stays a scroll.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    // From here on the row is swiped: the list stops scrolling and pressing it.
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (!swiping)
                    return false;
                downView.setTranslationX(dx);
                // The row fades with distance: a drag of half the list's width gives alpha 0.5,
                // and a full width or more gives 0.
                downView.setAlpha(1 - Math.min(1f, Math.abs(dx) / listView.getWidth()));
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!swiping) {
                    downView = null;
                    return false;
                }
                // Only a release counts; a cancelled swipe just snaps back. The width is halved in
                // integer arithmetic, so on a 1081-pixel list the row must travel more than 540
                // pixels.
                boolean dismissed = event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) > listView.getWidth() / 2;
                downView.setTranslationX(0);
                downView.setAlpha(1);
                // The gesture state is cleared before the callback runs, so the next touch starts
                // fresh even if the callback changes the list.
                downView = null;
                swiping = false;
                if (dismissed)
                    offerUndo(callback.onItemLongClick(listView, downPosition));
                return true;
            }
        }
        return false;
    }

    private void offerUndo(final UndoAction action) {
        // Without an UndoAction nothing is offered.
        if (action == null)
            return;
        Snackbar.make(listView, R.string.swipe_undo_text, Snackbar.LENGTH_LONG)
                .setAction(R.string.swipe_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.undo();
                    }
                }).show();
    }
}
