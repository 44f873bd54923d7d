/*
 * Click handler for the batch start button. It holds the dialog's widgets, the URI list, the
 * new-document flag, the title and the import callback in package-private fields. onClick only
 * creates a BatchTask with itself as the source of all these values, and the task reads the
 * widgets and carries out the import.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * The fields are package-private so BatchTask can read them directly through its starter
 * reference.
 */
class BatchStartListener implements View.OnClickListener {

        final Activity activity;
        final Spinner presetSpinner;
        final CheckBox autocropBox;
        final Dialog dialog;
        final CheckBox sortReverseBox;
        final Spinner sortSpinner;
        /**
         * A raw list whose entries BatchTask casts to Uri; null entries are skipped there.
         */
        final ArrayList uris;
        final boolean newDoc;
        final String docTitle;
        final ImagePickerUtils.ImportCallback listener;
        final BatchDialog batchDialog;

        BatchStartListener(final BatchDialog batchDialog, final Activity activity, final CheckBox autocropBox, final Spinner presetSpinner, final Dialog dialog, CheckBox sortReverseBox, Spinner sortSpinner, ArrayList uris, final boolean newDoc, final String docTitle, final ImagePickerUtils.ImportCallback listener) {
            this.batchDialog = batchDialog;
            this.activity = activity;
            this.autocropBox = autocropBox;
            this.presetSpinner = presetSpinner;
            this.dialog = dialog;
            this.sortReverseBox = sortReverseBox;
            this.sortSpinner = sortSpinner;
            this.uris = uris;
            this.newDoc = newDoc;
            this.docTitle = docTitle;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            // The task is kept only in a local variable; everything it needs is reached through
            // this listener.
            BackgroundTask2 task = new BatchTask(this, this.activity);
        }
    }
