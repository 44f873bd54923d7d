/*
 * Runs the save-as step in the background: it titles the new document from the dialog text, adds
 * each page selected in the fragment's adapter, and makes that document current; onFinished then
 * shows any caught exception as a toast or reloads the fragment's list.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.widget.Toast;

class RenameTask extends BackgroundTask2 {
  final RenameListener listener;
  /**
   * Written on the background thread and read in onFinished; volatile makes the write visible to
   * that other thread.
   */
  private volatile Exception error;

  RenameTask(RenameListener l, Activity a) {
    super(a);
    listener=l;
  }

  @Override
  public void onFinished() {
    if (error != null) {
      Toast.makeText(listener.fragment.getActivity(), error.toString(), Toast.LENGTH_LONG).show();
      return;
    }
    // reload
    listener.fragment.reloadPages();
  }

  @Override
  public void runInBackground() {
    try {
      String value = listener.text.getText().toString();
      listener.document.setTitle(listener.fragment.getActivity(), value);
      int n2 = listener.fragment.pagesAdapter.getSelectedFlags().size();
      for (int i = 0; i < n2; ++i) {
        if (listener.fragment.pagesAdapter.getSelectedFlags().get(i)) {
          listener.document.addPage(ScanDocument.getInstance().getPageClamped(i));
        }
      }
      ScanDocument.setInstance(listener.document);
    } catch (Exception E) {
      error = E;
    }
  }

}
