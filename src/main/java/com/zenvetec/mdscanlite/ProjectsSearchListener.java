/*
 * Stores every change to the search text in the shared query and asks the adapter, if present, to
 * redraw; returning false leaves default handling to the SearchView.
 */
package com.zenvetec.mdscanlite;

import android.widget.SearchView;

class ProjectsSearchListener implements SearchView.OnQueryTextListener {
    final Projects owner;

    ProjectsSearchListener(Projects p) {
        owner = p;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        Projects.searchQuery = text;
        if (owner.adapter != null) {
            owner.adapter.notifyDataSetChanged();
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }
}
