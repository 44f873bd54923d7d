/*
 * Places an image from a content Uri as a stamp near the lower-right corner of a page. Its bounds
 * are in the page image's pixel coordinates. The constructor sizes the stamp from the image's
 * pixel size and dpi, capped at half the page's long side. It leaves bounds null if the image
 * cannot be read. updateBounds later resizes the stamp to the stamp size stored in settings while
 * keeping its top-left corner. decodeBitmap reads the image again from the Uri each time it is
 * called.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import java.io.InputStream;

public class Stamp {
	/**
	 * Null when the constructor could not read the stamp image; updateBounds reads bounds.left and
	 * bounds.top, so it needs a successful construction.
	 */
	RectF bounds;
	public Uri imageUri;
	Context context;

	public Stamp(Context context, Page page, Uri uri) {
		this.context = context;
		this.imageUri = uri;

		// Pixel size of the page image that the bounds are measured against.
		Point image_size = AppUtils.getImageSizeFromFile(page.pagePath());
		int width = image_size.x;
		int height = image_size.y;

		  // logo size image size pixels
		Point logo_size = new Point();

		PointF image_dpi;
		try {
			InputStream is =  context.getContentResolver().openInputStream(uri);
			image_dpi = AppUtils.getImageDpi(context, this.imageUri);
			is.close();

			is =  context.getContentResolver().openInputStream(uri);
			logo_size = AppUtils.getImageSize(is);
			is.close();
		} catch (Exception e) {
			// Any failure while reading the stamp image's dpi or size leaves the stamp without
			// bounds.
			bounds = null;
	        return;
	    }

		float[] size = new float[2];
		SettingsPrefs.loadPaperSize(context, size);

		float totalwidth, totalheight;

		// The logo keeps its printed size (its pixels by its dpi, in inches, times the page's pixels
		// per inch along the paper's long side), capped at half the page's long side; the other
		// side follows the logo's aspect ratio.
		if (width > height) {
			totalwidth = width / 2f;
			// Example: a 3000x2000 page, size[1] = 11, and a 600 px logo at 300 dpi give 2 in ×
			// 3000 / 11 ≈ 545.5 px, below the 1500 px cap, so 545.5 is used.
			float totalwidth2 = logo_size.x / image_dpi.x * width / size[1];
			if (totalwidth2 < totalwidth)
				totalwidth = totalwidth2;
			totalheight = totalwidth * logo_size.y / logo_size.x;
		} else {
			totalheight = height / 2f;
			float totalheight2 = logo_size.y / image_dpi.y * height / size[1];
			if (totalheight2 < totalheight)
				totalheight = totalheight2;
			totalwidth = totalheight * logo_size.x / logo_size.y;
		}

		// Leaves a margin of one twentieth of each page dimension: with the example above, x =
		// 3000 - 545.5 - 150 = 2304.5.
		float x = width - totalwidth - width / 20f;
		float y = height - totalheight - height / 20f;
		bounds = new RectF(x, y, x + totalwidth, y + totalheight);
	}

	/**
	 * Opens a new stream for each decode and returns null if opening or decoding fails.
	 */
	public Bitmap decodeBitmap() {
		try (InputStream is = this.context.getContentResolver().openInputStream(imageUri)) {
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			return null;
		}
	}

	public void updateBounds(Context context, Page page) {
		Point image_size = AppUtils.getImageSizeFromFile(page.pagePath());
		int width = image_size.x;
		int height = image_size.y;

		float[] size = new float[2];
		SettingsPrefs.loadPaperSize(context, size);

		float[] stampSize = new float[2];
		// Stamp size is in the same unit as the paper size, so each ratio below scales it into
		// page pixels.
		SettingsPrefs.loadStampSize(context, stampSize);
		float totalwidth, totalheight;

		if (width > height) {
			// Example: width 3000 > height, stampSize {2, 1}, size[1] = 11 gives width 3000 × 2 /
			// 11 ≈ 545.5 and height 272.7 px.
			totalwidth = width * stampSize[0] / size[1];
			totalheight = totalwidth * stampSize[1] / stampSize[0];
		} else {
			totalheight = height * stampSize[1] / size[1];
			totalwidth = totalheight * stampSize[0] / stampSize[1];
		}

		// Keeps the current top-left corner, so the stamp grows or shrinks toward the lower right.
		bounds = new RectF(bounds.left, bounds.top, bounds.left + totalwidth,bounds.top+totalheight);
	}

}
