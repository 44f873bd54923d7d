/*
 * TouchDetector runs one gesture at a time. onTouchEvent works out each point in both screen and
 * bitmap coordinates. down() picks the mode from the pen, the edit state and what lies under the
 * finger. move() and up() then act only on that mode. A second finger switches to ZOOM at any
 * point. For a drag or rotate, down() keeps a copy of the item in `before`, and view.recordChange
 * receives it with the item once the gesture ends after real movement. The long-press Runnable
 * runs on the main looper, the same thread that delivers touch events, so it reads the gesture
 * fields without locking.
 */
package app.painter;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.calroren.superpainter.DoodlePath;
import com.calroren.superpainter.DoodlePen;
import com.calroren.superpainter.DoodleRotatableItemBase;
import com.calroren.superpainter.IDoodleSelectableItem;

/**
 * Turns the touches on a drawing view into drawing. With the brush (outside edit mode) one finger
 * draws a stroke in the current pen, shape, size and colour. Otherwise a touch on an item selects
 * it and tells the listener (at once, and again when held down long), a drag moves it, a drag on
 * the rotate handle of the selected item turns it, and a tap on an empty spot clears the selection
 * and tells the listener; a drag on an empty spot pans. Two fingers zoom and pan in every mode.
 */
public class TouchDetector {
	/**
	 * Gesture modes. down() sets one, a second finger replaces it with ZOOM, and up() or cancel
	 * resets it to NONE.
	 */
	private static final int NONE = 0, STROKE = 1, DRAG = 2, ROTATE = 3, EMPTY = 4, ZOOM = 5;

	private final SelectionManager selection;
	private final DoodleView view;
	private final int touchSlop;
	/**
	 * The long-press callback is posted here in down() and removed by movement past the slop, a
	 * second finger, up or cancel.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private int mode = NONE;
	private boolean moved;
	/**
	 * Screen coordinates, used for the slop test and for panning.
	 */
	private float downX, downY, lastX, lastY;
	/**
	 * Bitmap coordinates, used for strokes, item moves and rotation.
	 */
	private float downBx, downBy, lastBx, lastBy;
	private IDoodleSelectableItem target;
	private IDoodleSelectableItem before;
	private final PointF startLocation = new PointF();
	private float startAngle, startRotation;
	private float startSpacing, startZoom, midX, midY;
	private DoodlePath stroke;

