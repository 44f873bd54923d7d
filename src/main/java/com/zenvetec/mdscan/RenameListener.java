/*
 * Handles the positive button of the save-as dialog by starting a RenameTask, passing itself so
 * the task can read the typed name, the new document and the fragment.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameListener implements DialogInterface.OnClickListener {
  final PagesListFragment fragment;
  final EditText text;
  final ScanDocument document;

  RenameListener(PagesListFragment f, EditText t, ScanDocument d) {
    fragment = f;
    text = t;
    document = d;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
    new RenameTask(this, fragment.getActivity());
  }

} // RenameListener
