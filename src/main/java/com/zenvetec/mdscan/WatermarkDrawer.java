/*
 * Draws the watermark text into the bottom right corner of a bitmap, in place, only when
 * StoreConfig.optedOutOfAds is true, with each line in black over a white copy offset by one
 * pixel.
 */
package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class WatermarkDrawer {

    public WatermarkDrawer(Bitmap sBitmap)
    {
        if( !StoreConfig.optedOutOfAds ) return;
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The canvas draws straight into the passed bitmap, so that bitmap must be mutable.
        Canvas sCanvas = new Canvas(sBitmap);

        // Text scales with the image: a 4800 pixel tall bitmap gets 100 pixel text.
        int textSize = sBitmap.getHeight() / 48;
        mPaint.setTextSize(textSize);

        Rect tBounds = new Rect();
        String str = AppEnvironment.getWatermark();
        String lines[];

        int textHeight = 0;
        int totalHeight = 0;
        int maxWidth = 0;

        lines = str.split("\n");
        for( String line : lines ) {
            mPaint.getTextBounds(line, 0, line.length(), tBounds);
            textHeight = tBounds.height();
            // Each line takes one and a half times its height; the drawing loops reuse the last
            // line's height for every step.
            totalHeight += textHeight*3/2;
            maxWidth = Math.max( maxWidth, tBounds.width());
        }
        int halfHeight = totalHeight / 2;

        // white shadow, shifted by one pixel
        mPaint.setColor(Color.rgb(255, 255, 255));
        // Right-aligns the widest line one text size from the edge; the first line sits half the
        // block's total height plus one text size above the bottom.
        int x = sBitmap.getWidth() - maxWidth - textSize;
        int y = sBitmap.getHeight() - halfHeight - textSize;
        lines = str.split("\n");
        for( String line : lines ) {
            sCanvas.drawText(line, x + 1, y + 1, mPaint);
            y += textHeight*3/2;
        }

        mPaint.setColor(Color.rgb(0, 0, 0));
        y = sBitmap.getHeight() - halfHeight - textSize;
        lines = str.split("\n");
        for( String line : lines ) {
            sCanvas.drawText(line, x, y, mPaint);
            y += textHeight*3/2;
        }
    }
}
