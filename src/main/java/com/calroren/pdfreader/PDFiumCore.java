/*
 * Wraps a native PDF library behind one open document handle, which it uses to report the page
 * count and to render single pages into bitmaps. The handle is opened in the constructor, with
 * zero meaning no document, and is released at finalization. Each render opens its own page
 * handle, draws into it and closes it.
 */
package com.calroren.pdfreader;

import android.app.Activity;
import android.graphics.Bitmap;

public class PDFiumCore
{
	static 
	{
		System.loadLibrary("mixapdfium");
	}

	private long document = 0;

	public PDFiumCore(Activity activity, String pdfPath)
	{
		document = nativeCreateStr(pdfPath);
	}

	public int getPageCount()
	{
		// A zero handle yields zero pages without calling into native code.
		return document == 0 ? 0 : nativeGetPageCount(document);
	}

	public Bitmap renderPage(int preferMaxWidth, int preferMaxHeight, int index)
	{
		long page = nativeGetPage(document, index);

		if (page == 0)
			return null;

		double pageWidth = nativeGetPageWidth(page);
		double pageHeight = nativeGetPageHeight(page);

		// Fit the page into the requested bounds, keeping its aspect ratio
		int targetWidth, targetHeight;
		// Cross-multiplying compares aspect ratios without dividing. With bounds 1000x1000 and a
		// page 600x800, 1000*800 exceeds 1000*600, so height is set to 1000 and width to 750,
		// since 750.5 truncates to 750.
		if (preferMaxWidth * pageHeight > preferMaxHeight * pageWidth)
		{
			targetHeight = preferMaxHeight;
			targetWidth = (int) (targetHeight * pageWidth / pageHeight + 0.5);
		}
		else
		{
			targetWidth = preferMaxWidth;
			targetHeight = (int) (targetWidth * pageHeight / pageWidth + 0.5);
		}

		Bitmap bmp = Bitmap.createBitmap(targetWidth, targetHeight, 
						Bitmap.Config.ARGB_8888);

		nativeRenderPage(page, bmp);

		// The page handle is released as soon as drawing ends, and the bitmap goes to the caller.
		nativeClosePage(page);

		return bmp;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		if (document != 0)
			nativeClose(document);
		// Zeroing the handle keeps a later call from closing it again.
		document = 0;
	}

	private static native long nativeCreateStr(String filename);

	private static native void nativeClose(long document);

	private static native int nativeGetPageCount(long document);

	private static native long nativeGetPage(long document, int pageIndex);

	private static native double nativeGetPageWidth(long page);

	private static native double nativeGetPageHeight(long page);

	private static native void nativeClosePage(long page);

	private static native void nativeRenderPage(long page, Bitmap bitmap);
}
