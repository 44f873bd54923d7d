/*
 * A TextureView that sizes itself to the largest rectangle with the ratioWidth:ratioHeight aspect
 * ratio that fits inside the space it is offered. When either ratio value is zero, as the
 * constructor sets them, it takes the full space.
 */
package com.zenvetec.mdscanlite;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

@TargetApi(14)
public class AutoFitTextureView extends TextureView {

    private int ratioWidth;
    private int ratioHeight;

    public AutoFitTextureView(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx, attrs, defStyle);
        this.ratioWidth = 0;
        this.ratioHeight = 0;
    }

    public AutoFitTextureView(Context ctx)
    {
        this(ctx, null);
    }

    public AutoFitTextureView(Context ctx, AttributeSet attrs)
    {
        this(ctx, attrs, 0);
    }

    @Override
    protected void onMeasure(int i, int j)
    {
        super.onMeasure(i, j);
        int k = View.MeasureSpec.getSize(i);
        int l = View.MeasureSpec.getSize(j);
        if(ratioWidth == 0 || ratioHeight == 0)
        {
            setMeasuredDimension(k, l);
        } else
        {
            // Example with ratio 4:3 and 1080x1920 offered: 4*1920/3 = 2560 is more than 1080, so
            // the width stays 1080 and the height becomes 3*1080/4 = 810.
            if(k < (ratioWidth * l) / ratioHeight)
            {
                setMeasuredDimension(k, (ratioHeight * k) / ratioWidth);
            } else
            {
                setMeasuredDimension((ratioWidth * l) / ratioHeight, l);
            }
        }
    }
}
