/*
 * Handles Android runtime permission requests. Creating a PermissionRequest finds which of the
 * asked permissions are still missing, leaving out storage read and write on API 33 and above. If
 * none are missing, it calls onGranted or onGrantedFragment at once; otherwise it asks for them,
 * first showing a Snackbar with an OK action when the system says a rationale should be shown. The
 * request is kept in the static pendingRequest so onPermissionResult can later call its onGranted,
 * show a denial dialog or open the overlay settings screen, whose result comes back as request
 * code 9.
 */
package com.calroren.jpegoptimizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Runtime permission request flow.
 */
public abstract class PermissionHelper {
    /** The request whose result is awaited. */
    public static PermissionRequest pendingRequest;

    /**
     * The constructor does all the work, so creating an instance starts the check or request.
     * Subclasses supply what runs once access is granted.
     */
    public static abstract class PermissionRequest {
        public int requestCode;
        public abstract void onGranted(Activity activity);
        public abstract void onGrantedFragment(Fragment fragment);
        /**
         * The host may be an Activity or a Fragment; for a Fragment, its activity is used for the
         * checks. The int is the string resource shown in the rationale Snackbar.
         */
        public PermissionRequest(Object hostActivity, final String[] permissions, final int requestCode, View topView, int mesage) {
            final Activity activity;
            if (hostActivity instanceof Activity) {
                activity = (Activity) hostActivity;
            } else {
                activity = null;
            }
            final Fragment fragment;
            if (hostActivity instanceof Fragment) {
                fragment = (Fragment) hostActivity;
            } else {
                fragment = null;
            }
            Activity context;
            if (fragment != null) {
                context = fragment.getActivity();
            } else {
                context = activity;
            }

            this.requestCode = requestCode;
            ArrayList<String> allow = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // storage permissions are not requested on API 33 and above
                if (Build.VERSION.SDK_INT < 33 || permissions[i] != Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    if (Build.VERSION.SDK_INT < 33 || permissions[i] != Manifest.permission.READ_EXTERNAL_STORAGE)
                        if (ContextCompat.checkSelfPermission(context,
                                permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                            allow.add(permissions[i]);
                        }
            }

            // When nothing is missing, the callback runs inside the constructor, before the caller
            // has stored this object in pendingRequest.
            if (allow.size() == 0) {
                if (fragment == null) {
                    onGranted(context);
                } else {
                    onGrantedFragment(fragment);
                }
                return;
            }

            final String[] permissionNames = new String[allow.size()];
            boolean showRationale = false;
            for (int i = 0; i < allow.size(); i++) {
                permissionNames[i] = allow.get(i);
                // One permission that warrants a rationale is enough to show the Snackbar for the
                // whole batch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                        permissionNames[i])) {
                    showRationale = true;
                }
            }

            if (showRationale) {
                View.OnClickListener requestFilePermission = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Asking through the fragment sends the result to the fragment's own
                        // callback rather than the activity's.
                        if (fragment != null && Build.VERSION.SDK_INT >= 23) {
                            fragment.requestPermissions(permissionNames,
                                    PermissionRequest.this.requestCode);
                        } else {
                            ActivityCompat.requestPermissions(context, permissionNames,
                                    PermissionRequest.this.requestCode);
                        }
                    }
                };
                // The Snackbar stays until dismissed, and the permission dialog only appears when
                // the user taps OK.
                Snackbar.make(topView,
                        mesage,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, requestFilePermission)
                        .show();
            } else {
                if (fragment != null && Build.VERSION.SDK_INT >= 23) {
                    fragment.requestPermissions(permissionNames,
                            this.requestCode);
                } else {
                    ActivityCompat.requestPermissions(context, permissionNames,
                            this.requestCode);
                }
            }
        }
    }

    /**
     * Request storage permissions if not already granted.
     */
    static void requestStoragePermission(final Activity activity, View topView) {
        // Request code 5; once granted, ImageUtils.prepare runs with the activity.
        pendingRequest = new PermissionRequest(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE},
                5, topView, R.string.permission_storage) {
            @Override
            public void onGranted(Activity activity) {
                ImageUtils.prepare(activity);
            }

            @Override
            public void onGrantedFragment(Fragment fragment) {

            }
        };
    }

    /**
     * Request code 6. Once granted, each path is queued in FileQueue as a file Uri; an
     * ImageCallback host gets setOptimizing(false) for each path and onFinished once after the
     * loop.
     */
    static void requestExportPermission(final Activity activity, View topView, final String[] paths) {
        pendingRequest = new PermissionRequest(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE},
                6, topView, R.string.permission_storage) {
            @Override
            public void onGranted(Activity context) {
                for (String path: paths) {
                    Uri uri = Uri.fromFile(new File(path));
                    FileQueue.getInstance().addFile(uri, activity);
                    if (context instanceof ImageUtils.ImageCallback) {
                        ((ImageUtils.ImageCallback) context).setOptimizing(false);
                    }
                }

                if (context instanceof ImageUtils.ImageCallback) {
                    ((ImageUtils.ImageCallback) context).onFinished();
                }
            }

            @Override
            public void onGrantedFragment(Fragment fragment) {

            }
        };
    }

    /**
     * Shows a dialog with the activity's title and the no-permission message; OK only closes it.
     */
    private static void showPermissionDenied(Activity activity) {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(activity.getTitle())
                .setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .show();
    }

    /**
     * Handles runtime permission results and the overlay settings result (request code 9).
     *
     * @return always true.
     */
    public static boolean onPermissionResult(Activity activity, int requestCode,
                                             String[] permissions, int[] grantResults) {

        // Code 9 is the overlay settings result from openOverlaySettings, so it carries no grant
        // array and is judged by Settings.canDrawOverlays. It needs pendingRequest to be set.
        if (requestCode == 9) {
            if (!Settings.canDrawOverlays(activity)) {
                PermissionHelper.showPermissionDenied(activity);
            } else {
                pendingRequest.onGranted(activity);
            }
            return true;
        }

        boolean notifyUser = false;
        // The first denied permission other than SYSTEM_ALERT_WINDOW shows the denial dialog and
        // ends the handling. A denied overlay permission only marks that settings must be opened,
        // and only while overlays are still not allowed.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                    // check Settings.canDrawOverlays()
                    if (!Settings.canDrawOverlays(activity)) {
                        notifyUser = true;
                    }
                } else {
                    PermissionHelper.showPermissionDenied(activity);
                    return true;
                }
            }
        }

        // The overlay settings screen is opened instead of granting when overlays are still
        // blocked. Otherwise, all non-overlay permissions were granted.
        if (notifyUser) {
            openOverlaySettings(activity);
        } else {
            pendingRequest.onGranted(activity);
        }

        return true;
    }

    /**
     * Opens the system overlay permission screen for this package. Its result arrives with request
     * code 9, which onPermissionResult handles as the overlay case.
     */
    static void openOverlaySettings(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName));
        activity.startActivityForResult(intent, 9);
    }
}
