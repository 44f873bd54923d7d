/*
 * Draws the multi-line watermark string into the bottom-right corner of the given bitmap, which is
 * modified in place: first in white, offset by one pixel as a shadow, then in black.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class WatermarkDrawer {
	public WatermarkDrawer(Context context, Bitmap bitmap) {
		Paint paint = new Paint(
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
						| Paint.DITHER_FLAG);
		Canvas canvas = new Canvas(bitmap);
		// Text size and margin scale with the height: 960 px gives 20.
		final int d = bitmap.getHeight() / 48;
		paint.setTextSize(d);

		// measure text:
		Rect bounds = new Rect();
		final String watermark = context.getString(R.string.watermark);
		String[] strings = watermark.split("\n");
		int h = 0, w0 = 0, step = 0;
		for (String s:strings){
			paint.getTextBounds(s, 0, s.length(), bounds);
			// Each line advances 1.5 times its measured height; step keeps the last line's value,
			// which every line then uses.
			step = 3 * bounds.height() / 2;
			h += step;
			w0 = Math.max(w0, bounds.width());
		}

		int x = bitmap.getWidth() - w0 - d;
		// The first baseline sits half the block height above the margin: with height 960, d 20
		// and three lines at step 21, h is 63 and the baselines are 909, 930 and 951.
		int y = bitmap.getHeight() - h / 2 - d;

		// draw shadow
		paint.setColor(Color.rgb(255, 255, 255));
		strings = watermark.split("\n");
		for (String s:strings){
			canvas.drawText(s, x + 1, y + 1, paint);
			y += step;
		}
		
		// draw text
		paint.setColor(Color.rgb(0, 0, 0));
		y = bitmap.getHeight() - h / 2 - d;
		strings = watermark.split("\n");
		for (String s:strings){
			canvas.drawText(s, x, y, paint);
			y += step;
		}

		return;
	}
	
}
