/*
 * Shows a warning dialog on some launches, but only when one of three listed packages is installed
 * and the user hasn't opted out. shouldShowCleanMasterWarning checks the packages first, then
 * reads a launch counter from the private "cleanmasterwarning" preferences and may open the
 * dialog. The dialog's OK button writes the opt-out flag back into that same file. Both methods
 * must therefore keep the same file name and key "clw_dontshowagain".
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

abstract public class CleanMasterWarning {
    public static boolean shouldShowCleanMasterWarning(Activity activity) {
        // Without any listed package installed, the method returns before touching the counter, so
        // launches on such devices are not counted.
        if(!isCleanMasterInstalled(activity)) return false;

        SharedPreferences sp = activity.getSharedPreferences("cleanmasterwarning", Context.MODE_PRIVATE);
        if(sp.getBoolean("clw_dontshowagain", false)) return false;

        boolean _return = false;
        SharedPreferences.Editor editor = sp.edit();

        // A missing counter reads as 0, so the very first call shows the dialog and stores 1.
        // Calls that read 1 to 4 store 2 to 5. The call that reads 5 shows it again and stores 1,
        // so the dialog appears on launches 1, 6, 11 and so on.
        long n = sp.getLong("clw_launch_count", 0);
        // shown on the first launch and then every fifth one; the counter restarts after showing
        if((n % 5) == 0) {
            showCleanMasterWarning(activity);
            _return = true;
            n = 0;
        }
        n++;

        editor.putLong("clw_launch_count", n);
        // commit writes synchronously, so the new count is stored before the method returns.
        editor.commit();

        return _return;
    }

    static boolean isCleanMasterInstalled(Activity activity) {
        String cm[] = new String[]{
                "com.cleanmaster.mguard",
                "com.cmcm.lite",
                "com.cleanmaster.mguard_x86",
        };

        for (int i=0; i< cm.length; i++) {
            String package_name = cm[i];
            PackageManager packageManager = activity.getPackageManager();
            try {
                // getPackageInfo throws NameNotFoundException for a package that isn't installed;
                // the empty catch moves on to the next name, and the first package found returns
                // true.
                PackageInfo info = packageManager.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
                return true;
            }catch(PackageManager.NameNotFoundException e) { }
        }
        return false;
    }

    public static void showCleanMasterWarning(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.cm_warning, null);

        TextView textView = layout.findViewById(R.id.text);
        String path = AppEnvironment.getProjectsDir(activity);

        // Cuts the path just before ".Projects" so the message names the folder that holds it;
        // e.g. "/sdcard/Docs/.Projects/" becomes "/sdcard/Docs/". When the marker is missing (-1)
        // or at index 0, the full path is kept.
        int i = path.indexOf(".Projects");
        if (i>0) path = path.substring(0, i);

        textView.setText(activity.getText(R.string.cleanmaster1) + path + activity.getText(R.string.cleanmaster2));

        builder.setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences sp = activity.getSharedPreferences("cleanmasterwarning", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sp.edit();
                        CheckBox checkbox = layout.findViewById(R.id.dontshow);
                        // The checkbox state is written on every OK tap, so tapping OK with the
                        // box unchecked stores false.
                        editor.putBoolean("clw_dontshowagain", checkbox.isChecked());
                        editor.commit();
                    }
                });

        builder.show();
    }

}
