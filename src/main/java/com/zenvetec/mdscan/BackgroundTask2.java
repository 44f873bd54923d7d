package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

/**
 * The work starts once the object is constructed (its start is posted, so a subclass's fields are
 * set first). It must be built on a thread with a Looper, because the handler posts back to that
 * thread.
 */
public abstract class BackgroundTask2 {
    public BackgroundTask2(final Activity context) {

        final ProgressDialog dialog = ProgressDialog.show(context, "",
                context.getString(R.string.processing), true);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {

                }
                if (msg.what != 0) {
                    Toast.makeText(context, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
                    return;
                }
                onFinished();
            }
        };

        final Thread t = new Thread() {
            public void run() {
                // Only Exception is caught. An Error skips the message, so neither the dismiss nor
                // onFinished happens.
                try {
                    runInBackground();
                } catch (Exception e) {
                    CharSequence text = e.getLocalizedMessage();
                    handler.obtainMessage(1, text != null ? text : e.toString()).sendToTarget();
                    return;
                }
                handler.sendEmptyMessage(0);
            }
        };

        handler.post(t::start);
    }

    public abstract void runInBackground();
    public abstract void onFinished();
}
