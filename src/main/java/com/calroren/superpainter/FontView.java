/*
 * Draws a font sample, "Ab" centered on a solid background, from the color, family, style and
 * underline fields; loadSettings copies those from PenPrefs and invalidates, and until it runs the
 * field defaults are shown.
 */
package com.calroren.superpainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.painter.PenPrefs;

public class FontView extends View {
    int size = 8;
    int color = 0xff0000ff;
    String fontFamily = "sans-serif";
    int fontStyle = Typeface.NORMAL;
    boolean underlined = false;
    
    public FontView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadSettings() {
        color = PenPrefs.getTextColor(getContext());
        fontFamily = PenPrefs.getFontFamily(getContext());
        underlined = PenPrefs.isUnderlined(getContext());
        // Bold and italic preferences combine into one of four Typeface styles.
        if (PenPrefs.isBold(getContext())) {
        	if (PenPrefs.isItalic(getContext())) fontStyle = Typeface.BOLD_ITALIC;
        	else fontStyle = Typeface.BOLD;
        }
        else {
        	if (PenPrefs.isItalic(getContext())) fontStyle = Typeface.ITALIC;
        	else fontStyle = Typeface.NORMAL;
        }
        invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int h = getHeight();
        // draw a background
        canvas.drawColor(0xffcccccc);
        final Paint paint = new Paint();
        paint.setTypeface(Typeface.create(fontFamily, fontStyle));
        paint.setUnderlineText(underlined);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // Integer division, so a height of 100 gives text size 66.
        paint.setTextSize(getHeight()*2/3);
        paint.setStyle(Paint.Style.FILL);
        
        // ascent is negative, so this baseline centers the glyph band: height 90 gives size 60,
        // and ascent -56 with descent 15 gives y = 131/2, truncated to 65.
        int y = (int) ((h - paint.descent() - paint.ascent()) / 2);
        canvas.drawText("Ab", getWidth()/2, y, paint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
