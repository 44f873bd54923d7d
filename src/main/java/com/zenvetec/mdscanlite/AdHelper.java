/*
 * Builds and tears down the banner view for the ad network picked by adNetwork. createAdView
 * constructs that network's view, adds it to the activity's adsplace LinearLayout when the layout
 * has one, and returns it. The caller keeps that view and later passes the same object to
 * destroyAdView.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdHelper {

	// selects the ad network used by createAdView; any other value shows no ads
	static int adNetwork = 1;

	public static boolean adsEnabled = false; 

	public static void onDestroyAds(Activity activity) {
	}


	/**
	 * Only network 1 views are handled here. The view must be the object createAdView returned,
	 * because it is cast to AdView. A null view is ignored.
	 */
	public static void destroyAdView(Activity activity, View adView) { 
		if (adNetwork == 1) {
			if (adView != null) {
				AdView adViw = (AdView) adView;
				adViw.a();
			}
		}
		
	}
	

	public static View createAdView(Activity activity) {

		// Callers get null back when adNetwork is not 1, 2 or 5, and destroyAdView accepts that
		// null.
		View adView = null; 
	 
		if (adNetwork == 2) { 
			com.mobclix.android.sdk.cq adView2;

			adView2 = new com.mobclix.android.sdk.cq(activity);
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.adsplace);

			// The view is still created and returned when the layout has no adsplace container; it
			// is just not placed on screen.
			if (layout != null) layout.addView(adView2);
			adView = adView2; 

		} else if (adNetwork == 1) {
			// Create the adView.
			AdView adView0;

			adView0 = new AdView(activity, AdSize.a, "YOUR_AD_UNIT_ID");
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.adsplace);

			if (layout != null) layout.addView(adView0);

			// Initiate a generic request to load it with an ad.
			adView0.a(new AdRequest());
			adView = adView0;

		} else if (adNetwork == 5) {
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.adsplace);
			a.a.a.a_2 ad = new a.a.a.a_2(activity, true, "sample-vendor", 0);

			if (ad != null) {
				ad.setAppDescriptionColor(Color.RED);
				ad.setAppNameColor(Color.RED);
				layout.addView(ad);
			}
			adView = ad;
		}
		
		return adView;

	}



}
