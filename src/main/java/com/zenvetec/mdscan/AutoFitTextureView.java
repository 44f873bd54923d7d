/*
 * A TextureView that, once given a nonzero aspect ratio, shrinks one measured side so the view
 * keeps that ratio within the space offered.
 */
package com.zenvetec.mdscan;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

@TargetApi(14)
public class AutoFitTextureView extends TextureView {

    /**
     * A zero in either field means no ratio, and the view takes the full offered size.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
            return;
        }

        // Offered 1080x1920 with a 3:4 ratio: 1920 * 3 / 4 = 1440 exceeds 1080, so the width stays
        // and the height becomes 1080 * 4 / 3 = 1440. Integer division truncates.
        if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
