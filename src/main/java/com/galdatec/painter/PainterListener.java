package com.galdatec.painter;

/**
 * Told by PainterView when its strokes change (a stroke finished, undone or redone).
 */
public interface PainterListener {
    void onPainterChanged();
}
