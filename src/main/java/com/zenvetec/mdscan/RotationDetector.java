/*
 * Turns a two-finger touch stream into a rotation angle in degrees. onTouchEvent records the first
 * finger's id on ACTION_DOWN, and on ACTION_POINTER_DOWN it records the second finger's id and
 * stores both positions as anchors. On each ACTION_MOVE it measures how far the line between the
 * fingers has turned from those anchors and calls onRotate. Lifting a finger or cancelling calls
 * onRotateEnd while both ids are still set. Callers must pass every event of the gesture, starting
 * with ACTION_DOWN, for the ids to stay valid.
 */
package com.zenvetec.mdscan;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class RotationDetector {

    public interface RotationListener {

        /**
         * Called when the user is rotating his fingers on the screen
         */
        void onRotate(RotationDetector detector);

        /**
         * Called when the user release the rotation gesture
         */
        void onRotateEnd(RotationDetector detector);
    }


    /**
     * These are pointer ids, not indexes; -1 means that slot tracks no pointer.
     */
    private int firstPointerId;
    private int secondPointerId;

    private RotationListener listener;
    private View view;

    /**
     * Degrees the line between the fingers has turned since the anchors were taken, within -180 to
     * 180. It is reset to 0 on a new second finger, on a failed or untracked move, and on
     * ACTION_UP or ACTION_CANCEL.
     */
    private float rotation;

    /**
     * Anchor positions taken on ACTION_POINTER_DOWN and left unchanged during moves, so rotation
     * is always measured from the start of the gesture.
     */
    private PointF secondPoint = new PointF();
    private PointF firstPoint = new PointF();


    public RotationDetector(View view, RotationListener listener) {
        this.listener = listener;
        this.view = view;
        this.firstPointerId = -1;
        this.secondPointerId = -1;
    }

    /**
     * Subtracts the direction of the second vector from that of the first, wraps the result into
     * -180..180 and negates it. With anchors first (0,0) and second (100,0), and a new second
     * point at (0,100), the result is -(0 - 90) = 90; screen y grows downward, so positive means
     * clockwise. A raw difference of 170 - (-170) = 340 wraps to -20 and returns 20.
     */
    private float angleBetween(PointF pt1End, PointF pt1Start, PointF pt2End, PointF pt2Start) {
        float angle = (float) Math.toDegrees((float) Math.atan2(pt1End.y - pt1Start.y, pt1End.x - pt1Start.x) - (float) Math.atan2(pt2End.y - pt2Start.y, pt2End.x - pt2Start.x)) % 360;
        if(angle < -180.f) angle += 360.0f;
        if(angle > 180.f) angle -= 360.0f;
        return -angle;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Uses the anchor points, not the latest finger positions.
     */
    public void getMidpoint(PointF midpoint) {
        float x = (this.firstPoint.x + this.secondPoint.x)/2;
        float y = (this.firstPoint.y + this.secondPoint.y)/2;
        midpoint.set(x, y);
    }

    /**
     * The index argument is a pointer id and is mapped to the event's current index; callers catch
     * any Throwable from this in case the id can't be resolved.
     */
    void getPointerPosition(MotionEvent ev, int index, PointF pos) {
        float x = ev.getX(ev.findPointerIndex(index));
        float y = ev.getY(ev.findPointerIndex(index));
        pos.set(x, y);
    }

    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {


            case MotionEvent.ACTION_POINTER_DOWN:

                // Each extra finger becomes the second pointer and replaces any earlier one.
                secondPointerId = ev.getPointerId(ev.getActionIndex());
                rotation = 0;

                if (firstPointerId != -1 && secondPointerId != -1) {
                    try {
                        getPointerPosition(ev, firstPointerId, firstPoint);
                        getPointerPosition(ev, secondPointerId, secondPoint);
                    } catch (Throwable ignore) {
                        firstPointerId = -1;
                        secondPointerId = -1;
                    }
                } else {
                    // Without a first pointer the gesture is not tracked.
                    firstPointerId = -1;
                    secondPointerId = -1;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (firstPointerId != -1 && secondPointerId != -1) {
                    // New points are used here so the anchors stay fixed for later moves.
                    PointF newFirstPoint = new PointF();
                    PointF newSecondPoint = new PointF();
                    try {
                        getPointerPosition(ev, firstPointerId, newFirstPoint);
                        getPointerPosition(ev, secondPointerId, newSecondPoint);

                        rotation = angleBetween(secondPoint, firstPoint, newSecondPoint, newFirstPoint);
                        if (listener != null) listener.onRotate(this);
                    } catch (Throwable ignore) {
                        rotation = 0;
                    }
                } else {
                    rotation = 0;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Called before the ids change, so the listener still reads the final rotation of
                // the gesture.
                if ((listener != null) && (firstPointerId != -1) && (secondPointerId != -1)) {
                    listener.onRotateEnd(this);
                }
                // If the first finger lifts, the second takes its place; the second id is cleared.
                if (ev.getPointerId(ev.getActionIndex()) == firstPointerId) {
                    firstPointerId = secondPointerId;
                }
                secondPointerId = -1;

                break;

            case MotionEvent.ACTION_DOWN:
                firstPointerId = ev.getPointerId(ev.getActionIndex());
                break;

            case MotionEvent.ACTION_UP:
                if ((listener != null) && (firstPointerId != -1) && (secondPointerId != -1)) {
                    listener.onRotateEnd(this);
                }
                firstPointerId = -1;
                rotation = 0;
                break;

            case MotionEvent.ACTION_CANCEL:
                if ((listener != null) && (firstPointerId != -1) && (secondPointerId != -1)) {
                    listener.onRotateEnd(this);
                }
                firstPointerId = -1;
                secondPointerId = -1;
                rotation = 0;
                break;
        }
        // Every event is reported as handled.
        return true;
    }
}
