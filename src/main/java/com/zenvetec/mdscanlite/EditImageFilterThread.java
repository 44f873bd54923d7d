/*
 * Runs one numbered filter from an ImageFilter on a background thread, then signals the caller's
 * Handler with an empty message. Success or failure travels in the editor's operationSucceeded
 * flag, which is set before each message. The editor's processed flag records whether the page now
 * counts as processed.
 */
package com.zenvetec.mdscanlite;

import android.os.Handler;

class EditImageFilterThread extends Thread {
	final EditImage image;
	private final int operation;
	private final ImageFilter task;
	private final Handler handler;

	EditImageFilterThread(EditImage image, int operation,
			ImageFilter task, Handler handler) {
		this.image = image;
		this.operation = operation;
		this.task = task;
		this.handler = handler;
	}

	@Override
	public void run() {
		setUncaughtExceptionHandler(new EditImageFilterErrorHandler(this,
				this.handler));

		// Cleared first so a success left over from an earlier run is not read if this one fails.
		this.image.operationSucceeded = false;
		try {
			switch (operation) {
			// Codes 0, 1, 4, 6 and 7 always mark the page processed; codes 2, 3, 5, 8 and 9 keep
			// the page's own state. An unknown code runs no filter but still reports success.
			case 0:
				task.desaturate();
				this.image.processed = true;
				break;
			case 1:
				task.binarize();
				this.image.processed = true;
				break;
			case 2:
				task.sharpen();
				this.image.processed = this.image.currentPage.isProcessed();
				break;
			case 3:
				task.smooth();
				this.image.processed = this.image.currentPage.isProcessed();
				break;
			case 4:
				task.toSepia();
				this.image.processed = true;
				break;
			case 5:
				task.invert();
				this.image.processed = this.image.currentPage.isProcessed();
				break;
			case 6:
				task.adaptiveThreshold();
				this.image.processed = true;
				break;
			case 7:
				task.dither();
				this.image.processed = true;
				break;
			case 8:
				task.unsharpMask();
				this.image.processed = this.image.currentPage.isProcessed();
				break;
			case 9:
				task.normalize();
				this.image.processed = this.image.currentPage.isProcessed();
				break;
			}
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
