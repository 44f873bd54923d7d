/*
 * Confirm handler for a rename dialog: sets the typed text as the project title, which saves the
 * file, then refreshes the list. Any failure is logged and shown in a toast.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

class ProjectRenameListener implements DialogInterface.OnClickListener {
    final Projects owner;
    private final EditText nameInput;
    private final ProjectFile project;

    ProjectRenameListener(Projects p, EditText pt, ProjectFile projectFile) {
        owner = p;
        nameInput = pt;
        project = projectFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            String new_title = nameInput.getText().toString();
            project.setTitle(new_title);
            // The first visible row is captured before the refresh and restored after it, so the
            // list keeps its scroll position.
            int visiblePosition = owner.listView.getFirstVisiblePosition();
            owner.adapter.notifyDataSetChanged();
            owner.listView.setSelectionFromTop(visiblePosition, 0);
        } catch (Exception ee) {
            Log.e("ProjectRenameListener", "Could not rename project", ee);
            Toast.makeText(nameInput.getContext(), "Could not rename project", Toast.LENGTH_LONG).show();
        }
    }
}
