/*
 * Starts a PageSaveThread over the given pages from the constructor and shares its counters with
 * that thread and with ProgressHandler. The thread advances done, and the handler reads total and
 * done to build and update the dialog. The dialog's cancel sets cancelled, which the thread checks
 * between pages. The handler reports the end of the run to the SaveCallback.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Coordinates async page saving (perspective correction + filters + JPEG encoding).
 * Manages a progress dialog and delegates to PageSaver for each page.
 */
public class ExportTask implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    ProgressDialog progressDialog;
    int total;
    int done;
    boolean cancelled;
    boolean dismissed;

    public ExportTask(Activity activity, ArrayList<ScanPage> pages, boolean doPerspective, int filterId, SaveCallback callback) {
        // With no pages nothing starts: no thread, no dialog and no callback.
        if (pages.size() == 0)
            return;

        total = pages.size();
        done = 0;
        cancelled = false;

        // The handler is built before the thread starts so every message has a receiver; the
        // no-argument Handler binds to the looper of the thread running this constructor.
        final ProgressHandler handler = new ProgressHandler(this, activity, callback);
        PageSaveThread thread =
                new PageSaveThread(this, handler, pages, activity, doPerspective, filterId);
        thread.start();
    }

    void showProgress(Activity activity) {
        try {
            progressDialog = new ProgressDialog(activity);
            if (!progressDialog.isShowing()) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.processing));
                // Several pages get a determinate bar that the user may cancel, with a maximum of
                // total; a single page gets a spinner that cannot be cancelled.
                if (total > 1) {
                    progressDialog.setMax(total);
                    progressDialog.setProgress(done);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(this);
                } else {
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();
            }
        } catch (Exception e) {
            // If building or showing the dialog fails, the field is cleared so the next tick tries
            // again.
            progressDialog = null;
        }
    }

    /**
     * Replaces the current dialog with a new one on the given activity, carrying over done and
     * total; does nothing when no dialog exists.
     */
    void refreshProgress(Activity activity) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // The old window may already be gone.
            }
            progressDialog = null;
            showProgress(activity);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Only sets the flag; the page being saved finishes first, and the thread sends its cancel
        // message at its next check.
        cancelled = true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dismissed = true;
    }
}
