/*
 * Toolbar that widens any ActionMenuView child to match the toolbar, so its menu items lay out
 * across the whole bar.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SplitToolbar extends Toolbar{

	public SplitToolbar(Context context){
		super(context);
	}
	
	public SplitToolbar(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
	}

	@Override
    public void addView(View child, ViewGroup.LayoutParams lp) {
        if (child instanceof ActionMenuView) {
            // Set on the incoming params before super.addView, so the first layout of the child
            // already uses the full width.
            lp.width = LayoutParams.MATCH_PARENT;
        }
        super.addView(child, lp);
    }

}
