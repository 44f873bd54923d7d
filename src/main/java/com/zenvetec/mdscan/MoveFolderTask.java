/*
 * Two constructors set up two paths that share fields: the list path (listener set, pickListener
 * null) and the tree path (pickListener set, listener null). Each method branches on pickListener.
 * Both paths turn the tapped row into a full folder-list index by skipping an excluded position,
 * look up the folder name with FolderUtils.getFolderName and move in runInBackground, storing any
 * exception in moveError. onFinished shows moveError as a toast and stops; otherwise it updates
 * the tree through finishTree or, on the list path, rebinds DocsListFragment to the destination
 * folder in the same way MoveAllTask does.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;
import java.util.List;

import s6.b_2;

/**
 * Moves one document to the chosen folder, then switches the fragment to show that folder.
 * Made from a FolderPickListener (the folder tree), it moves the selected document into the chosen
 * folder, then updates the target and source folder rows in the tree.
 */
class MoveFolderTask extends BackgroundTask2 {

    final MoveFolderClickListener listener;
    final int selectedIndex;
    int newIndex;
    String folderName;
    final FolderPickListener pickListener;
    final int  targetIndex;
    int position;
    Exception moveError;

    MoveFolderTask(MoveFolderClickListener listener, Activity activity, int selectedIndex){
        super(activity);
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        this.pickListener = null;
        this.targetIndex = 0;
    }

    /**
     * Tree-path constructor; target is the row tapped in the folder chooser opened from the folder
     * tree.
     */
    MoveFolderTask(FolderPickListener listener, Activity activity, int target) {
        super(activity);

        this.pickListener = listener;
        this.targetIndex = target;
        this.listener = null;
        this.selectedIndex = 0;
    }

    @Override
    public void onFinished() {
        if (moveError != null) {
            // The toast's context comes from whichever path built the task.
            Toast.makeText(pickListener != null ? pickListener.fragment.getActivity() : listener.owner.getActivity(), moveError.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        if (pickListener != null) {
            finishTree();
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

        if ((docsListFragment.folderId == null) || (docsListFragment.folderId.length() == 0))
            folderName = docsListFragment.getActivity().getString(R.string.all);
        else
            folderName = FolderUtils.getFolderTitle(docsListFragment.getActivity(), docsListFragment.folderId);
        docsListFragment.getActivity().setTitle(folderName);

    }

    @Override
    public void runInBackground() {
        if (pickListener != null) {
            runTree();
            return;
        }

         try {
             newIndex = selectedIndex;
             // Same index shift as in MoveAllTask: rows at or after the removed current folder
             // move up by one.
             if ((listener.currentIndex != -1) && (selectedIndex >= listener.currentIndex))
                 newIndex += 1;
             folderName = FolderUtils.getFolderName(listener.owner.getActivity(), newIndex);
             ScanDocument.moveDocument(listener.owner.getActivity(), listener.owner.folderId, listener.docName, folderName, true);
         }catch (Exception e){
             moveError = e;
         }
    }

    private void finishTree() {
        FolderPickListener listener = pickListener;
        FoldersFragment2 fragment = listener.fragment;
        // In the two-pane layout, the activity's folder item at position + 1 is selected, using
        // the position computed in runTree.
        if (fragment.twoPane) {
            ((FoldersActivity)  fragment.getActivity()).selectFolderItem(position + 1);
        }

        // remove from the Folder Tree
        fragment.treeView.o(fragment.selectedNode);

        // The folder name is looked up again on the UI thread from the same position runTree used.
        folderName = FolderUtils.getFolderName(fragment.getActivity(), position);

        b_2 targetFolderNode = null;

        // find target folder node
        List<b_2> folderNodes = fragment.rootNode.f();
        for (b_2 fnode : folderNodes) {
            Object value = fnode.m();
            if (value instanceof r6.b_2 && ((r6.b_2) value).c.compareTo(folderName) == 0) {
                targetFolderNode = fnode;
                break;
            }
        }

        // add doc to target folder node
        if (targetFolderNode != null) {
            targetFolderNode.c();
            fragment.addScanNodes(targetFolderNode, folderName);
            fragment.refreshFolderLabel(targetFolderNode);
        }

        // refresh source folder
        b_2 parent = fragment.selectedNode.k();
        // The source label is refreshed on parent only when it is not null.
        if (parent != null) {
            fragment.refreshFolderLabel(parent);
        }
    }

    private void runTree() {
        FolderPickListener listener = pickListener;
        try {
            position = targetIndex;
            // Positions at or after excludeIndex skip past it: with excludeIndex 2, a tap on row 2
            // becomes 3 and a tap on row 1 stays 1.
            if (listener.excludeIndex != -1) {
                if (position >= listener.excludeIndex) {
                    position++;
                }
            }

            folderName = FolderUtils.getFolderName(listener.fragment.getActivity(), position);
            // A one-element list is built so that the multi-document moveDocuments call moves just
            // the selected document.
            ArrayList<String> uuids = new ArrayList<String>();
            uuids.add(listener.fragment.selectedFolder.d);

            ScanDocument.moveDocuments(listener.fragment.getActivity(), listener.fragment.selectedFolder.c,  uuids, folderName, true);
        } catch (Exception e) {
            moveError = e;
        }
    }
}
