package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;

import app.painter.DoodleController;

public interface IDoodleShape extends Parcelable {
    /**
     * Draw the target item.
     */
    void drawOn(final Canvas canvas, DoodleController renderer);

    /**
     * Modify the paint according to the item's properties. For example,
     * Paint.Style/Pen width.
     */
    void decorate(final IDoodleItem item, final Paint paint);

    /**
     * DoodlePen.copy shows that returning the same instance is accepted for enum-based
     * implementations.
     */
    IDoodleShape copy(); // for copy & paste
}
