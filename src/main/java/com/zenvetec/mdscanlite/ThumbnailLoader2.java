/*
 * Background thread that fills the adapter's thumbnail list for indexes 0 to count minus one,
 * posting to the handler after each one so the list redraws. It checks loadCancelled before each
 * item and sets loadFinished when it stops, which releaseThumbnails waits for.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class ThumbnailLoader2 extends Thread {
	private final ProjectListAdapter adapter;
	private final int count;
	private final Handler handler;
    
	ThumbnailLoader2(ProjectListAdapter adapter, int count, Handler handler) {
	    this.adapter = adapter;
	    this.count = count;
	    this.handler = handler;
	}


    @Override
    public void run() {

        adapter.loadFinished = false;

        for (int i = 0; i < count; i++) {
            if (adapter.loadCancelled) {
                adapter.loadFinished = true;
                break;
            }

            // A failed load leaves that slot null, so getView shows the empty icon.
            try {
                adapter.thumbnails.set(i, ProjectFile.getFirstPageBitmap(Projects.projectPaths.get(i)));
            } catch (Exception e) {
                // Skip projects whose thumbnail cannot be loaded
            }

            handler.sendEmptyMessage(0);
        }
        
        adapter.loadFinished = true;
    }
}
