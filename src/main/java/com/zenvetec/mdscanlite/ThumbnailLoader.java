/*
 * Fills the adapter's thumbnail slots on a background thread and sets thumbnailsReady back to true
 * when it stops.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

/**
 * Loads page thumbnails progressively in background and notifies UI as each completes.
 */
class ThumbnailLoader extends Thread {
    final PageAdapter adapter;
    private final int count;
    private final Handler handler;

    ThumbnailLoader(PageAdapter adapter, int count, Handler handler) {
        super();
        this.adapter = adapter;
        this.count = count;
        this.handler = handler;
    }

    @Override
    public void run() {
        adapter.thumbnailsReady = false;
        for (int i = 0; i < count; i++) {
            // recycleThumbnails sets cancelled and then waits for ready, so this exit must set it.
            if (adapter.cancelled == true) {
                adapter.thumbnailsReady = true;
                break;
            }
            try {
                adapter.thumbnails.set(i, MDScanActivity.getPage(i).getIcon());
            } catch (Exception e) {
            }
            // One redraw per slot lets thumbnails appear progressively.
            handler.sendEmptyMessage(0);
        }
        adapter.thumbnailsReady = true;
    }
}
