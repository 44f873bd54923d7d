/*
 * Checks the page view's pinch zoom, its answer to whether the surrounding pager may scroll, its
 * zoom reset, and its refit when the layout turns. setUp hosts the view in a plain activity, gives
 * it a 300x400 bitmap and lays it out at 600x800, so every test starts fitted at zoom 1. touch
 * turns flat x,y pairs into one multi-pointer MotionEvent and dispatches it, so the gestures reach
 * the view by the same path as real touches.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page view's zoom and pan, as PageFragment, MyZoomViewPager and StampOverlayView use them. */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

    private ZoomImageView view;
    /**
     * Counted by the rotate callback; the turn test expects 1 after its own layout, so the first
     * layout in setUp must leave this at 0.
     */
    private int rotations = 0;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ZoomImageView(activity);
        view.setRotateCallback(() -> rotations++);
        view.setImageBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
        layout(600, 800);
    }

    private void layout(int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    /**
     * xy holds x,y pairs, so n = length / 2 pointers, with ids 0..n-1 in array order; an odd
     * trailing value is ignored.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event time 0, no meta or button state, precision 1 on both axes, and device,
        // edge flags, source and flags all 0; the event is recycled once dispatch returns.
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pinchZoomsAndLetsThePagerScrollOnlyWhileZoomed() {
        assertEquals(1.0f, view.getCurrentZoom(), 0.01f);
        // At zoom 1 the view refuses both directions, so the pager keeps turning pages.
        assertFalse(view.canScrollBy(1));
        assertFalse(view.canScrollBy(-1));

        touch(MotionEvent.ACTION_DOWN, 250, 400);
        // Pointer index 1 shifted into the action's index bits marks the second finger going down;
        // the fingers are 100 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 400, 350, 400);
        assertEquals(ZoomImageView.ZoomMode.ZOOM, view.zoomMode);
        // The spread grows from 100 to 200 px, and that factor of 2 is the zoom checked below.
        touch(MotionEvent.ACTION_MOVE, 200, 400, 400, 400);   // fingers twice as far apart
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 400, 400);
        touch(MotionEvent.ACTION_UP, 200, 400);
        assertEquals(ZoomImageView.ZoomMode.NONE, view.zoomMode);

        assertEquals(2.0f, view.getCurrentZoom(), 0.01f);
        assertTrue(view.canScrollBy(1));
        assertTrue(view.canScrollBy(-1));

        view.resetZoom();
        assertEquals(1.0f, view.getCurrentZoom(), 0.01f);
        assertFalse(view.canScrollBy(1));
    }

    @Test
    public void turningTheViewRefitsAndTellsTheCallback() {
        // Width and height swap, which the view treats as a turn: one callback, and the page
        // refitted at zoom 1.
        layout(800, 600);
        assertEquals(1, rotations);
        assertEquals(1.0f, view.getCurrentZoom(), 0.01f);
    }
}
