/*
 * OK handler of the merge dialog built in DocsListFragment.mergeDocs: it holds the fragment, the
 * prepared target document and the name field, sets backAsUp on the host activity, and starts a
 * MergeTask that reads all three.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;
import android.widget.EditText;

class MergeClickListener implements DialogInterface.OnClickListener {

    final DocsListFragment owner;
    final ScanDocument target;
    final EditText nameField;

    MergeClickListener(DocsListFragment owner, ScanDocument target, EditText nameField){
        this.owner = owner;
        this.target = target;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // asynchronous operation
        FragmentActivityMDScan mainActivity = (FragmentActivityMDScan) owner.getActivity();
        mainActivity.backAsUp = true;

        new MergeTask(this, owner.getActivity());
    }
}
