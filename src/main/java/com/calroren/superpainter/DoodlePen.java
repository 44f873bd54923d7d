/*
 * Enumerates the pen kinds, each with a fixed integer code that fromCode maps back to a constant.
 * Since enum constants are singletons, copy returns the same constant, parceling writes the
 * constant as a Serializable, and the lazily built copy renderer belongs to the COPY constant and
 * is shared by everyone using that pen. Only COPY and ERASER change items in prepareItem, and only
 * COPY draws anything in drawOn.
 */
package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import app.painter.DoodleController;
import app.painter.DoodleView;
import app.painter.TouchHandle;

public enum DoodlePen implements IDoodlePen {
    NO(1),
    BRUSH(2),
    COPY(3),
    ERASER(4),
    OBJ_ERASER(5),
    TEXT(6),
    BITMAP(7),
    MOSAIC(8);

    private int code;

    private DoodlePen(int _code) {
        code = _code;
    }

    /**
     * Linear scan; a code with no match falls back to NO, so fromCode(3) gives COPY and
     * fromCode(99) gives NO.
     */
    public static DoodlePen fromCode(int code) {
        for (DoodlePen p : DoodlePen.values()) {
            if (p.code == code)
                return p;
        }
        return DoodlePen.NO;
    }

    @Override
    public void prepareItem(final IDoodleItem item, final Paint paint) {
        if (this == COPY || this == ERASER) {
            // replace item pen color with bitmap shader
            final DoodleController c = item.getHost();
            // Replaces the color only when it is not a DoodleColor or wraps a different bitmap
            // object, compared by reference, so an unchanged host bitmap keeps the existing color.
            if (!(item.getColor() instanceof DoodleColor) || ((DoodleColor) item.getColor()).getBitmap() != c.getBitmap())
                // assign the bitmap color if it hasn't been assigned
                item.setColor(new DoodleColor(c.getBitmap()));
        }

    }

    @Override
    public void drawOn(final Canvas canvas, final DoodleController renderer) {
        //draw copied area
        if (this == COPY && renderer instanceof DoodleView && !((DoodleView) renderer).isEditMode()) {
            copyRenderer.draw(canvas, renderer.getSize());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<DoodlePen> CREATOR = new Parcelable.Creator<DoodlePen>() {
        @Override
        public DoodlePen createFromParcel(final Parcel source) {
            return (DoodlePen) source.readSerializable();
        }

        @Override
        public DoodlePen[] newArray(final int size) {
            return new DoodlePen[size];
        }
    };

    @Override
    public IDoodlePen copy() {
        return this;
    }

    private TouchHandle copyRenderer;

    public TouchHandle getCopyRenderer() {
        if (this != COPY)
            return null;
        if (copyRenderer == null) {
            synchronized (this) {
                if (copyRenderer == null) {
                    copyRenderer = new TouchHandle();
                }
            }

        }
        return copyRenderer;
    }

    public int getCode() {
        return this.code;
    }

}
