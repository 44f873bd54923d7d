/*
 * Shows a confirmation dialog whose positive button starts the store purchase of the full-version
 * product, then reacts to the reported result.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import billing.StoreBilling;

/**
 * Offers the full version and runs the purchase through the store. A completed purchase
 * refreshes the payment state and rebuilds the screen.
 */
public abstract class BuyPrompt {

    public static void show(final Activity activity, View anchor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.buy_full_title);
        builder.setMessage(R.string.buy_full_text);
        builder.setPositiveButton(R.string.buy_full_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The purchase starts only after the user confirms, and the listener receives a
                // single flag saying whether it completed.
                StoreBilling.purchase(activity, StoreConfig.fullVersionProduct, new StoreBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(boolean purchased) {
                        if (purchased) {
                            // Runs before recreate, so the rebuilt activity reads the updated
                            // payment state.
                            StoreConfig.refreshPaymentState(activity);
                            activity.recreate();
                        } else {
                            // When the purchase did not complete, only this notice is shown and
                            // the screen stays as it is.
                            Toast.makeText(activity, R.string.buy_not_completed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        // With a null listener, cancel just dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
