/*
 * Receives ThumbnailLoader's messages and redraws the adapter on the thread whose looper it was
 * built on, ignoring the message contents.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;
import android.os.Message;

class ThumbnailHandler extends Handler {
    final PageAdapter adapter;

    ThumbnailHandler(PageAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg) {
        adapter.notifyDataSetChanged();
    }
}
