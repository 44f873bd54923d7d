/*
 * Click handler for moveDocToFolderDialog's folder list: passes the single document's name, the
 * removed current-folder index and the tapped row to a new MoveFolderTask.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;

class MoveFolderClickListener implements DialogInterface.OnClickListener {

    final String docName;
    final DocsListFragment owner;
    final int currentIndex;

    MoveFolderClickListener(DocsListFragment owner, int currentIndex, String docName){
        this.owner = owner;
        this.currentIndex = currentIndex;
        this.docName = docName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new MoveFolderTask(this, owner.getActivity(), which);
    }

}
