/*
 * Click handler for the folder list in moveAllToFolder: passes the tapped row to a new
 * MoveAllTask, which uses currentIndex to map it back to the full folder list.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;

class MoveAllClickListener implements DialogInterface.OnClickListener {

    final int currentIndex;
    final DocsListFragment owner;

    MoveAllClickListener(DocsListFragment owner, int currentIndex){
        this.owner = owner;
        this.currentIndex = currentIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new MoveAllTask(this, owner.getActivity(), which);
    }
}
