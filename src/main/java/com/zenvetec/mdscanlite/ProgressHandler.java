/*
 * Turns PageSaveThread's message codes into dialog updates and SaveCallback calls on the handler's
 * thread; it reads and clears the ExportTask's dialog field.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
    final ExportTask controller;
    private final Activity activity;
    private final SaveCallback callback;

    ProgressHandler(ExportTask controller, Activity activity, SaveCallback callback) {
        super();
        this.controller = controller;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: // tick
                // A dialog that was never shown, or has been dismissed, is rebuilt on the next
                // tick.
                if (controller.progressDialog == null || controller.progressDialog.isShowing() == false)
                    controller.showProgress(activity);
                // Single-page runs use a spinner, so no progress value is set.
                if (controller.progressDialog != null && controller.total > 1) {
                    controller.progressDialog.setProgress(controller.done);
                }
                break;
            case 1:
                // Dismiss failures are ignored because the dialog's window may already be gone.
                if (controller.progressDialog != null) {
                    try {
                        controller.progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
                controller.progressDialog = null;
                if (callback != null)
                    callback.onSuccess();
                break;
            case 2:
                // The user's cancel has already closed the dialog, so it is only forgotten here;
                // code 1 follows and also calls onSuccess.
                controller.progressDialog = null;
                if (callback != null)
                    callback.onCancelled();
                break;
            default:
                break;
        }
    }
}
