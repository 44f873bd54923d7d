/*
 * Runnable that asks the Pages screen to confirm deletion of the page at a position fixed when the
 * runnable was built.
 */
package com.zenvetec.mdscanlite;

class PositionRunnable implements Runnable {
    final Pages pages;
    private final int position;

    PositionRunnable(Pages pages, int position) {
        this.pages = pages;
        this.position = position;
    }

    @Override
    public void run() {
        pages.confirmDeletePage(position);
    }
}
