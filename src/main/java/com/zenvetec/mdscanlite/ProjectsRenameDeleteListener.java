/*
 * Confirm handler for merging: appends the pages of every selected project to the target project,
 * saves it under the typed title, then deletes the merged project files and refreshes the list. On
 * failure it shows a toast and still tries a reload, ignoring a second failure.
 */
package com.zenvetec.mdscanlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

class ProjectsRenameDeleteListener implements DialogInterface.OnClickListener {
    final Projects owner;
    private final EditText nameInput;
    private final ProjectFile project;

    ProjectsRenameDeleteListener(Projects p, EditText pt, ProjectFile projectFile) {
        owner = p;
        nameInput = pt;
        project = projectFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            String new_title = nameInput.getText().toString();
            int n = Projects.selectedFlags.size();
            // Goes from the last selected entry back, so pages of later-listed projects are
            // appended first.
            for (int i = n - 1; i >= 0; i--) {
                if (!Projects.selectedFlags.get(i)) continue;
                project.mergeFrom(Projects.projectPaths.get(i));
            }
            project.setTitle(new_title);
            // Merging and saving have to finish first, since merging reads these files. Only the project files get
            // deleted here, because the merged project still uses their page files.
            for (int i = 0; i < n; i++) {
                if (!Projects.selectedFlags.get(i)) continue;
                File f = new File(Projects.projectPaths.get(i));
                f.delete();
            }
            owner.reloadProjects();
            owner.adapter.notifyDataSetChanged();
        } catch (Exception ee) {
            // The toast needs a Context, which is only available when the interface is an actual
            // Dialog.
            if (dialog instanceof Dialog) {
                Toast.makeText(((Dialog) dialog).getContext(), "Could not merge the projects", Toast.LENGTH_LONG).show();
            }
            try {
                owner.reloadProjects();
                owner.adapter.notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        }
    }
}
