package com.calroren.superpainter;

/**
 * Starting settings of a drawing view. A view given none uses the defaults below.
 */
public class DoodleParams {
    /** strokes are smoothed into quadratic curves instead of straight segments */
    public boolean smooth = true;
    /** a name for the drawing */
    public String label = "";
    /** the pen size before the first setSize */
    public float size = 6;
    /** the pen colour before the first setColor */
    public int color = 0xffff0000;
    /** whether the view shows the drawing items */
    public boolean visible = true;
    /** magnification of the magnifier over the finger */
    public float zoomScale = 2.5f;
}
