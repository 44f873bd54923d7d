/*
 * Deferred action that asks the projects screen to confirm deleting the scan at the captured
 * position.
 */
package com.zenvetec.mdscanlite;

class ProjectsPositionRunnable implements Runnable {
    final Projects owner;
    private final int position;

    ProjectsPositionRunnable(Projects p, int h) {
        owner = p;
        position = h;
    }

    @Override
    public void run() {
        owner.confirmDeleteScan(position);
    }
}
