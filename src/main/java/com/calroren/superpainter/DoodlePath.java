package com.calroren.superpainter;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import app.painter.DoodleController;

/**
 * A freehand stroke. While the finger draws it, its points are in bitmap coordinates and
 * drawStroke paints it as it grows; finish() turns it into an item whose path is kept relative to
 * its location, so it can be moved, rotated and restyled. The type is the pen type: "brush" (an
 * opaque line), "marker" (a half transparent line with square ends) or "airbrush" (a soft line).
 */
public class DoodlePath extends DoodleRotatableItemBase {
    private ParcelablePath path;
    private String type;
    private final RectF pathBounds = new RectF();

    public DoodlePath(final DoodleController c, final String type, final float x, final float y) {
        super(c, 0, 0, 0);
        this.type = type;
        path = new ParcelablePath();
        path.moveTo(x, y);
    }

    /** Continues the stroke to (x2, y2) with (x1, y1) as control point. */
    public void quadTo(final float x1, final float y1, final float x2, final float y2) {
        path.quadTo(x1, y1, x2, y2);
    }

    /**
     * Ends the drawing: the path moves to item coordinates, the location becomes the top left of
     * its bounds (widened by half the line) and the pivot their centre.
     */
    public void finish() {
        path.computeBounds(pathBounds, true);
        final Matrix m = new Matrix();
        m.setTranslate(-pathBounds.left, -pathBounds.top);
        path.transform(m);
        final float half = getSize() / 2;
        relocate(pathBounds.left - half, pathBounds.top - half, false);
        computeBounds(bounds);
        setPivotX(getLocation().x + bounds.width() / 2f);
        setPivotY(getLocation().y + bounds.height() / 2f);
        layoutRect(bounds);
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
        refresh();
    }

    @Override
    protected void computeBounds(final Rect displayRect) {
        if (path == null) {
            return;
        }
        path.computeBounds(pathBounds, true);
        displayRect.set(0, 0, (int) Math.ceil(pathBounds.width() + getSize()),
                (int) Math.ceil(pathBounds.height() + getSize()));
    }

    private void preparePaint() {
        paint.reset();
        paint.setAntiAlias(true);
        if (getPen() != null) getPen().prepareItem(this, paint);
        if (getColor() != null) getColor().applyTo(this, paint);
        if (getShape() != null) getShape().decorate(this, paint);
        paint.setStrokeWidth(getSize());
        if ("marker".equals(type)) {
            paint.setAlpha(paint.getAlpha() / 2);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        } else if ("airbrush".equals(type)) {
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1, getSize() / 2), BlurMaskFilter.Blur.NORMAL));
        }
    }

    /** Paints the stroke in progress; the canvas is in bitmap coordinates. */
    public void drawStroke(final Canvas canvas) {
        preparePaint();
        canvas.drawPath(path.path, paint);
    }

    @Override
    protected void drawText(final Canvas canvas) {
        preparePaint();
        path.computeBounds(pathBounds, true);
        final int c = canvas.save();
        final Path drawn = new Path();
        path.path.offset(getSize() / 2 - pathBounds.left, getSize() / 2 - pathBounds.top, drawn);
        canvas.drawPath(drawn, paint);
        canvas.restoreToCount(c);
    }

    /**
     * Copies through a Parcel round trip, like DoodleText.copy; the host is set afterwards.
     */
    @Override
    public IDoodleItem copy() {
        final Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        p.setDataPosition(0);
        final DoodlePath newItem = CREATOR.createFromParcel(p);
        p.recycle();
        newItem.setHost(getHost());
        return newItem;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeParcelable(path, flags);
    }

    private DoodlePath(final Parcel in) {
        super(in);
        type = in.readString();
        path = in.readParcelable(ParcelablePath.class.getClassLoader());
        layoutRect(bounds);
    }

    public static final Parcelable.Creator<DoodlePath> CREATOR = new Parcelable.Creator<DoodlePath>() {
        @Override
        public DoodlePath createFromParcel(final Parcel source) {
            return new DoodlePath(source);
        }

        @Override
        public DoodlePath[] newArray(final int size) {
            return new DoodlePath[size];
        }
    };
}
