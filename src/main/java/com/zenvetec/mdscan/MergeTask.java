package com.zenvetec.mdscan;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Merges the selected documents into the listener's target in the background, then refreshes the
 * list.
 */
class MergeTask extends BackgroundTask2 {

    final MergeClickListener listener;

    private volatile Exception error;

    MergeTask(MergeClickListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public void onFinished(){
        if (error != null)
            Toast.makeText(listener.owner.getActivity(), error.toString(), Toast.LENGTH_LONG).show();
        listener.owner.adapter.refresh();

        listener.owner.refreshFoldersActivity();
    }

    @Override
    public void runInBackground(){
        // Sources are deleted only after every merge and the save return normally. Any exception
        // skips the remaining steps and is reported when the task finishes.
        try {
            ArrayList<String> docPaths = listener.owner.adapter.getSelectedNames();
            int count = docPaths.size();
            for (int docNum = 0; docNum < count; docNum++)
                listener.target.mergeDocument(listener.owner.getActivity(), listener.owner.folderId, docPaths.get(docNum), false);

            // rename target and save it
            listener.target.setTitle(listener.owner.getActivity(), listener.nameField.getText().toString());
            listener.target.saveDocument();
            // delete source
            ScanDocument.deleteDocuments(listener.owner.getActivity(), listener.owner.folderId, listener.owner.adapter.getSelectedNames());
        } catch (Exception e){
            error = e;
        }
    }
}
