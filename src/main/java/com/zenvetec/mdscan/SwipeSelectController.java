package com.zenvetec.mdscan;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * SwipeUndoHelper under the names the pages list uses: a row swiped away is reported to
 * onDismiss, and an UndoAction it returns is offered for undo.
 */
public class SwipeSelectController extends SwipeUndoHelper {

    public interface ItemLongClickListener {
        UndoAction onDismiss(AbsListView listView, int position);
    }

    public enum SelectMode {SINGLE_UNDO}

    public SwipeSelectController(ListView listView, final ItemLongClickListener listener, SelectMode mode) {
        super(listView, listener::onDismiss, UndoMode.valueOf(mode.name()));
    }
}
