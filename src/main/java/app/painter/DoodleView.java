package app.painter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calroren.superpainter.DoodleColor;
import com.calroren.superpainter.DoodleItemBase;
import com.calroren.superpainter.DoodleParams;
import com.calroren.superpainter.DoodlePath;
import com.calroren.superpainter.DoodlePen;
import com.calroren.superpainter.DoodleSelectableItemBase;
import com.calroren.superpainter.DoodleShape;
import com.calroren.superpainter.IDoodleColor;
import com.calroren.superpainter.IDoodlePen;
import com.calroren.superpainter.IDoodleSelectableItem;
import com.calroren.superpainter.IDoodleShape;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The drawing view: shows the page bitmap fitted into the view, zoomed and panned by the touch
 * detector, with the items drawn over it in list order. It is its own controller. In edit mode
 * touches select, move and rotate items instead of drawing. The magnifier shows the spot under the
 * finger enlarged in a circle at the top while drawing or dragging. Child views (menu anchors)
 * keep the place their adder gives them.
 */
public class DoodleView extends ViewGroup implements DoodleController {
	private static final String KEY_ITEMS = "doodle_items";
	private static final String KEY_ZOOM = "doodle_zoom";
	private static final String KEY_BITMAP = "doodle_bitmap";
	private static final float MAX_ZOOM = 8f;

	private final Activity activity;
	private Bitmap bitmap;
	private final boolean recordHistory;
	private final DoodleInitializer initializer;
	private final DoodleParams params;
	private final DoodleHistory.ResultCallback callback;
	private final DoodleHistory history = new DoodleHistory();
	private final ArrayList<IDoodleSelectableItem> items = new ArrayList<IDoodleSelectableItem>();

	private TouchDetector touchDetector;
	private SelectionManager selection;
	private boolean initialized = false;
	private boolean editMode = false;
	private boolean magnifier = false;
	private float zoomerScale;

	private IDoodlePen pen = DoodlePen.BRUSH;
	private IDoodleShape shape = DoodleShape.HAND_WRITE;
	private float size;
	private String type = "brush";
	private IDoodleColor color;
	private String fontFamily = "sans-serif";
	private int fontStyle = Typeface.NORMAL;
	private boolean underlined = false;
	private Paint.Align align = Paint.Align.LEFT;

	/** bitmap to view: scale fitScale * zoom, then offset */
	private float fitScale = 0;
	private float zoom = 1;
	private float offsetX, offsetY;

	private DoodlePath currentStroke;
	private boolean touching;
	private float touchX, touchY;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();

