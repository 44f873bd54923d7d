/*
 * Receives the message sent when an image filter run ends and applies the outcome to the editor on
 * this handler's thread. It closes the progress dialog first, then branches on
 * editor.filterSucceeded. On success the filter's result bitmap replaces the displayed image, and
 * the image is marked as changed and unsaved. On failure, or if showing the result throws, the
 * working bitmap is recycled, the page image is reloaded and a no-memory toast is shown.
 */
package com.zenvetec.mdscanlite;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ImageTaskHandler extends Handler {

    private final ProgressDialog progressDialog;
	private final ImageFilter imageTask;
	final EditImage editor;

    /**
     * All three references are final, so one handler serves exactly one dialog and one filter.
     */
    ImageTaskHandler(EditImage editImage, ProgressDialog dialog, ImageFilter filter){
    	editor = editImage;
        progressDialog = dialog;
        imageTask = filter;
    }

    @Override
    public void handleMessage(Message msg) {

        // The dialog is dismissed before either branch runs, so it closes whether the filter
        // worked or not.
        progressDialog.dismiss();

    	if (editor.filterSucceeded) {
			Bitmap tmp = null; 
			try {
				tmp = imageTask.getResult();
				imageTask.release();
				editor.imageChanged = true;
				editor.imageSaved = false;
				editor.imageView.setBitmap(tmp, false);
				editor.imageView.invalidate();
			} catch (Exception e) {
				// restore the page image if the result cannot be shown
				imageTask.release();
				// The working bitmap is recycled and the field nulled to free its memory before
				// loadBitmap reads the page image again.
				if (editor.workBitmap != null) editor.workBitmap.recycle();
				editor.workBitmap = null; 
				tmp = editor.page.loadBitmap(editor, false);
				// imageInfo is taken from the page again so it describes the reloaded bitmap, not
				// the discarded filter result.
				editor.imageInfo = editor.page.getImageInfo();
				if (tmp != null) editor.imageView.setImageBitmap(tmp);
				MessageToaster.show(editor, editor.getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
			} catch (OutOfMemoryError e) {
				imageTask.release();	
				if (editor.workBitmap != null) editor.workBitmap.recycle();
				editor.workBitmap = null; 
				tmp = editor.page.loadBitmap(editor, false);
				editor.imageInfo = editor.page.getImageInfo();
				if (tmp != null) editor.imageView.setImageBitmap(tmp);
				MessageToaster.show(editor, editor.getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
			}
			
		} else {
			if (editor.workBitmap != null) editor.workBitmap.recycle();
			editor.workBitmap = null; 
			// The runtime is asked to collect garbage and run pending finalizers before the full
			// page bitmap is loaded again.
			System.gc();
			System.runFinalization(); 
			System.gc();
			Bitmap tmp = editor.page.loadBitmap(editor, false);
			editor.imageInfo = editor.page.getImageInfo();
			if (tmp != null) editor.imageView.setImageBitmap(tmp);
	    	MessageToaster.show(editor, editor.getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
		}
        



	}
}
