/*
 * A ViewPager that lets zoomable views scroll before a page swipe takes over, and that retries a
 * failing measure pass.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

// to impplement "gentle zooming

public class MyZoomViewPager extends ViewPager {
    public MyZoomViewPager (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    @Override
    protected boolean canScroll (View v, boolean checkV, int dx, int x, int y) {
        // For the two zoomable view types, canScrollBy answers with the drag sign flipped (dx 30
        // becomes -30); any other view uses the default check.
        if (v instanceof ZoomImageView) {
            return ((ZoomImageView) v).canScrollBy (-dx);
        } else if (v instanceof StampOverlayView) {
            return ((StampOverlayView) v).canScrollBy (-dx);
        } else
            return super.canScroll (v, checkV, dx, x, y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
