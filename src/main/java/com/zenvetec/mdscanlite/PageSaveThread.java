/*
 * Saves each page in turn on a background thread and reports through the handler's message codes:
 * 0 before each page, 2 on cancel and 1 when the loop ends.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Background thread that saves pages (with perspective correction and filters)
 * and reports progress via handler.
 */
class PageSaveThread extends Thread {
    final ExportTask controller;
    private final Handler progressHandler;
    private final ArrayList pages;
    private final Activity activity;
    private final boolean correctPerspective;
    private final int filterType;

    PageSaveThread(ExportTask controller, Handler progressHandler, ArrayList pages, Activity activity, boolean correctPerspective, int filterType) {
        super();
        this.controller = controller;
        this.progressHandler = progressHandler;
        this.pages = pages;
        this.activity = activity;
        this.correctPerspective = correctPerspective;
        this.filterType = filterType;
    }

    @Override
    public void run() {
        // Cancellation is checked only here, between pages.
        for (int i = 0; i < controller.total; i++) {
            try {
                if (controller.cancelled == true) {
                    // The break falls through to the final code 1, so a cancelled run sends 2 and
                    // then 1.
                    progressHandler.sendEmptyMessage(2);
                    break;
                }

                progressHandler.sendEmptyMessage(0);

                ScanPage inpage = (ScanPage) pages.get(i);

                // All the work happens inside the constructor; success holds the result.
                PageSaver pageSaver = new PageSaver(activity, inpage, correctPerspective, filterType);

                // Failed pages are counted too; after the second of three pages, done is 2.
                controller.done++;

                // page saved successfully
                if (pageSaver.success) {
                    // The document is saved after each successful page, so finished pages stay
                    // recorded if the run is later cancelled.
                    MDScanActivity.getCurrentDoc().updatePage(inpage);
                    MDScanActivity.getCurrentDoc().save();
                }
            } catch (Exception e) {
            }
        }
        progressHandler.sendEmptyMessage(1);
    }
}
