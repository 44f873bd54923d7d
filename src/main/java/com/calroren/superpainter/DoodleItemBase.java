package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Parcel;

import app.painter.DoodleController;
import painter.AdsHelper;

/**
 * Base of the drawing items: the style (pen, shape, size, colour) and the placement (location,
 * rotation, scale about a pivot) that every item has. The location and the pivot are in bitmap
 * coordinates; an item draws itself with its location as origin.
 */
public abstract class DoodleItemBase implements IDoodleItem {
    private DoodleController host;
    private IDoodlePen pen;
    private IDoodleShape shape;
    private float size;
    private IDoodleColor color;
    private final PointF location = new PointF();
    private float rotation;
    private float scale = 1;
    private float pivotX;
    private float pivotY;
    private boolean clipped = true;

    /**
     * The style comes from the helper when one is given, else from the controller's current
     * settings (the colour as a copy).
     */
    public DoodleItemBase(final DoodleController c, final AdsHelper adsHelper) {
        host = c;
        if (adsHelper != null) {
            pen = adsHelper.pen;
            shape = adsHelper.shape;
            size = adsHelper.size;
            color = adsHelper.color;
        } else if (c != null) {
            pen = c.getPen();
            shape = c.getShape();
            size = c.getSize();
            color = c.getColor() == null ? null : c.getColor().copy();
        }
    }

    /**
     * Reads what writeToParcel wrote. The host is not parcelled; setHost gives it back.
     */
    protected DoodleItemBase(final Parcel in) {
        final ClassLoader loader = DoodleItemBase.class.getClassLoader();
        pen = in.readParcelable(loader);
        shape = in.readParcelable(loader);
        size = in.readFloat();
        color = in.readParcelable(loader);
        location.set(in.readFloat(), in.readFloat());
        rotation = in.readFloat();
        scale = in.readFloat();
        pivotX = in.readFloat();
        pivotY = in.readFloat();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(pen, flags);
        dest.writeParcelable(shape, flags);
        dest.writeFloat(size);
        dest.writeParcelable(color, flags);
        dest.writeFloat(location.x);
        dest.writeFloat(location.y);
        dest.writeFloat(rotation);
        dest.writeFloat(scale);
        dest.writeFloat(pivotX);
        dest.writeFloat(pivotY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void setHost(final DoodleController c) {
        host = c;
    }

    @Override
    public DoodleController getHost() {
        return host;
    }

    /** Asks the host to redraw. */
    public void refresh() {
        if (host != null) {
            host.refresh();
        }
    }

    public IDoodlePen getPen() {
        return pen;
    }

    public void setPen(final IDoodlePen pen) {
        this.pen = pen;
    }

    @Override
    public IDoodleShape getShape() {
        return shape;
    }

    public void setShape(final IDoodleShape shape) {
        this.shape = shape;
    }

    public float getSize() {
        return size;
    }

    public void setSize(final float size) {
        this.size = size;
    }

    @Override
    public IDoodleColor getColor() {
        return color;
    }

    @Override
    public void setColor(final IDoodleColor color) {
        this.color = color;
        refresh();
    }

    @Override
    public PointF getLocation() {
        return location;
    }

    /** Moves the item; the pivot moves with it. */
    @Override
    public void setLocation(final float x, final float y) {
        relocate(x, y, true);
    }

    /**
     * Sets the location; with movePivot the pivot keeps its place relative to the item, else it
     * stays where it is on the bitmap.
     */
    protected void relocate(final float x, final float y, final boolean movePivot) {
        if (movePivot) {
            pivotX += x - location.x;
            pivotY += y - location.y;
        }
        location.set(x, y);
        refresh();
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(final float a) {
        rotation = a;
        refresh();
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(final float value) {
        scale = value;
    }

    @Override
    public float getPivotX() {
        return pivotX;
    }

    @Override
    public float getPivotY() {
        return pivotY;
    }

    public void setPivotX(final float x) {
        pivotX = x;
    }

    public void setPivotY(final float y) {
        pivotY = y;
    }

    /** A clipped item is drawn only inside the page bitmap. */
    public void setClipped(final boolean clipped) {
        this.clipped = clipped;
    }

    public boolean isClipped() {
        return clipped;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void updateLayout() {
        refresh();
    }

    /** Detaches the item from its host once it is gone for good. */
    @Override
    public void release() {
        host = null;
    }

    /** Drawn under the item's content. */
    public abstract void drawBelow(Canvas canvas);

    /** Draws the item's content in item coordinates (origin at the location). */
    protected abstract void drawText(Canvas canvas);

    /** Drawn over the item's content. */
    public abstract void drawAbove(Canvas canvas);

    @Override
    public void draw(final Canvas canvas) {
        drawBelow(canvas);
        drawText(canvas);
        drawAbove(canvas);
    }

    /**
     * Moves the canvas to the location, rotates and scales it about the pivot, then draws.
     */
    @Override
    public void drawWithTransform(final Canvas canvas) {
        final int c = canvas.save();
        canvas.translate(location.x, location.y);
        final float px = pivotX - location.x;
        final float py = pivotY - location.y;
        canvas.rotate(rotation, px, py);
        canvas.scale(scale, scale, px, py);
        draw(canvas);
        canvas.restoreToCount(c);
    }
}
