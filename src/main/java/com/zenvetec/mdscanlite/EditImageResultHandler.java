/*
 * Receives the message from an image worker thread and finishes the edit on the handler's thread.
 * It dismisses the progress dialog. Then it either shows the filtered bitmap and marks the image
 * modified and unsaved, or it discards the working bitmap, reloads the page bitmap from
 * currentPage and shows the no-memory message.
 */
package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class EditImageResultHandler extends Handler {
    final EditImage image;
    private final ProgressDialog progressDialog;
    private final ImageFilter task;

    EditImageResultHandler(EditImage image, ProgressDialog progressDialog, ImageFilter imageFilter) {
        this.image = image;
        this.progressDialog = progressDialog;
        this.task = imageFilter;
    }

    @Override
    public void handleMessage(Message msg) {
        this.progressDialog.dismiss();
        // The worker writes operationSucceeded before sending the message, so the value here is
        // that worker's result.
        if (this.image.operationSucceeded) {
            try {
                Bitmap bmp = this.task.getResult();
                // The filter is released only after getResult has handed over the bitmap.
                this.task.release();
                // modified is the flag the save and share listeners check when choosing between
                // access$300 and access$700.
                this.image.modified = true;
                this.image.saved = false;
                this.image.imageView.setBitmap(bmp, Boolean.valueOf(false));
                this.image.imageView.invalidate();
            } catch (Exception ex) {
                this.task.release();
                if (this.image.bitmap != null) {
                    this.image.bitmap.recycle();
                }
                this.image.bitmap = null;
                Bitmap bmp = this.image.currentPage.loadBitmap(this.image, Boolean.valueOf(false));
                // processed is reset from the page, since the filter's effect has been thrown
                // away.
                this.image.processed = this.image.currentPage.isProcessed();
                if (bmp != null) {
                    this.image.imageView.setImageBitmap(bmp);
                }
                MessageToaster.show(this.image, this.image.getString(R.string.nomemory), 0, true);
            } catch (OutOfMemoryError ex) {
                this.task.release();
                if (this.image.bitmap != null) {
                    this.image.bitmap.recycle();
                }
                this.image.bitmap = null;
                Bitmap bmp = this.image.currentPage.loadBitmap(this.image, Boolean.valueOf(false));
                this.image.processed = this.image.currentPage.isProcessed();
                if (bmp != null) {
                    this.image.imageView.setImageBitmap(bmp);
                }
                MessageToaster.show(this.image, this.image.getString(R.string.nomemory), 0, true);
            }
        } else {
            if (this.image.bitmap != null) {
                this.image.bitmap.recycle();
            }
            this.image.bitmap = null;
            // Collection runs before the reload so that memory from the recycled bitmap can be
            // reused for the new load.
            System.gc();
            System.runFinalization();
            System.gc();
            Bitmap bmp = this.image.currentPage.loadBitmap(this.image, Boolean.valueOf(false));
            this.image.processed = this.image.currentPage.isProcessed();
            if (bmp != null) {
                this.image.imageView.setImageBitmap(bmp);
            }
            MessageToaster.show(this.image, this.image.getString(R.string.nomemory), 0, true);
        }
    }
}
