/*
 * Runs one numbered enhancement from an ImageFilter on a background thread and signals the
 * caller's Handler with an empty message. Before each message the outcome is left in the editor's
 * operationSucceeded flag, which EditImageResultHandler reads. The processed flag says whether the
 * page now counts as processed. An EditImageWorkerErrorHandler covers throwables that the catch
 * blocks do not catch.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class EditImageWorker extends Thread {
    final EditImage image;
    private final int operation;
    private final ImageFilter task;
    private final Handler handler;

    EditImageWorker(EditImage image, int i, ImageFilter imageFilter, Handler handler) {
        this.image = image;
        this.operation = i;
        this.task = imageFilter;
        this.handler = handler;
    }

    @Override
    public void run() {
        setUncaughtExceptionHandler(new EditImageWorkerErrorHandler(this, this.handler));
        // Reset first so a result from an earlier run cannot show as success if this one fails.
        this.image.operationSucceeded = false;
        try {
            // Only codes 2 and 6 always mark the page processed; every other code copies
            // isProcessed from currentPage. Example: code 6 sets processed true, while code 5
            // keeps the page's state. A code outside 0 to 8 runs nothing but still reports
            // success.
            switch (this.operation) {
                case 0:
                    this.task.autoEnhance();
                    this.image.processed = this.image.currentPage.isProcessed();
                    break;
                case 1:
                    this.task.enhanceColors();
                    this.image.processed = this.image.currentPage.isProcessed();
                    break;
                case 2:
                    this.task.toBlackAndWhite();
                    this.image.processed = true;
                    break;
                case 3:
                    this.task.whiteBalance();
                    this.image.processed = this.image.currentPage.isProcessed();
                    break;
                case 4:
                    this.task.sharpenText();
                    this.image.processed = this.image.currentPage.isProcessed();
                    break;
                case 5:
                    this.task.brighten();
                    this.image.processed = this.image.currentPage.isProcessed();
                    break;
                case 6:
                    this.task.toGrayscale();
                    this.image.processed = true;
                    break;
                case 7:
                    this.task.increaseContrast();
                    this.image.processed = this.image.currentPage.isProcessed();
                    break;
                case 8:
                    this.task.removeShadows();
                    this.image.processed = this.image.currentPage.isProcessed();
                    break;
            }
            // The flag is written before the message is sent, so the handler reads the final
            // value.
            this.image.operationSucceeded = true;
            this.handler.sendEmptyMessage(0);
        } catch (Exception ex) {
            this.image.operationSucceeded = false;
            this.handler.sendEmptyMessage(0);
        } catch (OutOfMemoryError ex) {
            this.image.operationSucceeded = false;
            this.handler.sendEmptyMessage(0);
        }
    }
}
