/*
 * Dialog button handler with an empty click body, so pressing this button runs no code of its own.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class ProjectsCancelClickListener implements DialogInterface.OnClickListener {
    final Projects projects;

    ProjectsCancelClickListener(Projects p) {
        projects = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
