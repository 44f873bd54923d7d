/*
 * Base list fragment that starts other activities or the ML Kit document scanner and hands every
 * result to the subclass's onScanResult. The constructor registers both result launchers. They
 * share one requestCode field, which each launch sets first and each callback reports back. The
 * field is saved in the instance state, so it survives recreation. Menu helpers pass inflation and
 * refresh to a FragmentActivityMDScan host.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

public abstract class ScannerFragment extends ListFragment implements MenuCallbacks
{
    Menu optionsMenu = null;
    public ActivityResultLauncher scanLauncher;
    private ActivityResultLauncher activityLauncher = null;
    /**
     * Holds the code of the latest launch; whichever launcher returns, its result is reported with
     * the code stored last.
     */
    private int requestCode = 0;

    public ScannerFragment()
    {
        // AndroidX requires result launchers to be registered before the fragment is created,
        // which the constructor guarantees.
        registerActivityLauncher(this);
        registerIntentSenderLauncher(this);

    }
    /**
     * Launches the IntentSender of the document scanner.
     */
    private void launchIntentSender(IntentSender intentSender) {
        scanLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
    }

    private void showCameraError(Exception e)
    {
        Toast.makeText(getContext(), "Camera error!", Toast.LENGTH_LONG).show();
    }

    abstract public void onScanResult(Fragment fragment, int requestCode, int resultCode, Intent data);

    void registerActivityLauncher(Fragment fragment)
    {
        activityLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
        {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                // fragment is the one passed in at registration, which the constructor makes this
                // fragment.
                ScannerFragment.this.onScanResult(fragment, requestCode, result.getResultCode(), result.getData());
            }
        });
    }

    void registerIntentSenderLauncher(Fragment fragment)
    {
        scanLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>()
        {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                ScannerFragment.this.onScanResult(fragment, requestCode, result.getResultCode(), result.getData());
            }
        });
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the code so a result arriving after recreation is still reported under the
            // request that started it.
            requestCode = savedInstanceState.getInt("requestCode", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestCode", requestCode);
    }

    void startDocumentScan(boolean pickPhoto)
    {
        // The scanner mode follows the user's setting read from SettingsPrefs.
        GmsDocumentScannerOptions.Builder scannerBuilder =
                new GmsDocumentScannerOptions.Builder()
                            .setResultFormats(101)
                        .setScannerMode(SettingsPrefs.getGoogleScannerMode(getContext()));

        if (!pickPhoto)
        {
            // When pickPhoto is false the scan is limited to one page; otherwise the scanner's own
            // page limit applies.
            scannerBuilder.setPageLimit(1);
        }

        // Set before the asynchronous intent request, so the scan result comes back tagged 13119.
        requestCode = 13119;

        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(scannerBuilder.build());
        // Getting the scan intent is asynchronous: on success it is launched through scanLauncher,
        // and on failure a toast is shown.
        scanner.getStartScanIntent(getActivity())
                .addOnSuccessListener(
                        intentSender -> launchIntentSender(intentSender))
                .addOnFailureListener(
                        e -> showCameraError(e));
    }

    void launchWithRequest(Intent intent, int requestCode)
    {
        // Stored before launching so the shared callback reports this code with the result.
        this.requestCode = requestCode;
        activityLauncher.launch(intent);
    }

    protected void addMenuItems(Menu menu, MenuInflater inflater)
    {
        // For any other host, no items are added and optionsMenu stays as it was.
        if (!(getActivity() instanceof FragmentActivityMDScan))
            return;
        ((FragmentActivityMDScan) getActivity()).onMenuInflate(this, menu, inflater);
        optionsMenu = menu;
    }

    /**
     * Casts without a type check, so it expects a FragmentActivityMDScan host, unlike
     * addMenuItems.
     */
    protected void notifyActivityUpdate()
    {
        ((FragmentActivityMDScan) getActivity()).refreshMenus();
    }

}
