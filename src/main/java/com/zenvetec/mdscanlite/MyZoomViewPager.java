/*
 * A ViewPager that retries a measure that failed, and that hands the offset given to a() to
 * ZoomImageView and SignImageView pages instead of the base logic.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MyZoomViewPager extends ViewPager {
    public MyZoomViewPager(Context context) {
        super(context);
    }

    public MyZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // If measuring throws IllegalStateException and an adapter is set, c() is called on the
        // adapter and measuring runs once more. Without an adapter, the exception is dropped.
        try {
            super.onMeasure(widthSpec, heightSpec);
        } catch (IllegalStateException e) {
            android.support.v4.view.z adapter = getAdapter();
            if (adapter != null) {
                adapter.c();
                super.onMeasure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected boolean a(View v, boolean checkV, int dx, int x, int y) {
        // The offset is negated before it reaches the view, so a dx of 10 becomes scroll(-10), and
        // that view's answer is returned. Other views use the base behaviour.
        if (v instanceof ZoomImageView) {
            return ((ZoomImageView) v).scroll(-dx);
        } else if (v instanceof SignImageView) {
            return ((SignImageView) v).scroll(-dx);
        }

        return super.a(v, checkV, dx, x, y);
    }
}
