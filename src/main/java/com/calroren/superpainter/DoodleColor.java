package com.calroren.superpainter;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pen colour: either a plain ARGB colour or a bitmap whose pixels the pen paints with (the copy
 * and eraser pens paint with the page bitmap).
 */
public class DoodleColor implements IDoodleColor {
    private final int color;
    private final Bitmap bitmap;
    private final Matrix matrix = new Matrix();

    public DoodleColor(final int color) {
        this.color = color;
        this.bitmap = null;
    }

    public DoodleColor(final Bitmap bitmap) {
        this.color = 0xff000000;
        this.bitmap = bitmap;
    }

    @Override
    public int getColor() {
        return color;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public IDoodleColor copy() {
        return bitmap != null ? new DoodleColor(bitmap) : new DoodleColor(color);
    }

    /**
     * A bitmap colour is laid over the page where the bitmap lies: the item is drawn with its
     * location as origin, so the shader is shifted back by the location.
     */
    @Override
    public void applyTo(final IDoodleItem item, final Paint paint) {
        if (bitmap == null) {
            paint.setShader(null);
            paint.setColor(color);
            return;
        }
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final PointF p = item.getLocation();
        matrix.reset();
        matrix.setTranslate(-p.x, -p.y);
        shader.setLocalMatrix(matrix);
        paint.setColor(color);
        paint.setShader(shader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(color);
        dest.writeParcelable(bitmap, flags);
    }

    public static final Parcelable.Creator<DoodleColor> CREATOR = new Parcelable.Creator<DoodleColor>() {
        @Override
        public DoodleColor createFromParcel(final Parcel source) {
            final int c = source.readInt();
            final Bitmap b = source.readParcelable(Bitmap.class.getClassLoader());
            return b != null ? new DoodleColor(b) : new DoodleColor(c);
        }

        @Override
        public DoodleColor[] newArray(final int size) {
            return new DoodleColor[size];
        }
    };
}
