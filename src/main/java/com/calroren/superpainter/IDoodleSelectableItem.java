/*
 * Adds selection state and point hit testing to doodle items.
 */
package com.calroren.superpainter;

public interface IDoodleSelectableItem extends IDoodleItem {
    void setSelected(boolean sel);

    boolean hitTest(float x, float y);

}
