/*
 * Dialog click handler that passes the project path at its stored position to
 * ProjectFile.deleteProject, then reloads the Projects list, refreshes its adapter and scrolls
 * back to the first visible row recorded before the reload.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class DeleteProjectListener implements DialogInterface.OnClickListener {
    private final int position;
    final Projects projects;

    DeleteProjectListener(Projects projects, int position) {
        this.projects = projects;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        ProjectFile.deleteProject(Projects.projectPaths.get(this.position));

        int offset = projects.listView.getFirstVisiblePosition();
        projects.reloadProjects();
        projects.adapter.notifyDataSetChanged();
        projects.listView.setSelectionFromTop(offset, 0);
    }
}
