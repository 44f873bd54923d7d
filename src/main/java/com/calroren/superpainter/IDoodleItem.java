package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Parcelable;

import app.painter.DoodleController;

/**
 * Parcelable so items can be copied through a Parcel round trip, as DoodleText.copy does.
 */
public interface IDoodleItem extends Parcelable {
    // style
    IDoodleColor getColor();

    void setColor(IDoodleColor color);

    IDoodleShape getShape();

    /**
     * Set the scale of the item.
     */
    void setScale(float value);

    void setHost(DoodleController c);

    // accessor
    PointF getLocation();

    //is the item editable by touch interaction
    boolean isEditable();
    
    /**
     * Get the rotation of the item
     */
    float getRotation();

    /**
     * set the rotation of an item
     */
    void setRotation(float a);

    float getScale();

    DoodleController getHost();

    // method
    /**
     * Render the item onto canvas. During the processing, the 
     * rotation, scale and translation has already been taken care of.
     * Only need to draw the item itself.
     */
    void draw(Canvas canvas);

    /**
     * Draw the item onto canvas. Apply transform inside the method
     */
    void drawWithTransform(Canvas canvas);

    void setLocation(float x, float y);

    void updateLayout();

    IDoodleItem copy();

    void release();

	/**
	 * The pivot is in the same space as getLocation(). Selectable items subtract the location to
	 * get the local pivot.
	 */
	float getPivotX();
	float getPivotY();
	
	boolean isSelectable();
}
