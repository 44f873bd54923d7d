/*
 * Moves every selected document of the fragment's folder to the folder picked in moveAllToFolder,
 * then switches the fragment to that folder. runInBackground maps the tapped row to a full-list
 * index, looks up the folder name and moves the documents. onFinished then selects the folder in a
 * FoldersActivity host, rebuilds the adapter on the new folderId, leaves edit mode and sets the
 * activity title. Any exception is stored and shown as a toast, followed only by a list refresh.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

class MoveAllTask extends BackgroundTask2 {

    final MoveAllClickListener listener;
    final int selectedIndex;
    int newIndex;
    String folderName;
    private Exception error;

    MoveAllTask(MoveAllClickListener listener, Activity activity, int selectedIndex){
        super(activity);
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onFinished(){
        if (error != null) {
            Toast.makeText(listener.owner.getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            listener.owner.adapter.refresh();
            return;
        }
        DocsListFragment docsListFragment = listener.owner;

        if (docsListFragment.attachedToFolders){
            FoldersActivity ac = (FoldersActivity) docsListFragment.getActivity();
            ac.selectFolderAt(newIndex + 1);
        }

        docsListFragment.folderId = folderName;

        docsListFragment.adapter = new DocumentAdapter(docsListFragment.getActivity(), docsListFragment.folderId);
        docsListFragment.setListAdapter(docsListFragment.adapter);

        docsListFragment.editMode = false;
        docsListFragment.refreshList();
        docsListFragment.updateActionBar();
        docsListFragment.hideTags();
        docsListFragment.adapter.clearSelection();

        docsListFragment.refreshFoldersActivity();

        // folderName is reused here for the display title, replacing the folder name set in
        // runInBackground.
        if ((docsListFragment.folderId == null) || (docsListFragment.folderId.length() == 0))
            folderName = docsListFragment.getActivity().getString(R.string.all);
        else
            folderName = FolderUtils.getFolderTitle(docsListFragment.getActivity(), docsListFragment.folderId);
        docsListFragment.getActivity().setTitle(folderName);
    }

    @Override
    public void runInBackground() {
        try {
            newIndex = selectedIndex;
            // Reverses the removal of the current folder from the dialog: tapped rows at or after
            // it move up by one. Example: with currentIndex 1, tapped 1 becomes 2 and tapped 0
            // stays 0.
            if ((listener.currentIndex != -1) && (selectedIndex >= listener.currentIndex))
                newIndex += 1;
            folderName = FolderUtils.getFolderName(listener.owner.getActivity(), newIndex);
                ScanDocument.moveDocuments(listener.owner.getActivity(), listener.owner.folderId, listener.owner.adapter.getSelectedNames(), folderName, true);
        } catch (Exception e){
            error = e;
        }
    }
}
