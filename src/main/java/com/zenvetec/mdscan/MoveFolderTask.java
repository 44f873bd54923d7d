package com.zenvetec.mdscan;

import android.app.Activity;

import com.zenvetec.mdscanlite.R;

/**
 * Moves one document to the chosen folder, then switches the fragment to show that folder.
 */
class MoveFolderTask extends AsyncBase {

    final MoveFolderClickListener listener;
    final int selectedIndex;
    int newIndex;
    String folderName;

    MoveFolderTask(MoveFolderClickListener listener, Activity activity, int selectedIndex){
        super(activity);
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onFinished() {

        DocsListFragment docsListFragment = listener.owner;

        if (docsListFragment.attachedToFolders){
            FoldersActivity ac = (FoldersActivity) docsListFragment.getActivity();
            // Passes newIndex plus one: folder index 2 selects position 3.
            ac.selectFolderAt(newIndex + 1);
        }

        // folderName still holds the folder id here. It is copied before being overwritten with
        // the display title below.
        docsListFragment.folderId = folderName;

        docsListFragment.adapter = new DocumentAdapter(docsListFragment.getActivity(), docsListFragment.folderId);
        docsListFragment.setListAdapter(docsListFragment.adapter);

        docsListFragment.editMode = false;
        docsListFragment.refreshList();
        docsListFragment.updateActionBar();
        docsListFragment.hideTags();
        docsListFragment.adapter.clearSelection();

        docsListFragment.refreshFoldersActivity();

        if ((docsListFragment.folderId == null) || (docsListFragment.folderId.length() == 0))
            folderName = docsListFragment.getActivity().getString(R.string.all);
        else
            folderName = FolderUtils.getFolderTitle(docsListFragment.getActivity(), docsListFragment.folderId);
        docsListFragment.getActivity().setTitle(folderName);

    }

    @Override
    public void runInBackground() {

         try {
             // which indexes the dialog list, from which currentIndex was removed. With folders A,
             // B, C, D and current folder B, choosing C gives which 1, shifted to 2.
             newIndex = selectedIndex;
             if ((listener.currentIndex != -1) && (selectedIndex >= listener.currentIndex))
                 newIndex += 1;
             folderName = FolderUtils.getFolderName(listener.owner.getActivity(), newIndex);
             ScanDocument.moveDocument(listener.owner.getActivity(), listener.owner.folderId, listener.docName, folderName, true);
         }catch (Exception e){
         }
    }
}