	/**
	 * Reports a long press only while a drag is still within the slop. The last argument true
	 * marks it as long, unlike the report from down().
	 */
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			if (mode == DRAG && !moved && target != null) {
				selection.getListener().onItemTouch(view, target, true, true);
			}
		}
	};

	public TouchDetector(Context context, SelectionManager selection) {
		this.selection = selection;
		this.view = selection.getView();
		// Scaled pixels a finger must travel before a touch counts as a move, so a tap stays a
		// tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Degrees (-180 to 180) of the line from the target's pivot to the point. A point right of the
	 * pivot gives 0; one below it gives 90. Needs a non-null target.
	 */
	private float angle(float bx, float by) {
		return (float) Math.toDegrees(Math.atan2(by - target.getPivotY(), bx - target.getPivotX()));
	}

	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		float bx = view.toBitmapX(x), by = view.toBitmapY(y);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(x, y, bx, by);
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger ends the one-finger gesture. An unfinished stroke is dropped without
			// being added. A moved item keeps its place and its change is recorded now, since up()
			// will see ZOOM and skip it.
			handler.removeCallbacks(longPress);
			if (mode == STROKE) {
				view.setCurrentStroke(null);
			} else if ((mode == DRAG || mode == ROTATE) && moved) {
				view.recordChange(target, before);
			}
			view.setTouchPoint(x, y, false);
			mode = ZOOM;
			// Zoom follows the ratio to this spacing. With 200 px at the start, 300 px later and
			// startZoom 1.5, setZoom gets 2.25.
			startSpacing = spacing(e);
			startZoom = view.getZoom();
			midX = (e.getX(0) + e.getX(1)) / 2;
			midY = (e.getY(0) + e.getY(1)) / 2;
			return true;
		case MotionEvent.ACTION_MOVE:
			move(e, x, y, bx, by);
			return true;
		case MotionEvent.ACTION_UP:
			up(x, y, bx, by);
			return true;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPress);
			view.setCurrentStroke(null);
			view.setTouchPoint(x, y, false);
			mode = NONE;
			return true;
		}
		// Other actions, such as a pointer lifting, change nothing, so ZOOM lasts until the last
		// finger is up.
		return true;
	}

	private static float spacing(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private void down(float x, float y, float bx, float by) {
		downX = lastX = x;
		downY = lastY = y;
		downBx = lastBx = bx;
		downBy = lastBy = by;
		moved = false;
		target = null;
		// The brush outside edit mode always draws and never selects.
		if (!view.isEditMode() && view.getPen() == DoodlePen.BRUSH) {
			mode = STROKE;
			stroke = new DoodlePath(view, view.getType(), bx, by);
			view.setCurrentStroke(stroke);
			view.setTouchPoint(x, y, true);
			return;
		}
		IDoodleSelectableItem sel = selection.getSelectedItem();
		// The rotate handle wins over any item under it, but only for a selection still among the
		// view's items.
		if (sel instanceof DoodleRotatableItemBase && view.getAllItem().contains(sel)
				&& ((DoodleRotatableItemBase) sel).hitRotateHandle(bx, by)) {
			mode = ROTATE;
			target = sel;
			// Copied before any change, for recordChange.
			before = (IDoodleSelectableItem) sel.copy();
			startAngle = angle(bx, by);
			startRotation = sel.getRotation();
			return;
		}
		IDoodleSelectableItem item = view.findItemAt(bx, by);
		if (item == null) {
			mode = EMPTY;
			return;
		}
		target = item;
		// With the object eraser the item is neither selected nor dragged, but the listener is
		// still told below.
		if (view.getPen() == DoodlePen.OBJ_ERASER) {
			mode = NONE;
		} else {
			mode = DRAG;
			selection.setSelectedItem(item, true);
			before = (IDoodleSelectableItem) item.copy();
			startLocation.set(item.getLocation());
			view.setTouchPoint(x, y, true);
			handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
		}
		selection.getListener().onItemTouch(view, item, true, false);
	}

	private void move(MotionEvent e, float x, float y, float bx, float by) {
		if (mode == ZOOM) {
			// Needs both pointers, and a start spacing over 10 px so the ratio never divides by a
			// near-zero distance.
			if (e.getPointerCount() >= 2 && startSpacing > 10) {
				float mx = (e.getX(0) + e.getX(1)) / 2, my = (e.getY(0) + e.getY(1)) / 2;
				view.setZoom(startZoom * spacing(e) / startSpacing, mx, my);
				// Pans by how far the midpoint moved since the last event, then stores it so the
				// next pan is incremental.
				view.panBy(mx - midX, my - midY);
				midX = mx;
				midY = my;
			}
			return;
		}
		// Strokes skip the slop so short marks still draw. Distance is in screen pixels, so zoom
		// does not change it.
		if (!moved && mode != STROKE && Math.hypot(x - downX, y - downY) < touchSlop) {
			return;
		}
		moved = true;
		handler.removeCallbacks(longPress);
		switch (mode) {
		case STROKE:
			if (view.isSmooth()) {
				// The previous point is the control and the midpoint is the end. Last (0,0) and
				// now (10,4) give the end (5,2). Without smoothing each segment is a straight line
				// to the point.
				stroke.quadTo(lastBx, lastBy, (lastBx + bx) / 2, (lastBy + by) / 2);
			} else {
				stroke.quadTo(bx, by, bx, by);
			}
			view.setTouchPoint(x, y, true);
			break;
		case DRAG:
			// Offset from the position at down, not incremental. Start location x 50, down at bx
			// 100, now bx 130 gives x 80.
			target.setLocation(startLocation.x + bx - downBx, startLocation.y + by - downBy);
			view.setTouchPoint(x, y, true);
			break;
		case ROTATE:
			target.setRotation(startRotation + angle(bx, by) - startAngle);
			break;
		case EMPTY:
			// lastX still equals downX on the first move past the slop, so the pan includes that
			// distance and content stays under the finger.
			view.panBy(x - lastX, y - lastY);
			break;
		}
		lastX = x;
		lastY = y;
		lastBx = bx;
		lastBy = by;
	}

	/**
	 * In smooth mode the final quadTo draws the half-segment that move() left undrawn.
	 */
	private void up(float x, float y, float bx, float by) {
		handler.removeCallbacks(longPress);
		view.setTouchPoint(x, y, false);
		switch (mode) {
		case STROKE:
			// a tap leaves a dot: a stroke needs some length to be drawn
			if (moved) stroke.quadTo(lastBx, lastBy, bx, by);
			else stroke.quadTo(bx, by, bx + 0.1f, by + 0.1f);
			stroke.finish();
			view.setCurrentStroke(null);
			view.addItem(stroke);
			stroke = null;
			break;
		case DRAG:
		case ROTATE:
			// A plain tap on an item records nothing.
			if (moved) view.recordChange(target, before);
			break;
		case EMPTY:
			// Only a tap on an empty spot clears the selection; a pan does not.
			if (!moved) {
				selection.setSelectedItem(null, true);
				selection.getListener().onEmptyTouch(view, bx, by);
			}
			break;
		}
		mode = NONE;
	}
}
