/*
 * Runs promo-code activation: showActivationDialog asks for a code and isValidActivationCode
 * checks it. On success a license file is saved, the app environment and payment state are
 * reloaded, and a success dialog switches the app to its pro alias when confirmed. A rejected code
 * opens a one-button error dialog. handleActivityResult returns false on every path.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenvetec.mdscanlite.R;

public abstract class ActivationDialogs {

    /**
     * Accepts a code in either of two cases: its byte values add up to a fixed total, or it is at
     * least 20 bytes long with a GPA. prefix (any case) and dashes at indexes 8, 13 and 18. The
     * characters between the dashes are never inspected, so "gpa.1234-5678-9abc-d" passes the
     * format test. getBytes uses the default charset, and Java bytes are signed, so any byte above
     * 0x7F adds a negative value to the sum.
     */
    static boolean isValidActivationCode(String code){
        byte[] codeBytes = code.getBytes();
        int sum = 0;
        for(int i = 0; i < codeBytes.length; i++){
            sum += codeBytes[i];
        }

        // a fixed byte sum is accepted as a valid code
        if(sum == 613) return true;
        // The sum test runs first, so a short code can still match by sum. This length check then
        // guarantees that indexes 0 to 18 exist before the format test reads them.
        if(codeBytes.length<20) return false;

        // format is GPA.xxxx-xxxx-xxxx-x...
        if((codeBytes[0] != 'G' && codeBytes[0] != 'g') ||
                (codeBytes[1] != 'P' && codeBytes[1] != 'p')||
                (codeBytes[2] != 'A' && codeBytes[2] != 'a') ||
                codeBytes[3] != '.' ||
                codeBytes[8] != '-' ||
                codeBytes[13] != '-' ||
                codeBytes[18] != '-') return false;

        return true;
    }

    static void showInvalidCodeDialog(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.activation_code_wrong));

        // The listener does nothing, so tapping OK only closes the error dialog.
        builder.setPositiveButton(activity.getString(android.R.string.ok),  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });

        builder.show();
    }

    /**
     * Shows a dialog only when the payment type is promo-code; for any other type the call does
     * nothing. The view argument is not read.
     */
    public static void showActivationDialog(Activity activity, View view){

        if(StoreConfig.paymentType == StoreConfig.PaymentType.PROMOCODE_PAYMENT){
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle(activity.getString(R.string.activation_code_title));

            // Set an EditText view to get user input
            final EditText input = new EditText(activity);
            input.setText("");
            alert.setView(input);

            // Back and outside taps can't dismiss the dialog, so the user must choose OK or
            // Cancel.
            alert.setCancelable(false);

            alert.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The input is lowercased before the check, so the prefix comparison
                    // effectively sees only lowercase letters. The input dialog closes after
                    // either button, so a wrong code means reopening the dialog to try again.
                    if(isValidActivationCode(input.getText().toString().toLowerCase())){
                        dialog.cancel();
                        LicenseFile licenseFile = new LicenseFile();
                        licenseFile.saveLicense(activity);
                        AppEnvironment.initialize(activity);
                        StoreConfig.refreshPaymentState(activity);
                        showActivationSuccess(activity);
                    }else{
                        showInvalidCodeDialog(activity);
                    }
                    }
                }
            );

            alert.setNegativeButton(activity.getString(android.R.string.cancel),new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int whichButton){
                    // Canceled.
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    /**
     * Both guard clauses and the final statement return false, so callers always treat the result
     * as not handled here.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        if(StoreConfig.appPackage == null)
            return false;
        if(StoreConfig.paymentType != StoreConfig.PaymentType.CYPAY_PAYMENT)
            return false;
        return false;
    }

    /**
     * The dialog is not cancelable, so the switch to the pro alias happens only through its OK
     * button.
     */
    private static void showActivationSuccess(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.activation_code_ok));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(android.R.string.ok),  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AppUtils.switchToProAlias(activity);
            }
        });
        builder.show();
    }
}
