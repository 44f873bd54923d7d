/*
 * Confirm handler that deletes each project whose shared selection flag is set, along with its
 * page files, then reloads the list and restores the scroll position.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class ProjectsDeleteClickListener implements DialogInterface.OnClickListener {
    final Projects owner;

    ProjectsDeleteClickListener(Projects p) {
        owner = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        // delete selected scans
        int size = Projects.selectedFlags.size();
        // selectedFlags and projectPaths are parallel lists read by the same index; the reload
        // comes after all deletions.
        for (int i = 0; i < size; i++) {
            if (!Projects.selectedFlags.get(i)) continue;
            ProjectFile.deleteProject(Projects.projectPaths.get(i));
        }

        int visiblePosition = owner.listView.getFirstVisiblePosition();

        owner.reloadProjects();
        owner.adapter.notifyDataSetChanged();
        owner.listView.setSelectionFromTop(visiblePosition, 0);
    }
}
