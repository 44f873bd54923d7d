package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;

import app.painter.DoodleController;

/**
 * Interface for Pen implementations. The Pen defines how specific DoodleItem
 * will be drawn.
 *
 */
public interface IDoodlePen extends Parcelable {

    /**
     * Prepare the item (e.g. its color) before it is drawn with the paint
     *
     * @param item  the item to be drawn with
     * @param paint the paint object used for drawing
     */
    void prepareItem(IDoodleItem item, Paint paint);

    /**
     * Implement this method to control how the transient state of the pen will
     * be drawn.
     */
    void drawOn(Canvas canvas, DoodleController renderer);

    /**
     * DoodlePen returns itself, so any state on a pen is shared between copies.
     */
    IDoodlePen copy(); // implement this method for model copy paste
}
