/*
 * Runs Android runtime permission requests and routes each grant to the action it unlocks. Every
 * request method builds an anonymous PermissionRequest and stores it in the static
 * permissionRequest. The constructor checks which permissions are missing, then either runs the
 * grant callback at once, asks the system, or shows a Snackbar whose OK button asks. The host
 * activity or fragment must pass its permission result to handleActivityPermissionResult or
 * handleFragmentPermissionResult. These compare the request code with the stored request and
 * either call its grant callback or show a denial dialog.
 */
package com.zenvetec.mdscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public abstract class PermissionHelper {

    /**
     * Base for one permission request, where constructing it performs the whole check-and-ask
     * step. Subclasses supply only what runs once everything is granted: onGranted for requests
     * built from an activity and onGrantedFragment for requests built from a fragment.
     */
    public static abstract class PermissionRequest {
        public int requestCode;

        public abstract void onGranted(Activity activity);

        public abstract void onGrantedFragment(Fragment fragment);

        /**
         * activityOrFragment must be an Activity or a Fragment; for a fragment, its host activity
         * is used for the checks and the rationale. view anchors the rationale Snackbar, and
         * permissionMessageResource is that Snackbar's text.
         */
        public PermissionRequest(Object activityOrFragment, String[] requestedPermissions, int requestCode, View view, int permissionMessageResource) {

            Activity activity = null;
            Fragment fragment = null;

            if (activityOrFragment instanceof Activity) {
                activity = (Activity) activityOrFragment;
            }

            if (activityOrFragment instanceof Fragment) {
                fragment = (Fragment) activityOrFragment;
                activity = fragment.getActivity();
            }

            // The code is stored before any callback can run, so it is already set when onGranted
            // is called from inside this constructor.
            this.requestCode = requestCode;
            ArrayList<String> neededPermissions = new ArrayList<String>();

            for (int i = 0; i < requestedPermissions.length; i++) {
                // On API 33 and above the two legacy storage permissions are left out. A
                // storage-only request on such a device therefore finds nothing missing and grants
                // at once.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        && ((requestedPermissions[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || (requestedPermissions[i] == Manifest.permission.READ_EXTERNAL_STORAGE)))
                    continue;

                // Only permissions not yet held are collected. If CAMERA is held and the two
                // storage permissions are not, just those two are requested.
                if (ContextCompat.checkSelfPermission(activity, requestedPermissions[i]) != PackageManager.PERMISSION_GRANTED)
                    neededPermissions.add(requestedPermissions[i]);
            }

            // With nothing missing, the callback runs right away inside this constructor, before
            // the caller has assigned the new object to permissionRequest.
            if (neededPermissions.size() == 0) {
                if (fragment != null)
                    onGrantedFragment(fragment);
                else
                    onGranted(activity);
            } else {
                // Copied into a final array because the system request and the deferred Snackbar
                // action both take a String[] and the listener must capture it.
                final String[] requested = new String[neededPermissions.size()];
                boolean showRationale = false;
                for (int i = 0; i < neededPermissions.size(); i++) {
                    requested[i] = neededPermissions.get(i);
                    // One permission that needs a rationale is enough to send the whole missing
                    // set through the Snackbar.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requested[i]))
                        showRationale = true;
                }

                // Fragment-built requests ask through the fragment, so the result is delivered to
                // the fragment. Activity-built requests ask through ActivityCompat, so the result
                // goes to the activity.
                if (!showRationale) {
                    if (fragment != null)
                        fragment.requestPermissions(requested, requestCode);
                    else
                        ActivityCompat.requestPermissions(activity, requested, requestCode);
                } else {

                    final Activity fActivity = activity;
                    final Fragment fFragment = fragment;

                    // The system request waits until the user taps OK, then reuses the same
                    // missing-permission array and request code, routed through the fragment when
                    // one was given.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fFragment != null && true)
                                fFragment.requestPermissions(requested, PermissionRequest.this.requestCode);
                            else
                                ActivityCompat.requestPermissions(fActivity, requested, PermissionRequest.this.requestCode);
                        }
                    };


                    // Indefinite length keeps the message up until the user acts. If the Snackbar
                    // goes away without OK being tapped, no request is made and no callback runs.
                    Snackbar.make(view, permissionMessageResource, Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, listener)
                            .show();

                }
            }
        }
    }

    /**
     * Holds only the most recent request, because each request method overwrites it, so a result
     * is matched against whichever request was created last. Several methods share code 5 and
     * still dispatch correctly, because only the latest request is compared.
     */
    public static PermissionRequest permissionRequest;

    /**
     * Code 5. On grant, initializes the app environment and starts a backup with the
     * BACKUP_YANDEX_DRIVE target.
     */
    static void requestYandexBackup(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                new BackupManager2().startBackup(fActivity, BackupManager2.BackupTarget.BACKUP_YANDEX_DRIVE);
            }

            public void onGrantedFragment(Fragment fragment) {
            }

        };
    }

    /**
     * Informational dialog titled with the activity's title whose OK button only closes it, so a
     * denied request ends here without retrying.
     */
    private static void showPermissionDenied(Activity activity) {
        final Activity fActivity = activity;
        final DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int unused) {
                // nothing needed here
            }
        };

        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(fActivity)
                .setTitle(fActivity.getTitle())
                .setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, okClicked);

        mAlertDialogBuilder.show();
    }

    /**
     * Delegates to openHome.
     */
    static void openMainScreen(Activity activity) {
        final Activity fActivity = activity;

        openHome(fActivity);
    }

    private static void openHome(Activity activity) {
        final Activity fActivity = activity;

        DocsListFragment.lastClickedPosition = -1;

        // open home screen
        if (SettingsPrefs.isUseFolders(fActivity)) {
            // With folders enabled the folder overview opens; otherwise the documents screen opens
            // with an empty folder_id. CLEAR_TOP finishes any activities above an existing
            // instance of the target in the task.
            Intent intent = new Intent(fActivity, FoldersActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fActivity.startActivity(intent);
        } else {
            Intent intent = new Intent(fActivity, DocumentsActivity.class);
            intent.putExtra("folder_id", "");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fActivity.startActivity(intent);
        }
    }

    public static boolean handleActivityPermissionResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        final Activity fActivity = activity;

        // Returns true whenever the code matches, even on denial, so the caller knows the result
        // was consumed. A single denied permission shows the dialog and skips the grant callback;
        // a denied fine location counts as granted when approximate location was granted, as
        // LocationTracker takes either.
        if ((permissionRequest != null) && (permissionRequest.requestCode == requestCode)) {
            // An empty result array, which Android delivers when the request is interrupted, is
            // consumed without calling back and without the denial dialog.
            if (grantResults.length == 0)
                return true;
            // grantResults is read at the same index as permissions, so both arrays must be the
            // same length. For example, [CAMERA, FINE, COARSE] with [granted, denied, granted]
            // passes because coarse location is held, while [granted, denied, denied] shows the
            // dialog.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !(Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    showPermissionDenied(fActivity);
                    return true;
                }
            }

            // Most fragment-built requests leave onGranted empty, so their results need the
            // fragment handler to run their action.
            permissionRequest.onGranted(fActivity);
            return true;
        }
        return false;
    }

    /**
     * Uses the same code matching as the activity handler, but without the location exception. Any
     * single denial shows the dialog through the fragment's host activity.
     */
    public static boolean handleFragmentPermissionResult(Fragment fragment, int requestCode, String permissions[], int[] grantResults) {
        final Fragment fFragment = fragment;

        if ((permissionRequest != null) && (permissionRequest.requestCode == requestCode)) {
            if (grantResults.length == 0)
                return true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDenied(fFragment.getActivity());
                    return true;
                }
            }

            // Every activity-built request leaves onGrantedFragment empty, so routing its result
            // here runs nothing.
            permissionRequest.onGrantedFragment(fFragment);
            return true;
        }
        return false;
    }

    /**
     * Code 2. On grant, uses the camera directly when the camera API setting is the scanner one
     * and the scanner mode is not 3. Otherwise it opens BatchOptionsDialog and passes whether the
     * scanner API is selected.
     */
    static void requestCameraPermission(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionRequest(fActivity,
                permissions, 2, view, R.string.permission_camera) {
            @Override
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);

                boolean useNativeCamera =
                        SettingsPrefs.getCameraApi(fActivity) == SettingsPrefs.CameraApi.CAMERA_SCANNER
                                &&
                                SettingsPrefs.getGoogleScannerMode(fActivity) != 3;

                if (useNativeCamera) {
                    CameraUtils.startCamera(fActivity, true);
                } else {
                    new BatchOptionsDialog(fActivity,
                            "",
                            false,
                            (SettingsPrefs.getCameraApi(fActivity) == SettingsPrefs.CameraApi.CAMERA_SCANNER),
                            null);
                }
            }

            public void onGrantedFragment(Fragment fragment) {

            }
        };
    }

    static void requestScanPermissions(Activity activity, View view) {
        final Activity fActivity = activity;
        String[] permissions;

        // The first else belongs to the inner setting check, and the outer else covers API levels
        // below 33, which also ask for storage. Both location permissions are added only when
        // isUnsupportedFeature returns true.
        if (Build.VERSION.SDK_INT >= 33)
            if (SettingsPrefs.isUnsupportedFeature(activity))
                permissions =  new String[]{
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                };
            else permissions = new String[]{
                        android.Manifest.permission.CAMERA
                };
        else
            if (SettingsPrefs.isUnsupportedFeature(activity)) {
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
            }

        // Code 1, shared with requestCameraPermissionForFragment. On grant, refreshes the payment
        // state before opening the camera.
        permissionRequest = new PermissionRequest(fActivity,
                permissions, 1, view, R.string.permission_camera) {
            @Override
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                StoreConfig.refreshPaymentState(activity);
                CameraUtils.startCamera(activity, false);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * Also code 1, but built from the fragment, so its result must come through the fragment
     * handler, which opens the camera for the fragment.
     */
    static void requestCameraPermissionForFragment(Fragment fragment, View view) {
        final Fragment fFragment = fragment;

        String[] permissions = new String[]{
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionRequest(fFragment,
                permissions, 1, view, R.string.permission_camera) {
            @Override
            public void onGranted(Activity activity) {
            }

            @Override
            public void onGrantedFragment(Fragment fragment) {
                CameraUtils.startCameraForFragment(fragment, false);
            }
        };
    }

    /**
     * Code 5. On grant, initializes the environment, refreshes the payment state and opens the OCR
     * language download dialog.
     */
    static void requestSyncPermission(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                StoreConfig.refreshPaymentState(activity);
                OcrLanguageManager.showDownloadDialog(activity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }

        };
    }

    /**
     * Code 3. On grant, opens the home screen through openMainScreen.
     */
    static void requestStoragePermissionForHome(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionRequest(fActivity,
                permissions, 3, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {

                AppEnvironment.initialize(activity);
                openMainScreen(fActivity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * Code 5. On grant, opens the image picker from the activity.
     */
    static void requestExportPermission(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                ImagePickerUtils.launchPicker(activity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }

        };
    }

    /**
     * Fragment variant with code 5: on grant, the picker is launched for the fragment.
     */
    static void requestExportPermissionForFragment(Fragment fragment, View view) {
        final Fragment fFragment = fragment;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fragment,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {

            }

            public void onGrantedFragment(Fragment fragment) {
                ImagePickerUtils.launchPickerForFragment(fragment);
            }

        };
    }

    /**
     * Code 4. The file path is captured so that onGranted can import that PDF once storage is
     * granted.
     */
    static void requestStoragePermissionForFile(Activity activity, View view, String filePath) {
        final Activity fActivity = activity;
        final String fFilePath = filePath;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 4, view, R.string.permission_storage) {

            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                PdfExporter.importPdf(activity, true, fFilePath);
            }

            public void onGrantedFragment(Fragment fragment) {
            }

        };
    }

    /**
     * Fragment variant with the same code 4, where the PDF import runs from the fragment.
     */
    static void requestStoragePermissionForFragmentFile(Fragment fragment, View view, String filePath) {
        final Fragment fFragment = fragment;
        final String fFilePath = filePath;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fFragment,
                permissions, 4, view, R.string.permission_storage) {

            public void onGranted(Activity activity) {
            }

            public void onGrantedFragment(Fragment fragment) {
                PdfExporter.importPdfFromFragment(fragment, true, fFilePath);
            }

        };
    }

    /**
     * Code 11, using R.string.permission_camera as the rationale text. Only fine location is
     * listed, so the activity handler accepts a fine-location denial only if coarse location is
     * already held. On grant, calls RaltaTiaPrompt.onRaltaTiaAllowed and then
     * ActivityHooks.onActivityStart.
     */
    static void requestBootPermissions(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE};

        permissionRequest = new PermissionRequest(fActivity,
                permissions, 11, view, R.string.permission_camera) {
            @Override
            public void onGranted(Activity activity) {
                RaltaTiaPrompt.onRaltaTiaAllowed(activity);
                ActivityHooks.onActivityStart(activity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * Code 5. On grant, after initialization and a payment state refresh, calls
     * BackupManager2.restoreFromDropbox.
     */
    static void requestSettingsBackup(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                StoreConfig.refreshPaymentState(activity);
                new BackupManager2().restoreFromDropbox(fActivity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * Code 5. On grant, after initialization and a payment state refresh, calls
     * BackupManager2.restoreFromGoogleDrive.
     */
    static void requestRestoreBackup(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity, permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                StoreConfig.refreshPaymentState(activity);
                new BackupManager2().restoreFromGoogleDrive(fActivity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * Code 5 with storage only. On grant, after initialization and a payment state refresh, calls
     * BackupManager2.confirmRestore.
     */
    static void requestExportBackup(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                StoreConfig.refreshPaymentState(activity);
                new BackupManager2().confirmRestore(fActivity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * Code 5. On grant, after initialization and a payment state refresh, calls
     * BackupManager2.restoreFromOneDrive.
     */
    static void requestImportBackup(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                StoreConfig.refreshPaymentState(activity);
                new BackupManager2().restoreFromOneDrive(fActivity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }

        };
    }

    /**
     * Code 5. On grant, after initialization and a payment state refresh, calls
     * BackupManager2.restoreFromYandexDrive.
     */
    static void requestCloudSync(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                StoreConfig.refreshPaymentState(activity);
                new BackupManager2().restoreFromYandexDrive(fActivity);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * The send-link setting picks only the rationale text: 0 selects the account message and any
     * other value the internet message. On grant, the current ScanDocument is exported using the
     * fragment's activity.
     */
    static void requestAccountPermission(Fragment fragment, View view) {
        final Fragment fFragment = fragment;
        String[] permissions;

        if (SettingsPrefs.getSendLinkService(fragment.getActivity()) == 0)
            permissions = new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
        else
            permissions = new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fFragment,
                permissions, 5, view,
                SettingsPrefs.getSendLinkService(fragment.getActivity()) == 0 ? R.string.permission_account : R.string.permission_internet) {
            public void onGranted(Activity activity) {

            }

            public void onGrantedFragment(Fragment fragment) {
                ScanDocument.getInstance().exportDocument(fFragment.getActivity());
            }

        };
    }

    static void requestFragmentStoragePermission(Fragment fragment, View view) {

        final Fragment fFragment = fragment;

        String[] permissions = new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};

        // Built with the fragment, so the dialog is issued through it and its result comes back to
        // the fragment, which runs onGrantedFragment.
        permissionRequest = new PermissionRequest(fFragment,
                permissions, 10, view, R.string.permission_storage) {
            @Override
            public void onGranted(Activity activity) {
                // Also implemented for the activity callback, so the PDF is shared even if the
                // result is routed to the activity handler.
                ScanDocument.getInstance().sharePdf(activity);
            }

            public void onGrantedFragment(Fragment fragment) {
                ScanDocument.getInstance().sharePdf(fFragment.getActivity());
            }
        };
    }

    /**
     * Code 5. This list omits ACCESS_NETWORK_STATE; on grant, starts a backup with the
     * BACKUP_DROPBOX target.
     */
    static void requestDropboxBackupPermission(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                new BackupManager2().startBackup(fActivity, BackupManager2.BackupTarget.BACKUP_DROPBOX);
            }

            public void onGrantedFragment(Fragment fragment) {
            }
        };
    }

    /**
     * Code 5. On grant, starts a backup with the BACKUP_GOOGLE_DRIVE target.
     */
    static void requestGoogleDriveBackupPermission(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                new BackupManager2().startBackup(fActivity, BackupManager2.BackupTarget.BACKUP_GOOGLE_DRIVE);
            }

            public void onGrantedFragment(Fragment fragment) {

            }
        };
    }

    /**
     * Code 5 with storage permissions only. On grant, starts a backup with the BACKUP_STORE
     * target.
     */
    static void requestStoreBackupPermission(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                new BackupManager2().startBackup(fActivity, BackupManager2.BackupTarget.BACKUP_STORE);
            }

            public void onGrantedFragment(Fragment fragment) {

            }
        };
    }

    /**
     * Code 5. On grant, starts a backup with the BACKUP_ONE_DRIVE target.
     */
    static void requestOneDriveBackupPermission(Activity activity, View view) {
        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                new BackupManager2().startBackup(fActivity, BackupManager2.BackupTarget.BACKUP_ONE_DRIVE);
            }

            public void onGrantedFragment(Fragment fragment) {

            }
        };
    }

    /**
     * Code 5 with storage permissions only. On grant, starts a backup with the BACKUP_STORE_SEND
     * target.
     */
    static void requestStoreSendBackupPermission(Activity activity, View view) {

        final Activity fActivity = activity;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        permissionRequest = new PermissionHelper.PermissionRequest(fActivity,
                permissions, 5, view, R.string.permission_storage) {
            public void onGranted(Activity activity) {
                AppEnvironment.initialize(activity);
                new BackupManager2().startBackup(fActivity, BackupManager2.BackupTarget.BACKUP_STORE_SEND);
            }

            public void onGrantedFragment(Fragment fragment) {

            }
        };
    }


}
