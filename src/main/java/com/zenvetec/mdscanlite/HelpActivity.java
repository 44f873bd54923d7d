/*
 * Shows a help page from the app's assets in a WebView, choosing the asset folder from the device
 * locale. The page name comes from an intent extra and is appended after the folder. WebView
 * history is saved into and restored from the instance-state bundle.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {
	WebView webView;
	static boolean restored;
	static float scrollFraction = 0.0f;

	/**
	 * Returns the scroll position minus the view's top, as a fraction of content height; a content
	 * height of 0 makes the float division give infinity or NaN.
	 */
	private float computeScrollFraction(WebView wv){
		float top = wv.getTop();
		float contentHeight = wv.getContentHeight();
		return ((float)wv.getScrollY() - top) / contentHeight;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MDScanActivity.applyLocale(this);
		setContentView(R.layout.web);
		
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new HelpWebViewClient(this));
		
		String helpPage = getIntent().getStringExtra("com.zenvetec.MDScan.helppage");
		String url = "file:///android_asset/help";
		String lang = this.getResources().getConfiguration().locale.getLanguage();
		String cntry = this.getResources().getConfiguration().locale.getCountry();
		if (lang.equals("ru")){
			url += "-ru";
		} 
		if (lang.equals("it")){
			url += "-it";
		}
		if (lang.equals("de")){
			url += "-de";
		}
		if (lang.equals("es")){
			url += "-es";
		}
		if (lang.equals("fr")){
			url += "-fr";
		}
		if (lang.equals("pt")){
			url += "-pt";
		} 
		if (lang.equals("ja")){
			url += "-ja";
		} 
		if (lang.equals("ko")){
			url += "-ko";
		} 
		
		if (lang.equals("zh")){
			url += "-zh";
		}
		
		if (cntry.equals("CN")){
			url += "-rCN";
		}
		
		
		// A missing extra makes helpPage null, which string concatenation appends as "null".
		url += "/"+ helpPage;
		webView.loadUrl(url);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle bundle){
    	super.onRestoreInstanceState(bundle);
    	webView.restoreState(bundle);
    	restored=true;
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	webView.saveState(outState);
    	scrollFraction = computeScrollFraction(webView);
    }
}
