/*
 * Launches photo capture through the camera back-end chosen in settings and turns the returned
 * images into document pages. startCamera and startCameraForFragment either hand off to the host's
 * document scanner or build an intent with buildCameraIntent and start it under requestCodeL. The
 * host then passes the result to handleCameraResult, or to handleScannerResult for the scanner.
 * The static fields batchMode, systemCamera, shotCount, resultPending and pendingName carry state
 * from launch to result to processPendingShot, so a launch must come before result handling. In
 * system-camera batch mode each good shot is left pending, and processPendingShot files it and
 * relaunches the camera until the user cancels.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.calroren.mycamera2.Camera2Activity;
import com.calroren.mycamerax.CameraActivityX;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.List;

abstract public class CameraUtils {
    /**
     * Tells the single-shot result paths what to do with one captured image: start a new document
     * with it, append it as a page, or replace (or add) a page.
     */
    public enum ScanAction { NEW_DOC, NEW_PAGE, REPLACE_PAGE }

    /**
     * Set by buildCameraIntent when the chosen API is CAMERA_SYSTEM; only then does batch handling
     * keep shots pending and relaunch the camera.
     */
    static private boolean systemCamera;
    /**
     * Shared between launch and result handling; saveBatchMode and restoreBatchMode carry it
     * through the saved-state bundle because static fields are lost when the process is recreated.
     */
    static private boolean batchMode;
    /**
     * Shots filed by processPendingShot since the last buildCameraIntent; a cancelled
     * system-camera batch opens the page list only when this is above zero.
     */
    static private int shotCount;

    /**
     * Returns true only when the manager lists at least one permission and each listed one is
     * granted; a count of zero gives false, because ret starts from the count check and the loop
     * never runs.
     */
    public static boolean hasAllPermissions(Context context) {
        boolean ret = true;
        PermissionUtils.PermissionManager permissionManager = new PermissionUtils.PermissionManager(context);
        ret = permissionManager.getPermissionCount() != 0;
        int n = permissionManager.getPermissionCount();
        for( int i = 0; i < n; i++)
            if (!permissionManager.isGranted(i))
                ret = false;

        return ret;
    }


    /**
     * Entry point from an activity. It refreshes the location when
     * SettingsPrefs.isUnsupportedFeature is true, and hands off to the host's scanner for
     * CAMERA_SCANNER. Otherwise it starts the built intent under requestCodeL, the code
     * handleCameraResult accepts.
     */
    static void startCamera(final Activity activity, boolean batch) {
        Log.d("Camera", "1");

        if(SettingsPrefs.isUnsupportedFeature(activity)) {
            LocationTracker locationTracker = LocationTracker.getInstance();
            locationTracker.refreshLocation(activity);
        }
        if(SettingsPrefs.getCameraApi(activity) == SettingsPrefs.CameraApi.CAMERA_SCANNER) {
            startCameraScanner(activity, batch);
            return;
        }

        Intent intent = buildCameraIntent(activity, batch);
        // A null intent means buildCameraIntent has already shown a toast for a missing camera or
        // an unusable shot path, so nothing is launched.
        if(intent == null) return;

        AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestCodeL);
    }

    /**
     * Same as startCamera for a fragment, without the location refresh: the intent is built
     * against the fragment's activity but started through the fragment.
     */
    static void startCameraForFragment(final Fragment fragment, boolean batch) {
        Log.d("Camera","2");
        if(SettingsPrefs.getCameraApi(fragment.getContext()) == SettingsPrefs.CameraApi.CAMERA_SCANNER) {
            startCameraScannerForFragment(fragment, batch);
            return;
        }

        Intent intent = buildCameraIntent(fragment.getActivity(), batch);
        if(intent == null) return;

        AppUtils.startFragmentForResultCompat(fragment, intent, AppEnvironment.requestCodeL);
    }

    /**
     * The stored scanner mode is 1-based and the spinner index is 0-based, hence -1 on display and
     * +1 on save; for example, stored mode 3 selects "Base" at index 2. Both settings are written
     * only when OK is pressed.
     */
    public static void showCameraSettings(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Scanner camera settings");

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.google_scanner_settings, null);
        builder.setView(view);

        final String[] modes = { "Full", "Base + filter", "Base"};

        final Spinner mode_spinner = view.findViewById(R.id.mode_spinner);
        ArrayAdapter<String> modes_adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, modes);
        modes_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mode_spinner.setAdapter(modes_adapter);
        mode_spinner.setSelection(SettingsPrefs.getGoogleScannerMode(activity) - 1);

        final CheckBox sel_area = view.findViewById(R.id.sel_area);
        sel_area.setChecked(SettingsPrefs.isScannerShowSelArea(activity));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                SettingsPrefs.setGoogleScannerMode(activity, mode_spinner.getSelectedItemPosition() + 1);
                SettingsPrefs.setScannerShowSelArea(activity, sel_area.isChecked());
            }
        });

        builder.show();
    }

    /**
     * Falls back to false when the bundle has no BATCH_MODE key; the bundle itself must not be
     * null.
     */
    public static void restoreBatchMode(Bundle savedInstanceState) {
        batchMode = savedInstanceState.getBoolean("BATCH_MODE", false);
    }

    public static void saveBatchMode( Bundle outState) {
        outState.putBoolean("BATCH_MODE", batchMode);
    }

    public static void setBatchMode(boolean value) {
        batchMode = value;
    }

    public static boolean getBatchMode() {
        return batchMode;
    }

    /**
     * Resets the batch state (batchMode, systemCamera, and shotCount set to 0) and returns the
     * capture intent for the chosen camera. It returns null after a toast when no camera is found
     * or the shot path can't be prepared. The system camera, Camera2Activity and CameraActivityX
     * are all pointed at the same "shot" JPEG path that handleCameraResult and processPendingShot
     * read.
     */
    private static Intent buildCameraIntent( Activity activity, boolean newBatchMode) {
        batchMode = newBatchMode;
        systemCamera = SettingsPrefs.getCameraApi(activity) == SettingsPrefs.CameraApi.CAMERA_SYSTEM;
        shotCount = 0;

        if (!hasCamera(activity)) {
            Toast.makeText(activity, activity.getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
            return null;
        }

        File outputFile;
        try {
            outputFile = new File(AppUtils.getJpgPath(activity, "shot"));
            // Any old shot is removed first, so a later existence check reflects only the new
            // capture.
            if(outputFile.exists()) outputFile.delete();
        }
        catch(Exception ex) {
            Toast.makeText(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
            return null;
        }

        Intent intent;
        Uri fileUri;
        if(SettingsPrefs.getCameraApi(activity) == SettingsPrefs.CameraApi.CAMERA_SYSTEM) {
            // The external camera app writes the photo itself, so the file is passed as a URI from
            // AppUtils.getFileUri with read and write grants.
            fileUri = AppUtils.getFileUri(activity, new File(outputFile.getPath()));
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // A returned intent carrying MDSCAN_BATCH true makes handleCameraResult read the batch
            // list file instead of the single shot.
            if(batchMode)
                intent.putExtra("MDSCAN_BATCH", true);
            else
                intent.putExtra("MDSCAN", true);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Each activity that can handle the capture intent is granted access to the URI
            // explicitly, in addition to the intent flags.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;

                activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        else {
            // In-app cameras: the old CameraActivity gets only orientation and the batch flag.
            // Camera2Activity (for CAMERA_API1 or CAMERA_API2) and CameraActivityX (for any other
            // API) also get the output path and a size cap.
            if(SettingsPrefs.isUseOldCamera(activity)) {
                intent = new Intent(activity, CameraActivity.class);
                intent.putExtra("Portrait", AppUtils.isPortrait(activity));
                intent.putExtra("BatchMode", newBatchMode);
            } else {
                if (SettingsPrefs.getCameraApi(activity).equals(SettingsPrefs.CameraApi.CAMERA_API1) || SettingsPrefs.getCameraApi(activity).equals(SettingsPrefs.CameraApi.CAMERA_API2)) {
                    intent = new Intent(activity, Camera2Activity.class);
                    intent.putExtra("BATCH_MODE", newBatchMode);
                    intent.putExtra("OUTPUT_PATH", AppUtils.getJpgPath(activity, "shot"));
                    // One image-size setting caps both dimensions; for example, 2000 sends
                    // MAX_RES_X = MAX_RES_Y = 2000.
                    int max_res = SettingsPrefs.getImageSize(activity);
                    intent.putExtra("MAX_RES_X", max_res);
                    intent.putExtra("MAX_RES_Y", max_res);
                }
                // Use CameraActivityX
                else {
                    intent = new Intent(activity, CameraActivityX.class);
                    intent.putExtra(CameraActivityX.batchModeKey, newBatchMode);
                    String outPath = AppUtils.getJpgPath(activity, "shot");
                    intent.putExtra(CameraActivityX.outputPathKey, outPath);
                    int max_res = SettingsPrefs.getImageSize(activity);
                    intent.putExtra(CameraActivityX.maxResXKey, max_res);
                    intent.putExtra(CameraActivityX.maxResYKey, max_res);
                }
            }
        }

        return intent;
    }

    /**
     * Returns true at once if FEATURE_CAMERA_ANY is reported. Otherwise it checks the front camera
     * and then plain FEATURE_CAMERA. Each query is wrapped so that an exception or
     * NoSuchMethodError counts as absent instead of crashing; a failure in the last check keeps
     * the front-camera answer.
     */
    static boolean hasCamera(final Activity parent_activity) {
        boolean ans = true;
        try {
            if (parent_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                return true;
            }
        } catch (Exception | NoSuchMethodError ex2) {
                ans = false;
        }
        // Reached when the ANY check was false or threw; this result overwrites ans.
        try {
            ans = parent_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }
        catch (Exception | NoSuchMethodError ex2){
            ans = false;
        }
        try {
            ans =  ( ans || parent_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
        }
        catch (Exception | NoSuchMethodError ex2){
        }
        return ans;
    }

    /**
     * Records the batch flag for handleScannerResult and asks the host to start its scanner. A
     * host of any other type starts no scan, but batchMode is still set.
     */
    static void startCameraScanner(Activity activity, boolean newBatchMode) {
        batchMode = newBatchMode;
        if(activity instanceof ActivityMDScan)
            ((ActivityMDScan) activity).startScan(newBatchMode);
        else if(activity instanceof FragmentActivityMDScan)
            ((FragmentActivityMDScan) activity).launchScanner(newBatchMode);
    }

    /**
     * Fragment counterpart of startCameraScanner, dispatching on the two fragment types.
     */
    private static void startCameraScannerForFragment(Fragment fragment, boolean newBatchMode) {
        batchMode = newBatchMode;
        if(fragment instanceof DocumentScanFragment)
            ((DocumentScanFragment) fragment).startScan(newBatchMode);
        else if(fragment instanceof ScannerFragment)
            ((ScannerFragment) fragment).startDocumentScan(newBatchMode);
    }

    /**
     * Accepts only results for requestCodeL; any other code returns false so the caller can try
     * other handlers. There are three paths: a batch list left by the capturing app, in-app or
     * system batch mode, and a single shot applied according to action.
     */
    static boolean handleCameraResult(final Activity activity, int requestCode, int resultCode, Intent data, ScanAction action, String filter, PageTemplate pageTemplate) {
        // Cleared on entry so a pending shot from an earlier result is never filed after a new one
        // arrives; the system batch branch below may set it again.
        resultPending = false;

        Log.d("MDScan","CameraUtils:processResult: enter");
        if (requestCode != AppEnvironment.requestCodeL)
            return false;

        // The capturing app has left a semicolon-separated list of image paths in batch.dat. The
        // first path creates the document and the rest are appended; for example, "a.jpg;b.jpg"
        // gives a two-page document. The list file is then deleted and the page list opened.
        if (data != null && data.getBooleanExtra("MDSCAN_BATCH", false)) {
            String res = "";
            File stackName = new File(SettingsPrefs.getMdscanDir(activity) + "/batch.dat");
            if (stackName.exists()) {
                res = AppUtils.readTextFile(stackName.getPath());
            }
            // A missing or empty list returns false, as if the result had not been handled.
            if (res == null || res.length() == 0)
                return false;

            String[] pageNames = res.split(";");

            for (int pageIdx = 0; pageIdx < pageNames.length; pageIdx++) {
                if (pageIdx == 0)
                    ScanDocument.createDocument(activity, pageNames[pageIdx], true, filter, pageTemplate);
                else
                    ScanDocument.getInstance().addPageFromFile(activity, pageNames[pageIdx], true);
            }

            stackName.delete();

            Intent intent = new Intent(activity, PagesListActivity.class);
            intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);

            return true;
        }

        // Batch mode: keep the last shot pending, or finish the batch when the camera was cancelled
        if (batchMode) {
            // The system camera returned OK: the photo is not filed here but marked pending for
            // processPendingShot, which files it and relaunches the camera. pendingName keeps the
            // filter argument.
            if (systemCamera && resultCode == Activity.RESULT_OK) {
                resultPending = true;
                pendingName = filter;
            }
            else if(systemCamera && resultCode != Activity.RESULT_OK) {
                if (ScanDocument.getInstance().getPageCount() > 0 && shotCount > 0) {
                    // done batch
                    Intent intent = new Intent(activity, PagesListActivity.class);
                    // In batch spy mode the dontAskProcessExtra flag is left off the intent.
                    if (!SettingsPrefs.isBatchSpyMode(activity))
                        intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
            else {
                // In-app cameras: the page list opens when the document has pages and
                // BatchController reports items; the result code is not consulted here.
                if(ScanDocument.getInstance().getPageCount() > 0 && BatchController.getCount() > 0) {
                    // done batch
                    Intent intent = new Intent(activity, PagesListActivity.class);
                    if (!SettingsPrefs.isBatchSpyMode(activity))
                        intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }

            // Batch mode always reports the result as handled, whether or not a page list was
            // opened.
            return true;
        }

        // Single shot: the image is expected at the shared "shot" path. If the file is absent,
        // lastError becomes ERROR_FILE; otherwise action decides whether the image starts a
        // document, is appended, or replaces a page.
        String fullname = AppUtils.getJpgPath(activity, "shot");
        File fnamef = new File(fullname);
        if (!fnamef.exists()) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
        }
        else {
            switch (action) {
                case NEW_DOC: // create document
                    ScanDocument.createDocument(activity, fullname, true, filter, pageTemplate);
                    break;
                case NEW_PAGE: // add page
                    ScanDocument.getInstance().addPageFromFile(activity, fullname, true);
                    break;
                case REPLACE_PAGE: // replace
                    ScanDocument.getInstance().replaceOrAddPage(activity, fullname, true);
                    break;
            }
        }

        // Called on both paths, after either the ERROR_FILE assignment or the document call.
        AppEnvironment.showError(activity);
        return true;
    }

    /**
     * Accepts only request code 13119; other codes return false. The resultCode is not checked:
     * the pages come from the ML Kit scanning result in the intent, and each image URI's path is
     * used as a local file path.
     */
    static boolean handleScannerResult(final Activity activity, int requestCode, int resultCode, Intent data, ScanAction action, String filter, PageTemplate pageTemplate) {
        resultPending = false;

        Log.d("MDScan","CameraUtils:processResult: enter");
        if (requestCode != 13119)
            return false;

        GmsDocumentScanningResult gmsresult = GmsDocumentScanningResult.fromActivityResultIntent(data);
        // An empty page list changes nothing but still returns true.
        if(!gmsresult.getPages().isEmpty()) {
            // Batch: each existing page image is filed in order. The first one that exists creates
            // the document and the rest are appended. `added` counts only filed pages, so a
            // skipped missing file does not shift page indices.
            if (batchMode) {
                int pcount = gmsresult.getPages().size();
                int added = 0;

                for(int i = 0; i < pcount; i++) {
                    String fullname = gmsresult.getPages().get(i).getImageUri().getPath();
                    File fnamef = new File(fullname);

                    if (!fnamef.exists() || !fnamef.exists())
                        continue;

                    if (added == 0)
                        ScanDocument.createDocument(activity, fullname, true, filter, pageTemplate);
                    else
                        ScanDocument.getInstance().addPageFromFile(activity, fullname, true);
                    // In scanner mode 3 with a positive batch preset, the page just filed gets the
                    // preset as its target size and its info is saved. For example, preset 2 on
                    // the third filed page calls getPageClamped(2).setTargetSize(2, 0).
                    if(SettingsPrefs.getGoogleScannerMode(activity) == 3 && SettingsPrefs.getBatchPreset(activity) > 0) {
                        Page page = ScanDocument.getInstance().getPageClamped(added);
                        page.setTargetSize(SettingsPrefs.getBatchPreset(activity), 0);
                        page.saveInfo();
                    }
                    added++;
                }

                // The host is told the import has started before the page list is opened.
                if (activity instanceof ImagePickerUtils.ImportCallback)
                    ((ImagePickerUtils.ImportCallback) activity).onImportStarted();

                // The page list opens when ScanDocument holds any page, cleared to top, with the
                // same spy-mode rule as the camera batch.
                if (ScanDocument.getInstance().getPageCount() > 0) {
                    Intent intent = new Intent(activity, PagesListActivity.class);
                    if (!SettingsPrefs.isBatchSpyMode(activity))
                        intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            } else {
                // Non-batch: only the first scanned page is used, and a missing file returns true
                // with nothing changed.
                String fullname = gmsresult.getPages().get(0).getImageUri().getPath();
                File fnamef = new File(fullname);

                if (!fnamef.exists())
                    return true;

                switch (action) {
                    case NEW_DOC: // create document
                        ScanDocument.createDocument(activity, fullname, true, filter, pageTemplate);
                        break;
                    case NEW_PAGE: // add page
                        ScanDocument.getInstance().addPageFromFile(activity, fullname, true);
                        break;
                    case REPLACE_PAGE: // replace
                        ScanDocument.getInstance().replaceOrAddPage(activity, fullname, true);
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Set only by handleCameraResult for an OK system-camera batch shot and consumed once by
     * processPendingShot; both result handlers clear it on entry.
     */
    static private boolean resultPending = false;
    /**
     * Filter argument that came with the pending shot.
     */
    static private String pendingName;

    /**
     * Does nothing unless handleCameraResult left a shot pending. Otherwise it files the "shot"
     * image into BatchController, clears the path, and relaunches the system camera after a delay.
     */
    static public void processPendingShot(final Activity activity) {
        if(!resultPending) {
            return;
        }

        // Cleared before any work, so a second call cannot file the same shot twice.
        resultPending = false;

        String fullname = AppUtils.getJpgPath(activity, "shot");
        File fnamef = new File(fullname);

        if ( fnamef.exists()) {
            BatchController.addBatchItem(activity, fullname);
            // handleCameraResult needs this count above zero to open the page list when the batch
            // is cancelled.
            shotCount++;
        }

        // The shot path is cleared so the next capture starts with no file there, and the
        // existence check above only ever sees a new photo.
        fnamef.delete();

        // Relaunch the system camera for the next shot after a short delay
        final File fname = fnamef;
        // The URI for the same path is built now and reused by the delayed relaunch.
        final Uri fileUri = AppUtils.getFileUri(activity, fname);

        // The no-argument Handler binds to the calling thread's Looper, so that thread must have
        // one, and handleMessage runs there instead of on the sleeping worker thread. The relaunch
        // repeats buildCameraIntent's grants but adds no MDSCAN extra, and it leaves batchMode and
        // shotCount as they are.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;

                    activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Uses the same request code, so the next photo returns to handleCameraResult, and
                // while batchMode stays set the cycle repeats until the user cancels the camera.
                AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestCodeL);
            }
        };

        // The 2000 ms wait runs on a worker thread so the caller is not blocked. An interrupt only
        // cuts the wait short; the relaunch message is still sent.
        Thread thr = new Thread() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        };

        thr.start();
    }
}
