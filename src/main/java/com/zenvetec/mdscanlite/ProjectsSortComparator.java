/*
 * Orders project paths by a saved order list, falling back to file modification time. Paths in the
 * saved list sort after those not in it, and paths outside it sort newest first.
 */
package com.zenvetec.mdscanlite;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

class ProjectsSortComparator implements Comparator {
    final Projects owner;
    private final ArrayList order;

    ProjectsSortComparator(Projects p, ArrayList o) {
        owner = p;
        order = o;
    }

    public int compareProjects(String o1, String o2) {
        int index1 = -1;
        int index2 = -1;

        if (order != null) {
            index1 = order.indexOf(o1);
            index2 = order.indexOf(o2);
        }

        if (index1 != -1 && index2 != -1) {
            // Both listed: the earlier position in the saved order sorts first, e.g. indices 2 and
            // 5 give -1.
            return index1 < index2 ? -1 : 1;
        } else if (index1 != -1 && index2 == -1) {
            return 1;
        } else if (index1 == -1 && index2 != -1) {
            return -1;
        } else {
            File file1 = new File(o1);
            File file2 = new File(o2);

            // Neither listed: the later modification time sorts first; a file that doesn't exist
            // reports 0 and so sorts last.
            if (file1.lastModified() < file2.lastModified()) {
                return 1;
            } else if (file1.lastModified() > file2.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareProjects((String) arg0, (String) arg1);
    }
}
