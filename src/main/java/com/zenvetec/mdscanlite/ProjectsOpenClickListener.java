/*
 * On confirm, stores a new ExportTask built from the paths and the project's flagged and marker
 * values in the shared pending-callback slot; it is not started here.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

import java.util.ArrayList;

class ProjectsOpenClickListener implements DialogInterface.OnClickListener {
    final Projects owner;
    private final ArrayList paths;
    private final ProjectFile project;

    ProjectsOpenClickListener(Projects p, ArrayList a, ProjectFile projectFile) {
        owner = p;
        paths = a;
        project = projectFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        Projects.pendingCallback = new ExportTask(owner, paths, project.flagged, project.marker, owner);

    }
}
