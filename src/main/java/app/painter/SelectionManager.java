package app.painter;

import com.calroren.superpainter.IDoodleSelectableItem;

/**
 * Keeps the selected item of a drawing view and passes the touches on items and on empty spots to
 * its listener.
 */
public class SelectionManager {

	public interface SelectionListener {
		/** A tap that hit no item, at (x, y) on the bitmap. */
		void onEmptyTouch(DoodleController controller, float x, float y);

		/**
		 * A touch on an item. downOnly: the finger has not dragged; longClick: it has been held
		 * down long.
		 */
		void onItemTouch(DoodleController controller, IDoodleSelectableItem item, boolean downOnly, boolean longClick);
	}

	private final DoodleView view;
	private final SelectionListener listener;
	private IDoodleSelectableItem selected;

	public SelectionManager(DoodleView view, SelectionListener listener) {
		this.view = view;
		this.listener = listener;
		view.setSelectionManager(this);
	}

	public IDoodleSelectableItem getSelectedItem() {
		return selected;
	}

	/**
	 * Selects the item (null for none) and deselects the previous one. With refresh the view is
	 * redrawn now; otherwise the caller redraws.
	 */
	public void setSelectedItem(IDoodleSelectableItem item, boolean refresh) {
		if (selected != null && selected != item) {
			selected.setSelected(false);
		}
		selected = item;
		if (item != null) {
			item.setSelected(true);
		}
		if (refresh) {
			view.refresh();
		}
	}

	DoodleView getView() {
		return view;
	}

	SelectionListener getListener() {
		return listener;
	}
}
