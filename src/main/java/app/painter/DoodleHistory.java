package app.painter;

import com.calroren.superpainter.IDoodleSelectableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo and redo of the changes to the item list: an item added, removed, replaced by a changed
 * copy (moved, rotated), or moved one place up or down. A new step empties the redo stack.
 */
public class DoodleHistory {

	/** Told after each change whether undo and redo are possible. */
	public interface ResultCallback {
		void onResult(boolean canUndo, boolean canRedo);
	}

	private static final int ADD = 0, REMOVE = 1, CHANGE = 2, SWAP = 3;

	/**
	 * One step. For CHANGE, item is the state before and other the state after; for SWAP, index
	 * and index + 1 were swapped.
	 */
	private static class Step {
		final int kind;
		final int index;
		final IDoodleSelectableItem item;
		final IDoodleSelectableItem other;

		Step(int kind, int index, IDoodleSelectableItem item, IDoodleSelectableItem other) {
			this.kind = kind;
			this.index = index;
			this.item = item;
			this.other = other;
		}
	}

	private final ArrayList<Step> undoStack = new ArrayList<Step>();
	private final ArrayList<Step> redoStack = new ArrayList<Step>();

	private void push(Step s) {
		undoStack.add(s);
		redoStack.clear();
	}

	void added(int index, IDoodleSelectableItem item) {
		push(new Step(ADD, index, item, null));
	}

	void removed(int index, IDoodleSelectableItem item) {
		push(new Step(REMOVE, index, item, null));
	}

	void changed(int index, IDoodleSelectableItem before, IDoodleSelectableItem after) {
		push(new Step(CHANGE, index, before, after));
	}

	void swapped(int lowerIndex) {
		push(new Step(SWAP, lowerIndex, null, null));
	}

	public boolean canUndo() {
		return !undoStack.isEmpty();
	}

	public boolean canRedo() {
		return !redoStack.isEmpty();
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
	}

	/**
	 * Reverts the last step on items; returns the index of the item to select, or -1.
	 */
	int undo(List<IDoodleSelectableItem> items) {
		if (undoStack.isEmpty()) return -1;
		Step s = undoStack.remove(undoStack.size() - 1);
		redoStack.add(s);
		switch (s.kind) {
		case ADD:
			items.remove(s.item);
			return -1;
		case REMOVE:
			items.add(Math.min(s.index, items.size()), s.item);
			return items.indexOf(s.item);
		case CHANGE:
			return replace(items, s.other, s.item);
		default:
			return swap(items, s.index);
		}
	}

	/**
	 * Applies the last undone step again; returns the index of the item to select, or -1.
	 */
	int redo(List<IDoodleSelectableItem> items) {
		if (redoStack.isEmpty()) return -1;
		Step s = redoStack.remove(redoStack.size() - 1);
		undoStack.add(s);
		switch (s.kind) {
		case ADD:
			items.add(Math.min(s.index, items.size()), s.item);
			return items.indexOf(s.item);
		case REMOVE:
			items.remove(s.item);
			return -1;
		case CHANGE:
			return replace(items, s.item, s.other);
		default:
			return swap(items, s.index);
		}
	}

	private static int replace(List<IDoodleSelectableItem> items, IDoodleSelectableItem from, IDoodleSelectableItem to) {
		int i = items.indexOf(from);
		if (i == -1) return -1;
		items.set(i, to);
		return i;
	}

	private static int swap(List<IDoodleSelectableItem> items, int lower) {
		if (lower < 0 || lower + 1 >= items.size()) return -1;
		IDoodleSelectableItem a = items.get(lower);
		items.set(lower, items.get(lower + 1));
		items.set(lower + 1, a);
		return lower;
	}
}
