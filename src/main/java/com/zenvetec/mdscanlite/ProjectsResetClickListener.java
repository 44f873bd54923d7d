/*
 * On confirm, clears the project's page marks, saves so the cleared marks persist, then opens the
 * pages screen.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class ProjectsResetClickListener implements DialogInterface.OnClickListener {
    final Projects owner;
    private final ProjectFile project;

    ProjectsResetClickListener(Projects p, ProjectFile projectFile) {
        owner = p;
        project = projectFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        project.clearMarks();
        project.save();
        Pages.startPages(owner);
    }
}
