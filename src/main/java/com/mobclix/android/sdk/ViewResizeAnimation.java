/*
 * Animates a view's layout width and height linearly from the given start sizes to the end sizes,
 * rewriting its layout params on each frame.
 */
package com.mobclix.android.sdk;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ViewResizeAnimation extends Animation { 
	final MobclixBrowserActivity activity;
	View target; 
	float startHeight; 
	float heightDelta; 
	float startWidth; 
	float widthDelta; 
	
	ViewResizeAnimation(MobclixBrowserActivity activity, View v, float fromWidth, float toWidth, 
	float fromHeight, float toHeight) { 
		this.activity = activity;
		target = v; 
		startHeight = fromHeight; 
		heightDelta = toHeight - startHeight; 
		startWidth = fromWidth; 
		widthDelta = toWidth - startWidth; 
		 }
	
	 @Override
	 protected void applyTransformation(float interpolatedTime, Transformation t) { 
	     super.applyTransformation(interpolatedTime, t); 
	     ViewGroup.LayoutParams p = target.getLayoutParams(); 
	     // Example: a height going from 100 to 300 at interpolated time 0.25 gives 100 + 200 ×
	     // 0.25 = 150. The int cast truncates toward zero.
	     p.height = (int) ( startHeight + heightDelta * interpolatedTime); 
	     p.width = (int) ( startWidth + widthDelta * interpolatedTime); 
	     target.setLayoutParams(p); 
	     } 
}
