/*
 * When two list items are swapped, moves the adapter entry, selects its new row and saves the new
 * sort order.
 */
package com.zenvetec.mdscanlite;

class ProjectsSelectListener implements OnSelectionChangedListener {
    final Projects projects;

    ProjectsSelectListener(Projects p) {
        projects = p;
    }

    @Override
    public void onItemSwapped(int from, int to) {
        projects.adapter.moveItem(from, to);
        projects.listView.setSelection(to);
        projects.saveSortOrder();
    }
}
