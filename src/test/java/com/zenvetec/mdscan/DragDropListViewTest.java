/*
 * Tests the list view's gestures on five rows "a" to "e", each 100 px high with a 60 px grabber at
 * its left, laid out in 600 x 800 px. The drop, remove and drag listeners append strings to calls,
 * and each test compares that record with the expected sequence. Each gesture is a down, ten even
 * moves and an up, dispatched straight to the list.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The document and page lists' gestures: drag by the grabber, slide off, swipe a row. */
@RunWith(RobolectricTestRunner.class)
public class DragDropListViewTest {

    private DragDropListView list;
    /**
     * Listener events in the order they arrived, for example "start", "stop", "drop 1 3".
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DragDropListView(activity, null);
        // Rows as the adapters show them in drag mode: a grabber with an image at the left.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d", "e")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(parent.getContext());
                ImageView grabber = new ImageView(parent.getContext());
                grabber.setId(R.id.grabber);
                grabber.setImageDrawable(new ColorDrawable(0xff808080));
                // The grabber covers x 0 to 59, and row i covers y 100·i to 100·i + 99, so y 150
                // lies in row 1.
                row.addView(grabber, new LinearLayout.LayoutParams(60, 100));
                TextView title = new TextView(parent.getContext());
                title.setText(getItem(position));
                // The title fills the remaining width (weight 1), so x 300 lands on text, not on
                // the grabber.
                row.addView(title, new LinearLayout.LayoutParams(0, 100, 1));
                return row;
            }
        });
        list.setDropListener((from, to) -> calls.add("drop " + from + " " + to));
        list.setRemoveListener(which -> calls.add("remove " + which));
        list.setDragListener(new DragDropListView.DragListener() {
            public void onDragStarted() { calls.add("start"); }
            // Per-move drag calls are not recorded, so only start and stop appear.
            public void drag(int from, int to) { }
            public void onDragStopped() { calls.add("stop"); }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(600, 800));
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measuring and laying out by hand gives the rows real positions, which the touch
        // coordinates depend on.
        list.layout(0, 0, 600, 800);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private void gesture(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Ten equal steps: from (30, 150) to (30, 350) each move adds 20 px to y.
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void dragByGrabberDropsAtNewPosition() {
        gesture(30, 150, 30, 350);   // row 1 by its grabber down to row 3
        assertEquals(Arrays.asList("start", "stop", "drop 1 3"), calls);
    }

    @Test
    public void slidingDraggedRowOffRemovesIt() {
        gesture(30, 250, 450, 250);  // row 2 by its grabber sideways past half the width
        assertEquals(Arrays.asList("start", "stop", "remove 2"), calls);
    }

    @Test
    public void touchOutsideGrabberDoesNotDrag() {
        // x 300 is right of the 60 px grabber, so no listener fires.
        gesture(300, 150, 300, 350);
        assertEquals(Arrays.asList(), calls);
    }

    @Test
    public void swipedRowGoesToCallback() {
        // The callback records the swiped position and returns null.
        SwipeUndoHelper helper = new SwipeUndoHelper(list, (AbsListView v, int position) -> {
            calls.add("swiped " + position);
            return null;
        }, SwipeUndoHelper.UndoMode.SINGLE_UNDO);
        gesture(400, 350, 10, 355);  // row 3 swiped left past half the width
        helper.setSwipeDisabled(true);
        // Once swiping is disabled, this second swipe adds no entry.
        gesture(400, 150, 10, 155);  // switched off: nothing
        assertEquals(Arrays.asList("swiped 3"), calls);
    }
}
