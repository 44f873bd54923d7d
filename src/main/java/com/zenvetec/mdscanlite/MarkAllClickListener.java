/*
 * Dialog button listener that applies the per-page selection flags to the current document, then
 * reloads the page list and restores its scroll position.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

class MarkAllClickListener implements DialogInterface.OnClickListener {
    final Pages pages;

    MarkAllClickListener(Pages pages) {
        this.pages = pages;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The array is sized to the selection list so toArray fills it in place, one flag per page
        // index.
        Boolean[] selectedPageData = new Boolean[Pages.selectedPages.size()];
        Pages.selectedPages.toArray(selectedPageData);
        MDScanActivity.getCurrentDoc().applyMarks(selectedPageData);

        View view = pages.findViewById(R.id.listview);
        ListView list = (ListView) view;

        // Read before the reload so the same row can be brought back to the top afterwards.
        int top = list.getFirstVisiblePosition();

        pages.loadPages();

        pages.pageAdapter.notifyDataSetChanged();
        list.setSelectionFromTop(top, 0);
    }
}
