/*
 * Base fragment that starts either a plain activity or the ML Kit document scanner, and routes
 * every result to the subclass's handleResult together with a request code. Both launchers are
 * registered in the constructor and share one pendingRequestCode field. That field is set just
 * before each launch and saved in the instance state, so it survives the fragment being recreated
 * while the other screen is open. startScan asks ML Kit for a scan IntentSender asynchronously and
 * hands it to the IntentSender launcher. The menu helpers pass menu building and refreshing to the
 * hosting FragmentActivityMDScan.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

public abstract class DocumentScanFragment extends Fragment implements MenuCallbacks {
    /**
     * Request code of the launch in flight. Only one is tracked, so a second launch before the
     * first returns overwrites it.
     */
    private int pendingRequestCode = 0;

    public ActivityResultLauncher intentSenderLauncher;
    private ActivityResultLauncher activityLauncher = null;
    Menu optionsMenu = null;

    public abstract void handleResult(Fragment fragment, int requestCode, int resultCode, Intent data);

    /**
     * AndroidX requires registerForActivityResult to be called before the fragment is created,
     * which is why this runs from the constructor.
     */
    void registerActivityLauncher(Fragment fragment) {
        activityLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The result carries no request code of its own, so the one stored at
                        // launch time is passed on.
                        handleResult(fragment, pendingRequestCode, result.getResultCode(), result.getData());
                    }
                });
    }

    void registerIntentSenderLauncher(Fragment fragment) {
        intentSenderLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleResult(fragment, pendingRequestCode, result.getResultCode(), result.getData());
                    }
                });
    }

    public DocumentScanFragment() {
        registerActivityLauncher(this);
        registerIntentSenderLauncher(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the code saved by onSaveInstanceState under the "requestCode" key, with 0 when
        // the key is absent.
        if (savedInstanceState != null)
            pendingRequestCode = savedInstanceState.getInt("requestCode", 0);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestCode", pendingRequestCode);
    }

    private void launchIntentSender(IntentSender intentSender) {
        intentSenderLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
    }


    private void onScanError(Exception e) {
        Toast.makeText (getContext(), "Camera error!", Toast.LENGTH_LONG).show();
    }

    void startScan(boolean multipage) {
        final DocumentScanFragment fragment = this;
        // Asks for JPEG pages only; the scanner mode comes from settings.
        GmsDocumentScannerOptions.Builder options = new GmsDocumentScannerOptions.Builder().setResultFormats(
                        GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                        .setScannerMode(SettingsPrefs.getGoogleScannerMode(getContext()));
        // A single-page scan caps the scanner at one page; multipage leaves the limit unset.
        if (!multipage)
            options.setPageLimit(1);
        // Set before the scanner starts, so the IntentSender callback reports this fixed code to
        // handleResult.
        pendingRequestCode = 13119;
        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options.build());
        // On success the IntentSender goes to the launcher. On failure the user only sees a toast,
        // and pendingRequestCode stays set.
        scanner
                .getStartScanIntent(getActivity())
                .addOnSuccessListener(fragment::launchIntentSender)
                .addOnFailureListener(e -> onScanError(e));
    }

    void launchIntent(Intent intent, int requestCode) {
        pendingRequestCode = requestCode;
        activityLauncher.launch(intent);
    }

    protected void populateMenu(Menu menu, MenuInflater inflater) {
        // When the host is not a FragmentActivityMDScan this does nothing and leaves optionsMenu
        // unchanged.
        if (!(getActivity() instanceof FragmentActivityMDScan))
            return;
        ((FragmentActivityMDScan)getActivity()).onMenuInflate(this, menu, inflater);
        optionsMenu = menu;
    }

    protected void notifyScanFinished() {
        // getActivity returns null once the fragment is detached, and in that case the refresh is
        // skipped.
        FragmentActivityMDScan mainActivity = ((FragmentActivityMDScan)getActivity());
        if (mainActivity!=null)
            mainActivity.refreshMenus();
    }

}
