/*
 * Dialog button handler whose click body is empty; choosing it runs no code of its own.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class ProjectsCloseClickListener implements DialogInterface.OnClickListener {
    final Projects owner;

    ProjectsCloseClickListener(Projects p) {
        owner = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

    }
}
