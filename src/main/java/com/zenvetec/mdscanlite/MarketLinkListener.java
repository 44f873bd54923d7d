/*
 * Dialog button handler that opens a market details page through an ACTION_VIEW intent, then
 * cancels the dialog whether or not the launch worked.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the market page of the full version and closes the dialog.
 */
class MarketLinkListener implements DialogInterface.OnClickListener
{
	MarketLinkListener(Pages pages, Context context) {

		this.pages = pages;
		this.context = context;

	}

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        
        Intent market = new Intent(Intent.ACTION_VIEW);
        market.setData(Uri.parse("market://details?id=com.example.scanapp"));
        // NEW_TASK lets the intent start even when the stored Context is not an Activity.
        market.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Any exception from the launch is swallowed, so the dialog still closes.
        try {

            context.startActivity(market);

        } catch ( Exception ex ) {
            
        }

        dialog.cancel();  
        
    }

    private final Context context;
	final Pages pages;
}
