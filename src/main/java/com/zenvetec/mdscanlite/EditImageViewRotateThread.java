/*
 * Rotates the view's bitmap by a given angle on a background thread, stores the new bitmap and its
 * size on the view, and computes a matrix that fits and centres it. An empty message goes to the
 * handler in every caught case.
 */
package com.zenvetec.mdscanlite;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

class EditImageViewRotateThread extends Thread {
	final EditImageView view;

	private final Handler handler;

	private final float angle;

	EditImageViewRotateThread(EditImageView view, float angle,
			Handler handler) {
		this.view = view;
		this.angle = angle;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			Matrix m = new Matrix();
			m.postRotate(this.angle, 0.0F, 0.0F);
			// createBitmap enlarges the output to the rotated bounds, so a 90-degree turn swaps
			// width and height.
			Bitmap bmp = Bitmap.createBitmap(view.bitmap, 0, 0, view.bitmapWidth, view.bitmapHeight, m,
					false);
			view.bitmapWidth = bmp.getWidth();
			view.bitmapHeight = bmp.getHeight();
			view.bitmap = bmp;
			m.reset();
			int cw = view.getWidth();
			int ch = view.getHeight();
			float scale;
			// Compares aspect ratios without division. Example: a 1000x2000 bitmap in a 480x800
			// view gives 2000*480 > 1000*800, so scale is 800/2000 = 0.4. The drawn width is then
			// 400 and the x offset is (480-400)/2 = 40.
			if (view.bitmapHeight * cw > view.bitmapWidth * ch) {
				scale = (float) ch / view.bitmapHeight;
			} else {
				scale = (float) cw / view.bitmapWidth;
			}
			view.fitScale = scale;
			view.scale = scale;
			m.postScale(scale, scale);
			m.postTranslate((cw - scale * view.bitmapWidth) / 2.0F,
					(ch - scale * view.bitmapHeight) / 2.0F);
			view.baseMatrix = m;
			this.handler.sendEmptyMessage(0);
		} catch (Exception ex) {
			this.handler.sendEmptyMessage(0);
		} catch (OutOfMemoryError ex) {
			this.handler.sendEmptyMessage(0);
		}
	}
}
