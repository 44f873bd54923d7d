/*
 * Hands drawing to an external pen app, either for a new signature or for marking the current
 * page, and stores what it returns. launchPen checks the device, shows an install dialog when the
 * app is absent, and otherwise starts it with a request code. handleActivityResult later uses that
 * same code to choose where the returned image goes: a new private signature file, or the current
 * page's file. Both rely on ScanDocument's current page index, where -1 means there is no page.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenvetec.mdscanlite.R;

import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class SPenHelper {

    /**
     * True only when SettingsPrefs.isUnsupportedFeature returns true, the manufacturer contains "samsung",
     * and os.arch starts with "arm" or "aar", which covers aarch64.
     */
    private static boolean isSamsungArm(Activity activity) {


        if(!SettingsPrefs.isUnsupportedFeature(activity)) {
            return false;
        }

        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;

        if (!manufacturer.toLowerCase().contains("samsung")) {
            return false;
        }
        String arch = System.getProperty("os.arch");

        arch = arch.substring(0, 3).toLowerCase();
        return arch.equals("arm") || arch.equals("aar");
    }

    /**
     * Offers to open the store entry for the pen app; cancel only closes the dialog, and back or
     * an outside tap cannot dismiss it.
     */
    private static void showInstallDialog(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set the message to show
        alertDialogBuilder.setMessage(R.string.install_spen);

        // not cancellable
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( StoreConfig.detailsLinkAlt2 ) );
                        activity.startActivity(browse);
                    }
                });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // create an alert dialog
        AlertDialog alertD = alertDialogBuilder.create();

        alertD.show();
    }

    /**
     * Returns true when this result was handled: a matching request code with RESULT_OK whose copy
     * finished, or a draw-mark result with no current page. Any Throwable, including null data,
     * returns false. Other codes or results also return false.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == AppEnvironment.REQUEST_SIGNATURE && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {


                // A fresh name is taken, so earlier signature files are kept rather than
                // overwritten.
                String filename = SignatureFiles.nextFreePngName(activity);
                try (FileOutputStream out = activity.openFileOutput(filename, Activity.MODE_PRIVATE)) {

                    byte[] buffer = new byte[1024];
                    int count;
                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                // The file becomes the current signature only after the output stream has been
                // closed.
                SettingsPrefs.setCurSignature(activity, filename);
                }
            } catch (Throwable t) {
                return false;
            }
            return true;
        }

        if (requestCode == AppEnvironment.REQUEST_DRAW_MARK && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {


                // With no current page (-1), the returned image is discarded and true is still
                // returned.
                int pageIndex = ScanDocument.getCurrentPage();

                if(pageIndex != -1) {
                    Page page = ScanDocument.getInstance().getPageClamped(pageIndex);

                    String pagePath = page.pagePath();
                    // The undo copy of the page is taken before its file is overwritten with the
                    // returned image. onPageChanged runs after the output is closed.
                    page.backup();
                    try (FileOutputStream out = new FileOutputStream(pagePath)) {

                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                    page.onPageChanged(activity);
                }

                }
            } catch (Throwable t) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns false only when the device check fails, so the caller can fall back to another
     * editor. Otherwise returns true, even when only the install dialog was shown or no page is
     * current.
     */
    public static boolean launchPen(Activity activity, boolean signature, float scale) {
        if (!isSamsungArm(activity)) return false;

        PackageManager manager = activity.getPackageManager();

        Intent intent = manager.getLaunchIntentForPackage(StoreConfig.spainterPackage);
        if (intent == null) {
            showInstallDialog(activity);
        } else {
            // Only page marking passes the page file and zoom; for a signature the app gets
            // neither.
            if(!signature) {
                int pageIndex = ScanDocument.getCurrentPage();
                if (pageIndex == -1) {
                    return true;
                }
                intent.putExtra("FILE",
                        ScanDocument.getInstance().getPageClamped(pageIndex).pagePath());
                intent.putExtra("ZOOM", scale);
            }
            intent.putExtra("MDSCAN", true);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TITLE",
                    activity.getString(signature ?
                                            R.string.title_activity_new_sign :
                                            R.string.draw_mark));
            // The request code chosen here decides which branch of handleActivityResult processes
            // the result.
            AppUtils.startActivityForResultCompat(activity, intent,
                        (signature ?
                                AppEnvironment.REQUEST_SIGNATURE :
                                AppEnvironment.REQUEST_DRAW_MARK));
        }
        return true;
    }

}
