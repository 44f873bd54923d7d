/*
 * Each index constant picks one slot of the five-entry id array: DragDropListView_grabber = 2
 * picks the third id and DragDropListView_normal_height = 0 the first, so the constants and the
 * array order must stay in step.
 */
package com.zenvetec.mdscanlite;

// Attribute ids and indexes of the DragDropListView styleable
public final class DragDropListViewStyleable {
    public static final int[] DragDropListView = new int[]{
        2130771968,
        2130771969,
        2130771970,
        2130771971,
        2130771972};
    public static final int DragDropListView_dragndrop_background = 3;
    public static final int DragDropListView_expanded_height = 1;
    public static final int DragDropListView_grabber = 2;
    public static final int DragDropListView_normal_height = 0;
    public static final int DragDropListView_remove_mode = 4;
}