	/**
	 * @param recordHistory whether the changes to the items can be undone
	 * @param params        starting settings; null for the defaults
	 */
	public DoodleView(Activity activity, Bitmap bitmap, boolean recordHistory, DoodleInitializer initializer,
			DoodleParams params, DoodleHistory.ResultCallback callback) {
		super(activity);
		this.activity = activity;
		this.bitmap = bitmap;
		this.recordHistory = recordHistory;
		this.initializer = initializer;
		this.params = params != null ? params : new DoodleParams();
		this.callback = callback;
		size = this.params.size;
		color = new DoodleColor(this.params.color);
		zoomerScale = this.params.zoomScale;
		setWillNotDraw(false);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getUnitSize());
		framePaint.setColor(0xff888888);
	}

	void setSelectionManager(SelectionManager s) {
		selection = s;
	}

	public void setDefaultTouchDetector(TouchDetector detector) {
		touchDetector = detector;
	}

	public void setEditMode(boolean b) {
		editMode = b;
		refresh();
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setMagnifier(boolean b) {
		magnifier = b;
		refresh();
	}

	public boolean isMagnifier() {
		return magnifier;
	}

	// ---- geometry ----

	/** Fits the bitmap into the view at zoom 1 and runs the initializer the first time. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
		if (!initialized && initializer != null && w > 0 && h > 0) {
			initialized = true;
			initializer.initialize(this);
		}
	}

	private void fit() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
		fitScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		setZoom(zoom, 0, 0);
	}

	/**
	 * Zooms to z (1 to MAX_ZOOM) keeping the bitmap point under (fx, fy) in place, then keeps the
	 * bitmap centred where it is smaller than the view and without gaps where it is larger.
	 */
	void setZoom(float z, float fx, float fy) {
		if (bitmap == null || fitScale == 0) return;
		z = Math.max(1, Math.min(MAX_ZOOM, z));
		float bx = toBitmapX(fx), by = toBitmapY(fy);
		zoom = z;
		offsetX = fx - bx * getDoodleScale();
		offsetY = fy - by * getDoodleScale();
		panBy(0, 0);
	}

	float getZoom() {
		return zoom;
	}

	void panBy(float dx, float dy) {
		if (bitmap == null) return;
		float s = getDoodleScale();
		float w = bitmap.getWidth() * s, h = bitmap.getHeight() * s;
		offsetX += dx;
		offsetY += dy;
		offsetX = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, offsetX));
		offsetY = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, offsetY));
		refresh();
	}

	float toBitmapX(float viewX) {
		return (viewX - offsetX) / getDoodleScale();
	}

	float toBitmapY(float viewY) {
		return (viewY - offsetY) / getDoodleScale();
	}

	/** The topmost item under (x, y) on the bitmap, or null. */
	IDoodleSelectableItem findItemAt(float x, float y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).hitTest(x, y)) return items.get(i);
		}
		return null;
	}

	// ---- drawing ----

	public DoodlePath getCurrentStroke() {
		return currentStroke;
	}

	void setCurrentStroke(DoodlePath stroke) {
		currentStroke = stroke;
		refresh();
	}

	/** Where the finger is, for the magnifier; touching false hides it. */
	void setTouchPoint(float x, float y, boolean touching) {
		touchX = x;
		touchY = y;
		this.touching = touching;
		refresh();
	}

	private void drawItem(Canvas canvas, IDoodleSelectableItem item, boolean clip) {
		int c = canvas.save();
		if (clip && bitmap != null && item instanceof DoodleItemBase && ((DoodleItemBase) item).isClipped()) {
			canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		float lx = item.getLocation().x, ly = item.getLocation().y;
		canvas.translate(lx, ly);
		canvas.rotate(item.getRotation(), item.getPivotX() - lx, item.getPivotY() - ly);
		canvas.scale(item.getScale(), item.getScale(), item.getPivotX() - lx, item.getPivotY() - ly);
		item.draw(canvas);
		canvas.restoreToCount(c);
	}

	/** The page, the items, the stroke in progress and the selection frame, in view coordinates. */
	private void drawContent(Canvas canvas) {
		int c = canvas.save();
		canvas.translate(offsetX, offsetY);
		float s = getDoodleScale();
		canvas.scale(s, s);
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		if (params.visible) {
			for (IDoodleSelectableItem item : items) {
				drawItem(canvas, item, true);
			}
		}
		pen.drawOn(canvas, this);
		shape.drawOn(canvas, this);
		IDoodleSelectableItem sel = selection != null ? selection.getSelectedItem() : null;
		if (sel != null && items.contains(sel)) {
			sel.drawWithTransform(canvas);
		}
		canvas.restoreToCount(c);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) return;
		drawContent(canvas);
		if (magnifier && touching) {
			float r = Math.min(getWidth(), getHeight()) / 5f;
			// the circle sits in the top corner away from the finger
			float cx = touchX < getWidth() / 2f ? getWidth() - r - 8 : r + 8;
			float cy = r + 8;
			int c = canvas.save();
			clipPath.reset();
			clipPath.addCircle(cx, cy, r, Path.Direction.CW);
			canvas.clipPath(clipPath);
			canvas.drawColor(Color.WHITE);
			canvas.translate(cx, cy);
			canvas.scale(zoomerScale, zoomerScale);
			canvas.translate(-touchX, -touchY);
			drawContent(canvas);
			canvas.restoreToCount(c);
			canvas.drawCircle(cx, cy, r, framePaint);
		}
	}

	/**
	 * The drawing as a new bitmap. With the background: the page with the items on it, at the
	 * page's size. Without: the items alone on a transparent bitmap cut to their bounds, or null
	 * when there are none.
	 */
	public Bitmap renderBitmap(boolean withBackground) {
		Bitmap out;
		Canvas canvas;
		if (withBackground) {
			if (bitmap == null) return null;
			out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(out);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		} else {
			RectF all = null;
			for (IDoodleSelectableItem item : items) {
				RectF r = itemBounds(item);
				if (r == null) continue;
				if (all == null) all = r; else all.union(r);
			}
			if (all == null || all.isEmpty()) return null;
			Rect b = new Rect();
			all.roundOut(b);
			out = Bitmap.createBitmap(b.width(), b.height(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(out);
			canvas.translate(-b.left, -b.top);
		}
		for (IDoodleSelectableItem item : items) {
			drawItem(canvas, item, false);
		}
		return out;
	}

	/** The bounds of an item on the bitmap, rotation included. */
	private static RectF itemBounds(IDoodleSelectableItem item) {
		if (!(item instanceof DoodleSelectableItemBase)) return null;
		Rect r = ((DoodleSelectableItemBase) item).getBounds();
		if (r.isEmpty()) return null;
		float lx = item.getLocation().x, ly = item.getLocation().y;
		Matrix m = new Matrix();
		m.setRotate(item.getRotation(), item.getPivotX() - lx, item.getPivotY() - ly);
		m.postTranslate(lx, ly);
		RectF f = new RectF(r);
		m.mapRect(f);
		return f;
	}

	// ---- touch and layout ----

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchDetector != null) {
			return touchDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(),
					child.getTop() + child.getMeasuredHeight());
		}
	}

	// ---- DoodleController ----

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public float getDoodleScale() {
		return (fitScale > 0 ? fitScale : 1) * zoom;
	}

	/** The page is shown upright. */
	@Override
	public int getDoodleRotation() {
		return 0;
	}

	@Override
	public float getUnitSize() {
		return getResources().getDisplayMetrics().density;
	}

	@Override
	public void refresh() {
		invalidate();
	}

	@Override
	public void addItem(IDoodleSelectableItem item) {
		item.setHost(this);
		items.add(item);
		if (recordHistory) history.added(items.size() - 1, item);
		notifyHistory();
		refresh();
	}

	@Override
	public void removeItem(IDoodleSelectableItem item, boolean noHistory) {
		int i = items.indexOf(item);
		if (i == -1) return;
		items.remove(i);
		if (selection != null && selection.getSelectedItem() == item) {
			selection.setSelectedItem(null, false);
		}
		if (recordHistory && !noHistory) history.removed(i, item);
		notifyHistory();
		refresh();
	}

	/** Records that item, at index, was changed from the state before (a copy). */
	void recordChange(IDoodleSelectableItem item, IDoodleSelectableItem before) {
		int i = items.indexOf(item);
		if (i == -1 || !recordHistory) return;
		history.changed(i, before, item);
		notifyHistory();
	}

	@Override
	public List<IDoodleSelectableItem> getAllItem() {
		return Collections.unmodifiableList(items);
	}

	@Override
	public void moveUp(IDoodleSelectableItem item) {
		int i = items.indexOf(item);
		if (i == -1 || i == items.size() - 1) return;
		Collections.swap(items, i, i + 1);
		if (recordHistory) history.swapped(i);
		notifyHistory();
		refresh();
	}

	@Override
	public void moveDown(IDoodleSelectableItem item) {
		int i = items.indexOf(item);
		if (i <= 0) return;
		Collections.swap(items, i - 1, i);
		if (recordHistory) history.swapped(i - 1);
		notifyHistory();
		refresh();
	}

	@Override
	public void notifyHistory() {
		if (callback != null) {
			callback.onResult(history.canUndo(), history.canRedo());
		}
	}

	@Override
	public int undoIndex(IDoodleSelectableItem selected) {
		int i = history.undo(items);
		afterHistoryStep(selected);
		return i;
	}

	@Override
	public int redoIndex(IDoodleSelectableItem selected) {
		int i = history.redo(items);
		afterHistoryStep(selected);
		return i;
	}

	private void afterHistoryStep(IDoodleSelectableItem selected) {
		if (selected != null && !items.contains(selected)) {
			selected.setSelected(false);
		}
		for (IDoodleSelectableItem item : items) {
			item.setHost(this);
		}
		refresh();
	}

	@Override
	public void setPen(IDoodlePen pen) {
		this.pen = pen;
		refresh();
	}

	@Override
	public IDoodlePen getPen() {
		return pen;
	}

	@Override
	public void setShape(IDoodleShape shape) {
		this.shape = shape;
	}

	@Override
	public IDoodleShape getShape() {
		return shape;
	}

	@Override
	public void setSize(float size) {
		this.size = size;
	}

	/** The size is given in screen pixels at the fitted zoom and taken in bitmap pixels. */
	@Override
	public float getSize() {
		return fitScale > 0 ? size / fitScale : size;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	String getType() {
		return type;
	}

	boolean isSmooth() {
		return params.smooth;
	}

	@Override
	public void setColor(IDoodleColor color) {
		this.color = color;
	}

	@Override
	public IDoodleColor getColor() {
		return color;
	}

	@Override
	public void setFontFamily(String family) {
		fontFamily = family;
	}

	@Override
	public String getFontFamily() {
		return fontFamily;
	}

	@Override
	public void setFontStyle(int style) {
		fontStyle = style;
	}

	@Override
	public int getFontStyle() {
		return fontStyle;
	}

	@Override
	public void setUndelined(boolean underlined) {
		this.underlined = underlined;
	}

	@Override
	public boolean getUnderlined() {
		return underlined;
	}

	@Override
	public void setAlign(Paint.Align align) {
		this.align = align;
	}

	@Override
	public Paint.Align getAlign() {
		return align;
	}

	@Override
	public void setZoomerScale(float scale) {
		zoomerScale = scale;
	}

	/**
	 * Keeps the items and the zoom; the page bitmap goes to a file in the cache folder, since a
	 * page is too big for the saved state. The undo history is not kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putParcelableArrayList(KEY_ITEMS, new ArrayList<IDoodleSelectableItem>(items));
		state.putFloat(KEY_ZOOM, zoom);
		if (bitmap != null) {
			File file = new File(activity.getCacheDir(), "doodle_page.png");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				state.putString(KEY_BITMAP, file.getPath());
			} catch (Throwable t) {
				// without the file the restored view has no page to show or save
				state.remove(KEY_BITMAP);
			}
		}
	}

	/** Takes back what onSaveInstanceState kept; the page bitmap only if this view has none. */
	@Override
	public void restoreState(Bundle state) {
		if (state == null) return;
		state.setClassLoader(DoodleView.class.getClassLoader());
		if (bitmap == null && state.getString(KEY_BITMAP) != null) {
			bitmap = BitmapFactory.decodeFile(state.getString(KEY_BITMAP));
		}
		ArrayList<IDoodleSelectableItem> saved = state.getParcelableArrayList(KEY_ITEMS);
		if (saved != null) {
			items.clear();
			for (IDoodleSelectableItem item : saved) {
				item.setHost(this);
				items.add(item);
			}
		}
		zoom = state.getFloat(KEY_ZOOM, 1);
		history.clear();
		fit();
		notifyHistory();
		refresh();
	}
}
