/*
 * Implements a multi-line rotatable text item: the text is split on newlines, measured with a
 * Paint set from the typeface, underline flag, size and alignment, and drawn line by line with the
 * same spacing, so the drawing fits the computed box. Each setter relayouts and refreshes, and
 * setText also moves the pivot to the box center. copy is a parcel round trip, so writeToParcel
 * and the parcel constructor must keep the same field order.
 */
package com.calroren.superpainter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.painter.DoodleController;

public class DoodleText extends DoodleRotatableItemBase {
    private String text;
    private Typeface typeface;
    private String fontFamily;
    private int fontStyle;
    private boolean underlined;
    private Paint.Align align;

    @Override
    public void computeBounds(Rect displayRect) {
    	// if string not ready, return
        if (TextUtils.isEmpty(text)) {
        	// Leaving displayRect untouched here matters because the base constructor and setFont
        	// run layout before text is assigned.
        	return;
        }

	     // compute bounding box from text and font
        paint.setTypeface(typeface);
        // Set up as in drawText, or the measured box would not match what is drawn.
        paint.setUnderlineText(underlined);
        paint.setTextSize(getSize());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(align);
        
        //compute bounding box for all the text
        displayRect.right = 0;
        // Starting from an all-zero rect makes the union always contain the origin.
        displayRect.bottom = 0;
        displayRect.left = 0;
        displayRect.top = 0;
        
        Rect bound = new Rect(0,0,0,0);
      
        String texts[] = text.split("\n");
        int bottom = 0;
        // need compute positioning
        for (String t : texts) {
            paint.getTextBounds(t, 0, t.length(), bound);
            // Each line's glyph box is moved down by the summed heights of earlier lines, e.g. 40
            // pixels for the second line when descent minus ascent is 40.
            bound.offset(0, bottom);
            displayRect.top = Math.min(displayRect.top, bound.top);
            displayRect.left = Math.min(displayRect.left, bound.left);
            displayRect.bottom = Math.max(displayRect.bottom, bound.bottom);
            displayRect.right = Math.max(displayRect.right, bound.right);

            // bounds don't seem accurate in this case
            bottom += paint.descent() - paint.ascent();
        }

        //also make sure top is exact zero, and no top padding issue
		displayRect.offset(0, -displayRect.top);
    }

    public String getText() {
        return text;
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
        layoutRect(getBounds());
        refresh();
    }

    public void setFont(String fontFamily, int fontStyle) {
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        typeface = Typeface.create(fontFamily, fontStyle);
        layoutRect(getBounds());
        refresh();
    }

    public void setText(String text) {
        this.text = text;
        computeBounds(bounds);

        // center text
        setPivotX(getLocation().x + bounds.width() / 2);
        setPivotY(getLocation().y + bounds.height() / 2);

        layoutRect(getBounds());
        refresh();
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
        layoutRect(getBounds());
        refresh();
    }

    public DoodleText(final DoodleController c, final String text, final float textSize,
            final String fontFamily, final int fontStyle,
            final boolean underlined, final Paint.Align align, final IDoodleColor color, 
            final float centerX, final float centerY) {
        super(c, -c.getDoodleRotation(), centerX, centerY);
        this.align = align;
        setFont(fontFamily, fontStyle);
        setUnderlined(underlined);
        setPen(DoodlePen.TEXT);
        setShape(DoodleShape.HAND_WRITE);
        
        // Text is assigned directly, and setSize then measures it and centers the box on the
        // pivot.
        this.text = text;
        setSize(textSize);
        setColor(color);
    }

    @Override
    public IDoodleItem copy() {
        //make a copy
        Parcel p = Parcel.obtain();
        // Reading restarts at the write start, the parcel is recycled once the copy exists, and
        // the copy gets this item's host.
        int startPos = p.dataPosition();
        this.writeToParcel(p, 0);
        p.setDataPosition(startPos);

        DoodleText newItem = DoodleText.CREATOR.createFromParcel(p);
        p.recycle();
        newItem.setHost(getHost());

        return newItem;
    }

    @Override
    public void drawText(final Canvas canvas) {
        // prepare the paint
        paint.setTypeface(typeface);
        paint.setUnderlineText(underlined);
        paint.setTextAlign(align);
        getColor().applyTo(this, paint);
        paint.setTextSize(getSize());
        paint.setStyle(Paint.Style.FILL);
        // draw string
        canvas.save();
        
        int shiftX = 0;
        // Paint alignment anchors each line at x, so the anchor moves to the box's left edge,
        // middle or right edge; bounds carry layoutRect's scaling, so the shift is divided by
        // getScale, e.g. width 200 at scale 2 centers at 50.
        switch(align) {
            case LEFT:
                shiftX = 0; 
                break;
            case CENTER:
                shiftX = getBounds().width() / 2;
                break;
            case RIGHT:
                shiftX = getBounds().width();
                break;
        }
        shiftX /= getScale();

        int top = 0; // moved to top
        String texts[] = text.split("\n");
        for (String t : texts) {
            // The first baseline is lowered so glyph tops sit at zero, matching the box
            // computeBounds shifts to top zero; later lines advance by descent minus ascent as
            // there.
            if (top == 0) {
                Rect b = new Rect();
                paint.getTextBounds(text, 0, t.length(), b);
                top += -b.top;
            }
            canvas.drawText(t, shiftX, top, paint);
            top += paint.descent() - paint.ascent();
        }

        canvas.restore();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(bounds.left);
        dest.writeInt(bounds.top);
        dest.writeInt(bounds.right);
        dest.writeInt(bounds.bottom);
        dest.writeString(text);
        dest.writeString(fontFamily);
        dest.writeInt(fontStyle);
        dest.writeInt(underlined ? 1 : 0);
        dest.writeSerializable(align);
    }

    // model deserialization constructor
    private DoodleText(final Parcel in) {
        super(in);
        bounds.left = in.readInt();
        bounds.top = in.readInt();
        bounds.right = in.readInt();
        bounds.bottom = in.readInt();
        text = in.readString();
        fontFamily = in.readString();
        fontStyle = in.readInt();
        // Only family and style are parceled, so the Typeface is recreated from them.
        typeface = Typeface.create(fontFamily, fontStyle);
        underlined = in.readInt() == 1;
        // The relayout that follows remeasures the text and overwrites the bounds just read,
        // unless the text is empty.
        align = (Paint.Align) in.readSerializable();

        // reset layout
        layoutRect(bounds);
    }

    public static final Parcelable.Creator<DoodleText> CREATOR = new Parcelable.Creator<DoodleText>() {
        @Override
        public DoodleText createFromParcel(final Parcel source) {
            return new DoodleText(source);
        }

        @Override
        public DoodleText[] newArray(final int size) {
            return new DoodleText[size];
        }
    };

}
