package com.calroren.superpainter;

import android.graphics.Paint;
import android.os.Parcelable;

/**
 * Interface for Pen Color implementations. 
 */
public interface IDoodleColor extends Parcelable {
    /**
     * Get the ARGB value of the Color
     */
    int getColor();

    /**
     * Implement this method to copy the current item.
     */
    IDoodleColor copy();
    
    /**
     * apply the color to a paint for drawing
     * The actual implementation should apply
     * extra attribute related to the color
     */
    void applyTo(IDoodleItem item, Paint paint); 
}
