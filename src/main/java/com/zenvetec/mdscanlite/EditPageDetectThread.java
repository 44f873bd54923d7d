/*
 * Computes a page's four corners from the page view's bitmap on a background thread, writes them
 * into a shared Point array and then sends an empty message. The page's succeeded flag tells the
 * handler whether the array holds new values.
 */
package com.zenvetec.mdscanlite;

import android.graphics.Point;
import android.os.Handler;

import com.galdatec.ImageSDK.ImageSDK;

class EditPageDetectThread extends Thread {
    final EditPage page;
    private final Point[] corners;
    private final Handler handler;

    EditPageDetectThread(EditPage page, Point[] corners2, Handler handler) {
        this.page = page;
        this.corners = corners2;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // Set true up front; only the catch blocks clear it.
            this.page.succeeded = true;
            int width = this.page.pageView.getBitmap().getWidth();
            int height = this.page.pageView.getBitmap().getHeight();
            // Eight ints, read back below as four x, y pairs.
            int[] coords = new int[8];
            ImageSDK sdk = new ImageSDK(width, height);
            sdk.a(this.page.pageView.getBitmap(), coords, 1);
            // Corner coordinates are scaled to 0..10000 of the bitmap size
            this.corners[0] = new Point((coords[0] * 10000) / width, (coords[1] * 10000) / height);
            this.corners[1] = new Point((coords[2] * 10000) / width, (coords[3] * 10000) / height);
            // The third and fourth pairs go to indices 3 and 2, so their order is swapped in the
            // array. Example: in a 2000-pixel-wide bitmap, an x of 500 becomes 500*10000/2000 =
            // 2500.
            this.corners[3] = new Point((coords[4] * 10000) / width, (coords[5] * 10000) / height);
            this.corners[2] = new Point((coords[6] * 10000) / width, (coords[7] * 10000) / height);
        } catch (Exception ex) {
            // A zero width or height ends here through the division's ArithmeticException, leaving
            // succeeded false.
            this.page.succeeded = false;
        } catch (OutOfMemoryError ex) {
            this.page.succeeded = false;
        }
        this.handler.sendEmptyMessage(0);
    }
}
