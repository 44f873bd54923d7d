package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import app.painter.DoodleController;
import app.painter.DoodleView;

/**
 * The shapes a pen can draw. HAND_WRITE follows the finger.
 */
public enum DoodleShape implements IDoodleShape {
    HAND_WRITE;

    /**
     * Draws the stroke the finger is drawing now, before it becomes an item.
     */
    @Override
    public void drawOn(final Canvas canvas, final DoodleController renderer) {
        if (renderer instanceof DoodleView) {
            final DoodlePath stroke = ((DoodleView) renderer).getCurrentStroke();
            if (stroke != null) {
                stroke.drawStroke(canvas);
            }
        }
    }

    /**
     * A hand-written line is a round stroke as wide as the item size.
     */
    @Override
    public void decorate(final IDoodleItem item, final Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (item instanceof DoodleItemBase) {
            paint.setStrokeWidth(((DoodleItemBase) item).getSize());
        }
    }

    @Override
    public IDoodleShape copy() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<DoodleShape> CREATOR = new Parcelable.Creator<DoodleShape>() {
        @Override
        public DoodleShape createFromParcel(final Parcel source) {
            return (DoodleShape) source.readSerializable();
        }

        @Override
        public DoodleShape[] newArray(final int size) {
            return new DoodleShape[size];
        }
    };
}
