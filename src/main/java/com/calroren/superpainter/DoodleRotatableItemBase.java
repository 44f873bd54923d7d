/*
 * Adds editing chrome for rotatable items: when selected, drawHandles paints a padded frame, a
 * rotate handle sticking out of its right side and a marker at the pivot, and hitRotateHandle
 * reports whether a view point falls on that handle. Both overwrite the inherited hitBounds and
 * paint scratch objects on every call. The highlighted flag only switches the color of the frame
 * and handle.
 */
package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;

import app.painter.DoodleController;
import app.painter.DrawUtils;

/**
 * Base class for rotatable items that draws the selection frame, the rotate
 * handle and the pivot, and hit-tests the rotate handle.
 */
 abstract  public class DoodleRotatableItemBase extends DoodleSelectableItemBase {

    public DoodleRotatableItemBase(final DoodleController c, final int rotation,
            final float x, final float y) {
        super(c, rotation, x, y);
    }

    protected DoodleRotatableItemBase(final Parcel in) {
        super(in);
    }

    private boolean highlighted = false;

    public boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(final boolean h) {
        highlighted = h;
    }

    @Override
    public void drawHandles(Canvas canvas) {
        if (getSelected()) {
            int save = canvas.save();
            float pivotX = getPivotX() - getLocation().x;
            float pivotY = getPivotY() - getLocation().y;

            // handles keep their size regardless of the doodle scale
            canvas.scale(1 / getHost().getDoodleScale(), 1 / getHost().getDoodleScale(), pivotX, pivotY);
            // The canvas was shrunk by the doodle scale around the pivot, so the bounds are grown
            // by the same factor around the same point; the frame still lines up with the item
            // while stroke widths stay in screen units.
            hitBounds.set(getBounds());
            DrawUtils.scaleRect(hitBounds, getHost().getDoodleScale(), pivotX, pivotY);

            final float unitSize = getHost().getUnitSize();
            hitBounds.left -= 3 * unitSize;
            hitBounds.top -= 3 * unitSize;
            hitBounds.right += 3 * unitSize;
            hitBounds.bottom += 3 * unitSize;

            // background
            paint.setShader(null);
            paint.setColor(0x00888888);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            canvas.drawRect(hitBounds, paint);

            // frame
            if (getHighlighted()) {
                paint.setColor(0x88FFD700);
            } else {
                paint.setColor(0x88FFFFFF);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Each outline is stroked twice, wide and then thin in a second color on top, giving
            // an edged line.
            paint.setStrokeWidth(2 * unitSize);
            canvas.drawRect(hitBounds, paint);
            paint.setColor(0x44888888);
            paint.setStrokeWidth(0.8f * unitSize);
            canvas.drawRect(hitBounds, paint);

            // rotate handle on the right side
            if (getHighlighted()) {
                paint.setColor(0x88FFD700);
            } else {
                paint.setColor(0x88FFFFFF);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * unitSize);
            // The handle sits at the frame's vertical middle: a 19-unit stem ends exactly where
            // the radius-8 circle centered 27 units out begins, so the handle reaches 35 units
            // past the frame, 70 pixels when unitSize is 2.
            float centerY = hitBounds.top + hitBounds.height() / 2;
            canvas.drawLine(hitBounds.right, centerY, hitBounds.right + 19 * unitSize, centerY, paint);
            canvas.drawCircle(hitBounds.right + 27 * unitSize, centerY, 8 * unitSize, paint);
            paint.setColor(0x44888888);
            paint.setStrokeWidth(0.8f * unitSize);
            canvas.drawLine(hitBounds.right, centerY, hitBounds.right + 19 * unitSize, centerY, paint);
            canvas.drawCircle(hitBounds.right + 27 * unitSize, centerY, 8 * unitSize, paint);

            // pivot cross
            float crossSize = 3 * unitSize;
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(unitSize);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(pivotX - crossSize, pivotY, pivotX + crossSize, pivotY, paint);
            canvas.drawLine(pivotX, pivotY - crossSize, pivotX, pivotY + crossSize, paint);
            paint.setStrokeWidth(0.5f * unitSize);
            paint.setColor(0xFF888888);
            canvas.drawLine(pivotX - crossSize, pivotY, pivotX + crossSize, pivotY, paint);
            canvas.drawLine(pivotX, pivotY - crossSize, pivotX, pivotY + crossSize, paint);
            paint.setStrokeWidth(unitSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(pivotX, pivotY, unitSize, paint);

            // Drops the 1/scale transform so later drawing on this canvas is unaffected.
            canvas.restoreToCount(save);
        }
    }

    /**
     * hit test on rotate handle
     */
    public boolean hitRotateHandle(float viewX, float viewY) {
        DoodleController c = getHost();

        // transform viewX,viewY to canvas x,y
        PointF touchPoint = getLocation();

        // Same local frame as hitTest: subtract the location, then undo the item rotation around
        // the local pivot.
        touchPoint = new PointF(viewX - touchPoint.x, viewY - touchPoint.y);
        touchPoint = DrawUtils.rotatePoint(localPoint, (int) -getRotation(), touchPoint.x, touchPoint.y, 
        		getPivotX() - getLocation().x, getPivotY() - getLocation().y);

        hitBounds.set(getBounds());
        // Dividing by the doodle scale keeps the tolerance a fixed size on screen; with unitSize 2
        // and scale 2 the box grows 13 canvas units on top, right and bottom.
        float extend = c.getUnitSize() * 13 / getHost()
                .getDoodleScale();

        hitBounds.top -= extend;
        hitBounds.right += extend;
        hitBounds.bottom += extend;

        // check right handle
        if (touchPoint.x >= hitBounds.right
                && touchPoint.x <= hitBounds.right + c.getUnitSize() * 35 / 
                	getHost().getDoodleScale()
                && touchPoint.y >= hitBounds.top
                && touchPoint.y <= hitBounds.bottom)
            return true;

        // Only a strip 35 units over the scale wide, starting at the extended right edge and
        // spanning the extended height, counts as a hit.
        return false;
    }

}
