/*
 * Forwards an item-removed event to the page adapter's onDataChanged with getItem at that
 * position, which the adapter returns as null.
 */
package com.zenvetec.mdscanlite;

class PagesItemClickListener implements OnItemRemovedListener {
    final Pages pages;

    PagesItemClickListener(Pages pages) {
        this.pages = pages;
    }

    @Override
    public void onItemRemoved(int position) {
        pages.pageAdapter.onDataChanged(pages.pageAdapter.getItem(position));
    }
}
