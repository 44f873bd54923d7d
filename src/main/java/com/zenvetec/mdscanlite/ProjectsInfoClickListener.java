/*
 * Dialog item handler whose click body is empty, so picking an item runs no code here.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class ProjectsInfoClickListener implements DialogInterface.OnClickListener {
    final Projects projects;

    ProjectsInfoClickListener(Projects p) {
        projects = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

    }
}
