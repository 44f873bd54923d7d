/*
 * Callbacks an AdView uses to report loads, shows, raw JSON responses and error codes, and to
 * query placement and ad type.
 */
package com.mobclix.android.sdk;

public interface AdListener {
    public String getPlacementId();

    public void onAdLoaded(AdView v);
    
    public boolean onAdIntercept(AdView v,int errorCode);

	public void onAdError(AdView v,int errorCode);
	public void onAdResponse(AdView v,String json);

    public String getAdType();
    public void onAdShown(AdView v);
}
