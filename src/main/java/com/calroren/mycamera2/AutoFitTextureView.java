package com.calroren.mycamera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

// A {@link TextureView} that can be adjusted to a specified aspect ratio.
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AutoFitTextureView extends TextureView
{
    private int aspectWidth = 0;
    private int aspectHeight = 0;



    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the
     * ratio calculated from the parameters. Note that the actual sizes of parameters don't matter,
     * that is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height)
    {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;

        int left = getLeft();
        int top = getTop();
        int w = getWidth();
        int h = getHeight ();

        // The immediate resize runs only when the view already has a size and both ratio parts are
        // non-zero. Otherwise only requestLayout below takes effect.
        if ((w > 0) && (h > 0) && (aspectWidth != 0) && (aspectHeight != 0)) {
            int h1;
            // The side that limits the fit keeps its length. Example: a 1000x800 view at 4:3 gives
            // 800*4/3 = 1066 > 1000, so the width stays and the height becomes 1000*3/4 = 750.
            // Integer division truncates.
            if (w < (((h * aspectWidth) / aspectHeight))) {
                h1 = (w * aspectHeight) / aspectWidth;
            } else {
                w = (h * aspectWidth) / aspectHeight;
                h1 = h;
            }
            // This resizes in place and keeps the top-left corner, so the new size shows before
            // the next layout pass.
            setRight(left + w);
            setBottom(top + h1);
        }
        // This runs even when the resize above was skipped, so onMeasure applies the ratio later.
        requestLayout();

    }

    /**
     * Measures the view so that it keeps the set aspect ratio.
     *
     * @param   widthMeasureSpec    Measurement specification for width.
     * @param   heightMeasureSpec   Measurement specification for height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int	width, height;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio set, the view takes the full size offered by the specs.
        if ((aspectWidth == 0) || (aspectHeight == 0))
        {
            setMeasuredDimension(width, height);
        }
        else
            if (width < ((height*aspectWidth) /aspectHeight))
            {
                // The width is too small for the full height, so the height is cut to match the
                // ratio.
                setMeasuredDimension(width, (width*aspectHeight)/aspectWidth);
            }
            else
            {
                setMeasuredDimension((height*aspectWidth)/aspectHeight, height);
            }
    }

}
