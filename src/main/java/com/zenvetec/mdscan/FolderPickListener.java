/*
 * Click listener for the move-folder picker: each tap creates a MoveFolderTask with this listener,
 * the fragment's activity and the tapped position.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;

class FolderPickListener  implements DialogInterface.OnClickListener {
    final FoldersFragment2 fragment;
    final int excludeIndex;

    FolderPickListener(FoldersFragment2 fragment, int excludeIndex) {
        this.fragment = fragment;
        this.excludeIndex = excludeIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        MoveFolderTask folderTask = new MoveFolderTask(this, fragment.getActivity(), position);
    }

}
