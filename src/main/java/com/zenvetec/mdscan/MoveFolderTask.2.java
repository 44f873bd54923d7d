package com.zenvetec.mdscan;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import s6.b_2;

/**
 * Moves the selected document into the chosen folder, then updates the target and source folder
 * rows in the tree.
 */
class MoveFolderTask  extends AsyncBase {
    String folderName;
    final FolderPickListener listener;
    final int  targetIndex;
    int position;

    MoveFolderTask(FolderPickListener listener, Activity activity, int target) {
        super(activity);

        this.listener = listener;
        this.targetIndex = target;
    }

    @Override
    public void  onFinished() {
        FoldersFragment2 fragment = listener.fragment;
        if (fragment.twoPane) {
            ((FoldersActivity)  fragment.getActivity()).selectFolderItem(position + 1);
        }

        // remove from the Folder Tree
        fragment.treeView.o(fragment.selectedNode);

        // Recomputed from the adjusted position set in runInBackground.
        folderName = TagsAndFolders.getFolderName(fragment.getActivity(), position);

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
            // The target folder's scan nodes are rebuilt from the folder's current contents, so
            // the moved scan appears and the count is correct.
            targetFolderNode.c();
            fragment.addScanNodes(targetFolderNode, folderName);
            fragment.refreshFolderLabel(targetFolderNode);
        }

        // refresh source folder
        b_2 parent = fragment.selectedNode.k();
        if (parent != null) {
            fragment.refreshFolderLabel(parent);
        }
    }

    @Override
    public void runInBackground() {
        try {
            position = targetIndex;
            // Maps the dialog index back to the full list. With folders A, B, C, D and B excluded
            // (index 1), picking 1 (C) gives 2, which is C again. Indices below 1 stay unchanged.
            if (listener.excludeIndex != -1) {
                if (position >= listener.excludeIndex) {
                    position++;
                }
            }

            folderName = TagsAndFolders.getFolderName(listener.fragment.getActivity(), position);
            ArrayList<String> uuids = new ArrayList<String>();
            // Exactly one document is moved: the selected one.
            uuids.add(listener.fragment.selectedFolder.d);

            Document.moveDocuments(listener.fragment.getActivity(), listener.fragment.selectedFolder.c,  uuids, folderName, true);
        } catch (Exception e) {
        }
    }
}
