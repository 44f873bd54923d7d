package app.painter;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;

import com.calroren.superpainter.IDoodleColor;
import com.calroren.superpainter.IDoodlePen;
import com.calroren.superpainter.IDoodleSelectableItem;
import com.calroren.superpainter.IDoodleShape;

import java.util.List;

/**
 * What the drawing items and the tool see of the drawing view: the page bitmap, the items in
 * drawing order (index 0 at the bottom), the current pen style, and undo/redo.
 */
public interface DoodleController {
	Bitmap getBitmap();

	/** Screen pixels per bitmap pixel. */
	float getDoodleScale();

	/** Rotation of the page on the screen, in degrees. */
	int getDoodleRotation();

	/** Size of one unit of the selection frame and handles, in screen pixels. */
	float getUnitSize();

	void refresh();

	/** Adds the item on top; the step can be undone. */
	void addItem(IDoodleSelectableItem item);

	/** Removes the item; the step can be undone unless noHistory is set. */
	void removeItem(IDoodleSelectableItem item, boolean noHistory);

	List<IDoodleSelectableItem> getAllItem();

	void moveUp(IDoodleSelectableItem item);

	void moveDown(IDoodleSelectableItem item);

	/** Reports to the history callback whether undo and redo are possible. */
	void notifyHistory();

	/**
	 * Undoes one step. Returns the index of the item to select afterwards, or -1 when nothing was
	 * undone or the step took its item out of the list (selected, if it leaves, is deselected).
	 */
	int undoIndex(IDoodleSelectableItem selected);

	/** Redoes one step; returns as undoIndex. */
	int redoIndex(IDoodleSelectableItem selected);

	void setPen(IDoodlePen pen);

	IDoodlePen getPen();

	void setShape(IDoodleShape shape);

	IDoodleShape getShape();

	/** Sets the pen or text size in screen pixels at the fitted zoom. */
	void setSize(float size);

	/** The size in bitmap pixels, as new items take it. */
	float getSize();

	/** Sets the pen type of new strokes: "brush", "marker" or "airbrush". */
	void setType(String type);

	void setColor(IDoodleColor color);

	IDoodleColor getColor();

	void setFontFamily(String family);

	String getFontFamily();

	/** Typeface style: NORMAL, BOLD, ITALIC or BOLD_ITALIC. */
	void setFontStyle(int style);

	int getFontStyle();

	void setUndelined(boolean underlined);

	boolean getUnderlined();

	void setAlign(Paint.Align align);

	Paint.Align getAlign();

	/** Magnification of the magnifier. */
	void setZoomerScale(float scale);

	void restoreState(Bundle state);

	void onSaveInstanceState(Bundle state);
}
