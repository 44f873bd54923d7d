/*
 * Dialog button listener that deletes the page at a position fixed at construction from the
 * current document, then rebuilds the page list while keeping its scroll position.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

class DeletePageClickListener implements DialogInterface.OnClickListener {
    final Pages pages;
    private final int position;

    DeletePageClickListener(Pages pages, int position) {
        this.pages = pages;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MDScanActivity.getCurrentDoc().deletePage(position);

        View view = pages.findViewById(R.id.listview);
        ListView list = (ListView) view;

        // The first visible row is read before the reload so the list can be scrolled back to it
        // afterwards; without this the list would jump to the top.
        int top = list.getFirstVisiblePosition();

        pages.loadPages();

        pages.pageAdapter.notifyDataSetChanged();
        list.setSelectionFromTop(top, 0);
    }
}
