package com.galdatec.painter;

/**
 * Colour, colour mask and width of a PainterView stroke. The mask is ANDed into the colour when a
 * stroke starts; the default lets every bit through.
 */
public class StrokeStyle {
    public int color = 0xff000000;
    public int mask = 0xffffffff;
    public float width = 4;

    public StrokeStyle() {
    }

    public StrokeStyle(StrokeStyle other) {
        color = other.color;
        mask = other.mask;
        width = other.width;
    }
}
