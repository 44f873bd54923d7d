/*
 * Removes the adapter item at the reported position when the list signals a removal.
 */
package com.zenvetec.mdscanlite;

class ProjectsItemClickListener implements OnItemClickListener {
    final Projects owner;

    ProjectsItemClickListener(Projects p) {
        owner = p;
    }

    @Override
    public void onItemRemoved(int i) {
        owner.adapter.removeItem(owner.adapter.getItem(i));
    }
}
