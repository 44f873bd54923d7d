/*
 * Supplies shared geometry for selectable items: subclasses fill raw bounds in computeBounds, and
 * layoutRect scales them around the pivot; the constructor, setScale, setSize and hitTest re-run
 * it so the rectangle follows the current scale. The pivot is stored in absolute coordinates and
 * turned into item-local ones by subtracting the location wherever it is used. Hit testing and
 * drawing share one local frame: offset by the location, then rotated about the local pivot.
 */
package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;

import painter.AdsHelper;
import app.painter.DrawUtils;
import app.painter.DoodleController;

/**
 * Base class for selectable item that define basic hit test method and help
 * pre-transform before populate draw call.
 */
abstract  public class DoodleSelectableItemBase extends DoodleItemBase implements
        IDoodleSelectableItem {

    public DoodleSelectableItemBase(final DoodleController c,
            final int rotation, final float x, final float y) {
        this(c, null, rotation, x, y);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    protected DoodleSelectableItemBase(final Parcel in) {
        super(in);
    }

    public DoodleSelectableItemBase(final DoodleController c,
            final AdsHelper adsHelper, final int rotation, final float x,
            final float y) {
        super(c, adsHelper);

        // reset the location
        setLocation(x, y);
        setRotation(rotation);

        // This runs computeBounds from the base constructor, before any subclass field is
        // assigned, so implementations must handle unset state.
        layoutRect(bounds);
    }

    protected Rect bounds = new Rect();
    protected Rect hitBounds = new Rect();
    protected Paint paint = new Paint();
    protected PointF localPoint = new PointF();

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Computes the item bounds before rotation and scaling into the given rect.
     */
    abstract protected void computeBounds(Rect displayRect);

    protected void layoutRect(Rect displayRect) {

    	computeBounds(displayRect);
    	
    	// Location (100,50) and pivot (160,80) give a local pivot of (60,30), the point the bounds
    	// are scaled around.
    	float pivotX = getPivotX() - getLocation().x;
		float pivotY = getPivotY() - getLocation().y;
		
    	DrawUtils.scaleRect(displayRect, getScale(), pivotX, pivotY);
    }

    protected boolean selected = false;

    public boolean getSelected() {
        return selected;
    }

    @Override
    public void setSelected(final boolean s) {
        selected = s;
        // Clipping is off while selected and back on once deselected.
        setClipped(!s);
        refresh();
    }

    @Override
    public void drawBelow(final Canvas canvas) {
        // nothing
    }

    @Override
    public void drawAbove(final Canvas canvas) {
        // nothing
    }

    @Override
    public void setScale(final float v) {
        super.setScale(v);
        layoutRect(bounds);
        refresh();
    }

    @Override
    public void setSize(final float v) {
        super.setSize(v);
        computeBounds(getBounds());
        
        // Moves the location so the new unscaled bounds stay centered on the pivot: pivot
        // (200,100) with an 80x40 box relocates to (160,80); odd sizes round down, 81/2 giving 40.
        float centreX = getPivotX() - getBounds().width() / 2;
		float centreY = getPivotY() - getBounds().height() / 2;
		
        //no transform should be performed here
        relocate(centreX, centreY, false);
        
        layoutRect(getBounds());
    }

    

    @Override
    public boolean hitTest(final float x, final float y) {
        // make sure the location is up-to-date
        layoutRect(bounds);
        // consider rotation and scale
        // transform x and y to canvas x,y
        PointF touchPoint = getLocation();
        float pivotX = getPivotX() - getLocation().x;
		float pivotY = getPivotY() - getLocation().y;
        
        touchPoint = new PointF(x - touchPoint.x, y - touchPoint.y);
        // Rotating back by the item rotation puts the touch in the unrotated frame, so an
        // axis-aligned rectangle test suffices.
        localPoint = DrawUtils.rotatePoint(localPoint, (int) -getRotation(), touchPoint.x, touchPoint.y, 
        		pivotX, pivotY);

        hitBounds.set(bounds);

        // expand hit rect to 3units
        final float unitSize = getHost().getUnitSize();
        hitBounds.left -= unitSize * 3;
        hitBounds.top -= unitSize * 3;
        hitBounds.right += unitSize * 3;
        hitBounds.bottom += unitSize * 3;

        // The cast truncates the local point before testing it against the padded box.
        return hitBounds.contains((int) localPoint.x, (int) localPoint.y);
    }

    abstract public void drawHandles(Canvas canvas);


    @Override
    public void drawWithTransform(final Canvas canvas) {
        final int c = canvas.save();

        // translate before performing rotation
        final PointF p = getLocation();
		canvas.translate(p.x, p.y);
		
		float pivotX = getPivotX() - getLocation().x;
		float pivotY = getPivotY() - getLocation().y;
		// Rotating after the translate pivots in item-local coordinates, so drawHandles draws in
		// the item's own frame until restoreToCount undoes both.
		canvas.rotate(getRotation(), pivotX, pivotY);

        drawHandles(canvas);

        canvas.restoreToCount(c);
    }
}
