// Stand-in for PagerSlidingTabStrip (com.astuetz:pagerslidingtabstrip 1.0.1 is served, but takes the
// old support-library ViewPager): a scrolling row of tabs, one per page title of an androidx
// ViewPager; a tap shows that page, and the tab of the current page is selected.
package com.astuetz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(final ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) throw new IllegalStateException("ViewPager does not have adapter instance.");
        tabs.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title : String.valueOf(i + 1));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        select(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setSelected(i == position);
        if (position < tabs.getChildCount()) smoothScrollTo(tabs.getChildAt(position).getLeft(), 0);
    }
}
