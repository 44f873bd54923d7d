/*
 * Produces the final page image on a background thread: perspective correction from the page
 * view's corners, an optional preset and an optional conversion. It then compresses the bitmap as
 * JPEG over the current page's file. Each caught path sets succeeded, plus errorMessage on
 * failure, before sending an empty message; an EditPageSaveErrorHandler covers throwables that
 * escape.
 */
package com.zenvetec.mdscanlite;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

class EditPageSaveThread extends Thread {
	final EditPage page;
	private final Bitmap bitmap;
	private final int mode;
	private final int index;
	private final Handler handler;

	EditPageSaveThread(EditPage page,
			Bitmap bitmap, int mode, int index,
			Handler handler) {
		this.page = page;
		this.bitmap = bitmap;
		this.mode = mode;
		this.index = index;
		this.handler = handler;
	}

	@Override
	public void run() {
		setUncaughtExceptionHandler(new EditPageSaveErrorHandler(
				this, this.handler));
		try {
			Point[] corners = new Point[4];
			this.page.pageView.getCorners(corners);
			PerspectiveCorrector pc = new PerspectiveCorrector(bitmap,
					corners);
			Bitmap bmp = pc.getBitmap();
			// A null result is split by isFailed: a failure gives the bad-parameters message, and
			// any other null gives the no-memory message.
			if (bmp == null) {
				if (pc.isFailed()) {
					this.page.errorMessage = page.getString(R.string.badparams);
				} else {
					this.page.errorMessage = page.getString(R.string.nomemory);
				}
				this.page.succeeded = false;
				this.handler.sendEmptyMessage(0);
			} else {
				System.gc();
				System.runFinalization();
				System.gc();
				int preset = Prefs.getPreset(this.page);
				// Preset 0 skips applyPreset, but the preset is still passed to access$200. That
				// result sets the page's processed flag and decides whether convertBitmap runs.
				if (preset != 0) {
					page.applyPreset(bmp, preset);
				}
				if (EditPage.access$200(this.page,
						preset)) {
					this.page.currentPage.setProcessed(true);
					bmp = this.page.convertBitmap(bmp);
				} else {
					this.page.currentPage.setProcessed(false);
				}
				File file = new File(this.page.currentPage.getPath());
				// The existing page file is overwritten in place with the new JPEG, at the quality
				// set in Prefs.
				OutputStream outStream = new FileOutputStream(
						file);
				try {
					new WatermarkDrawer(this.page, bmp);
					bmp.compress(Bitmap.CompressFormat.JPEG, Prefs
							.getJpegQuality(this.page), outStream);
					outStream.flush();
				} finally {
					outStream.close();
				}
				// Recycled only after the file has been written.
				bmp.recycle();
				this.page.succeeded = true;
				this.handler.sendEmptyMessage(0);
			}
		} catch (Exception ex) {
			this.page.succeeded = false;
			this.page.errorMessage = page.getString(R.string.nomemory);
			this.handler.sendEmptyMessage(0);
		} catch (OutOfMemoryError ex) {
			this.page.succeeded = false;
			this.page.errorMessage = page.getString(R.string.nomemory);
			this.handler.sendEmptyMessage(0);
		}
	}
}
