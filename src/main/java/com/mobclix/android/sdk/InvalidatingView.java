/*
 * A view whose flags ForegroundCheckTask reads and resets. When it is drawn with a post pending,
 * it notifies AdManager that the ad view was drawn and clears both flags.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

class InvalidatingView extends View {
	boolean drawn = false;
	boolean postPending = false;
	
	public InvalidatingView(Context context) {
		super(context);
	}
	
	void reset() {
		drawn = false;
		postPending = false;
	}
	
	boolean isDrawn() {
		return drawn;
	}
	
	boolean isPostPending() {
		return postPending;
	}
	
	@Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        
        if(postPending) {
        	AdManager.getInstance().onAdViewDrawn();
        	drawn = false;
        	postPending = false;
        }
    }
}
