/*
 * Drives DoodleView with real touch events that pass through a TouchDetector into a
 * SelectionManager, and checks the items, undo/redo state and rendered bitmaps that result. The
 * listener set up in setUp adds a "Hello" text on an empty touch only when the pen is TEXT. It
 * removes a touched item only when the pen is OBJ_ERASER and the touch is down-only. Each test
 * starts from a fresh 200x200 white page. The history callback copies the undo and redo flags into
 * fields that the tests read after each step.
 */
package app.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calroren.superpainter.DoodleColor;
import com.calroren.superpainter.DoodlePath;
import com.calroren.superpainter.DoodlePen;
import com.calroren.superpainter.DoodleText;
import com.calroren.superpainter.IDoodleSelectableItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The drawing engine as DoodleTool drives it: strokes, text, the eraser, undo/redo, saving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DoodleViewTest {
    private Activity activity;
    private DoodleView view;
    /**
     * Last values handed to the view's history callback; they change only when the view reports
     * its history.
     */
    private boolean canUndo, canRedo;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle so the view gets a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap page = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // The last lambda is the history callback that records both flags; the first lambda does
        // nothing.
        view = new DoodleView(activity, page, true, c -> { }, null, (u, r) -> { canUndo = u; canRedo = r; });
        // the listener does what DoodleTool's does: text on an empty spot, the eraser on an item
        SelectionManager selection = new SelectionManager(view, new SelectionManager.SelectionListener() {
            @Override
            public void onEmptyTouch(DoodleController c, float x, float y) {
                // Any other pen ignores an empty touch here. The text takes the view's current
                // size, font, style, underline, alignment and colour, and sits at the touch point.
                if (c.getPen() == DoodlePen.TEXT) {
                    c.addItem(new DoodleText(c, "Hello", c.getSize(), c.getFontFamily(), c.getFontStyle(),
                            c.getUnderlined(), c.getAlign(), c.getColor().copy(), x, y));
                }
            }

            @Override
            public void onItemTouch(DoodleController c, IDoodleSelectableItem item, boolean downOnly, boolean longClick) {
                // Only a down-only touch erases, so a tap removes the item on its down event.
                if (c.getPen() == DoodlePen.OBJ_ERASER && downOnly) c.removeItem(item, false);
            }
        });
        // Touches reach SelectionManager only through this detector, so it must be set before any
        // touch() call.
        view.setDefaultTouchDetector(new TouchDetector(activity, selection));
        view.measure(200, 200);
        // Gives the view fixed bounds of 0..200 on both axes, so the touch coordinates used below
        // fall on the page.
        view.layout(0, 0, 200, 200);
        // Defaults for every test: black ink, size 8, bold sans-serif, left-aligned.
        view.setColor(new DoodleColor(Color.BLACK));
        view.setSize(8);
        view.setFontFamily("sans-serif");
        view.setFontStyle(Typeface.BOLD);
        view.setAlign(Paint.Align.LEFT);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0. The event goes straight to
        // onTouchEvent without view dispatch.
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void stroke() {
        view.setPen(DoodlePen.BRUSH);
        touch(MotionEvent.ACTION_DOWN, 20, 100);
        // x runs 30, 40, …, 180: sixteen moves along y = 100, so the line spans x 20..180.
        for (int x = 30; x <= 180; x += 10) touch(MotionEvent.ACTION_MOVE, x, 100);
        touch(MotionEvent.ACTION_UP, 180, 100);
    }

    /** What was drawn into a bitmap (the legacy graphics mode records each draw call by name). */
    private static String drawn(Bitmap b) {
        return Shadows.shadowOf(b).getDescription();
    }

    @Test
    public void strokeIsSavedAndUndoRedoWork() {
        stroke();
        // One gesture gives exactly one path item, and the history callback has already reported
        // that undo is possible.
        assertEquals(1, view.getAllItem().size());
        assertTrue(view.getAllItem().get(0) instanceof DoodlePath);
        assertTrue(canUndo);
        assertTrue(drawn(view.renderBitmap(true)).contains("Path"));

        // DoodleTool's undo: one step back, then the history state to the menu
        assertEquals(-1, view.undoIndex(null));
        // undoIndex does not itself report the new state here, so notifyHistory is called to set
        // canRedo before it is checked.
        view.notifyHistory();
        assertTrue(view.getAllItem().isEmpty());
        assertFalse(drawn(view.renderBitmap(true)).contains("Path"));
        assertTrue(canRedo);

        // Redo puts the path back at index 0, and the rendered page shows it again.
        assertEquals(0, view.redoIndex(null));
        assertTrue(drawn(view.renderBitmap(true)).contains("Path"));
    }

    @Test
    public void textToolAddsATextItem() {
        view.setPen(DoodlePen.TEXT);
        // Size 30 applies to the text created by the listener, because it reads c.getSize() on the
        // touch.
        view.setSize(30);
        touch(MotionEvent.ACTION_DOWN, 100, 60);
        touch(MotionEvent.ACTION_UP, 100, 60);
        assertEquals(1, view.getAllItem().size());
        assertTrue(view.getAllItem().get(0) instanceof DoodleText);
    }

    @Test
    public void eraserRemovesTheTappedItem() {
        stroke();
        view.setPen(DoodlePen.OBJ_ERASER);
        // (100, 100) lies on the stroke drawn at y = 100, so the touch hits the path rather than
        // an empty spot.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertTrue(view.getAllItem().isEmpty());
    }

    @Test
    public void handModeMovesAnItemAndUndoPutsItBack() {
        stroke();
        float y0 = view.getAllItem().get(0).getLocation().y;
        // Edit mode with pen NO lets a drag move the touched item instead of drawing.
        view.setEditMode(true);
        view.setPen(DoodlePen.NO);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 125);
        touch(MotionEvent.ACTION_UP, 100, 150);
        // The item moves down 25, the MOVE's offset from the down point. The UP at y = 150 does
        // not move it further.
        assertEquals(y0 + 25, view.getAllItem().get(0).getLocation().y, 0.01);
        // Undoing with the moved item returns 0 and restores its original y.
        assertEquals(0, view.undoIndex(view.getAllItem().get(0)));
        assertEquals(y0, view.getAllItem().get(0).getLocation().y, 0.01);
    }

    @Test
    public void signatureIsCutToTheDrawingOnTransparency() {
        // With nothing drawn, the cut-out render returns null.
        assertNull(view.renderBitmap(false));
        stroke();
        Bitmap sign = view.renderBitmap(false);
        assertNotNull(sign);
        // The stroke spans 160 pixels across and is 8 thick, so the cut bitmap is narrower than
        // the page and lower than 40.
        assertTrue(sign.getWidth() < 200 && sign.getHeight() < 40);
        assertTrue(sign.hasAlpha());
        assertTrue(drawn(sign).contains("Path"));
    }
}
