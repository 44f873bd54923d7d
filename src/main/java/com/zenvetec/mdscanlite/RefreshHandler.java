/*
 * Each message, whatever its content, makes the adapter rebuild its rows and redraw;
 * ThumbnailLoader2 posts one after each thumbnail attempt.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
    final ProjectListAdapter adapter;
	RefreshHandler(ProjectListAdapter adapter) {
	    this.adapter = adapter;
	}

    @Override
    public void handleMessage(Message msg) {
    	adapter.notifyDataSetChanged();
    }
}
