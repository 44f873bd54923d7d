/*
 * Lifecycle hooks that activities call; only a MainActivity acts on them. When the paid OCR
 * feature is allowed, onActivityCreatedHook hands a fresh launch intent to ReturnSchemeRegistry
 * and then calls onOcrReady. onNewIntentHook refreshes the payment state and recreates the
 * activity when ReturnSchemeRegistry accepts an intent. isUnlocked checks two private files in
 * turn for the text "ok". The other hooks and onOcrReady have empty bodies, and isOcrEnabled
 * always returns false.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenvetec.mdscanlite.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract class OcrActivityHooks {

    static boolean isOcrEnabled(Activity activity) {
        return false;
    }

    /**
     * Reads the private file "Xc1" line by line and joins the lines without separators, so "o" and
     * "k" on two lines also match. It returns true only for exactly "ok". Any other content, or
     * any exception such as a missing file, falls through to isUnlockedFallback.
     */
    public static boolean isUnlocked(Activity activity){
        try {
            FileInputStream fis = activity.openFileInput ("Xc1");
            InputStreamReader in = new InputStreamReader(fis);
            BufferedReader buffreader = new BufferedReader(in);
            StringBuilder sb = new StringBuilder();
            String line;
            while (( line = buffreader.readLine()) != null) {
                sb.append(line);
            }
            fis.close();
            if (sb.toString().equals("ok")) return true;
        }
        catch(Exception e) {
        }
        return isUnlockedFallback (activity);
    }


    /**
     * Same check on "Xc2", except that every failure here ends in false.
     */
    public static boolean isUnlockedFallback(Activity activity){
        try {
            FileInputStream fis = activity.openFileInput("Xc2");
            InputStreamReader in = new InputStreamReader(fis);
            BufferedReader buffreader = new BufferedReader(in);
            StringBuilder sb = new StringBuilder();
            String line;
            while (( line = buffreader.readLine()) != null) {
                sb.append(line);
            }
            fis.close();
            if (sb.toString().equals("ok")) return true;
        }
        catch(Exception e) {
        }
        return false;
    }


    static void onActivityResultHook(int requestCode, int resultCode, Intent imageReturnedIntent){
    }

    static void onActivityCreatedHook(@NonNull Activity activity, Bundle savedInstanceState) {
        if(!(activity instanceof MainActivity)) return;

        // Without the paid feature, neither the launch intent nor onOcrReady is handled.
        if (!StoreConfig.isPaidFeatureAllowed(activity, R.id.ocr_feature)) return;

        // A restored or recreated activity has a saved state, so its launch intent is not handled
        // a second time.
        if (savedInstanceState == null) {
            ReturnSchemeRegistry.handleIntent(activity.getIntent());
        }
        // Runs whether or not ReturnSchemeRegistry accepted the launch intent.
        onOcrReady((MainActivity)activity);
    }

    static void onStopHook(@NonNull Activity activity) {
    }

    public static void onNewIntentHook(@NonNull Activity activity, Intent intent) {
        if(!(activity instanceof MainActivity)) return;

        // Back from the payment app: the payment state and Home are refreshed, as after
        // BuyPrompt. A launch by the return link reads the state fresh as Home is created.
        if (ReturnSchemeRegistry.handleIntent(intent)) {
            StoreConfig.refreshPaymentState(activity);
            activity.recreate();
        }
    }

    static void onResumeHook(@NonNull Activity activity) {
    }

    static void onOcrReady(MainActivity activity) {

    }
}
