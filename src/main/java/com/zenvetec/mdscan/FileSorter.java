/*
 * Sorts a folder's list of document names by date, size, title, page count or modified time, and
 * saves the result with FolderUtils.saveSortOrder. Each sortBy method first asks detectOrder which
 * way the list is already ordered under the base comparator. If the list is already in the base
 * comparator's order, it sorts with the reversed comparator. In every other case it sorts with the
 * base comparator, so repeated calls flip between the two orders. The comparators are inner
 * classes, so they need a FileSorter instance, and each comparison looks up both documents'
 * metadata again through ScanDocument.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileSorter {

    /**
     * Raw Comparator: compare casts both arguments to String, so the lists must hold document
     * names only.
     */
    abstract class SortComparator implements Comparator {
        protected Activity activity;
        protected String folder;

        public SortComparator(Activity activity, String folder) {
            this.activity = activity;
            this.folder = folder;
        }
    }

    // Returns 0 if the list is unordered, otherwise the direction (1 or -1) the comparator reports between neighbours
    private int detectOrder(ArrayList<String> document_list, SortComparator comparator) {
        int size = document_list.size();
        // A list of 0 or 1 items reports 1, which makes the sortBy methods use the base
        // comparator.
        if (size < 2)
	        return 1;
        // 100 is a sentinel meaning no unequal neighbours have been seen yet.
        int dir1 = 100;

        for (int i = 0; i < size - 1; i++) {
            int res = Integer.signum(comparator.compare(document_list.get(i), document_list.get(i + 1)));
            // Equal neighbours say nothing about direction and are skipped.
            if (res == 0)
                continue;
            if (res == 1 && dir1 == -1)
                return 0;
            if (res == -1 && dir1 == 1)
                return 0;
            dir1 = res;
        }

        // All neighbours equal is treated as direction 1.
        if (dir1 == 100)
            dir1 = 1;
        return dir1;
    }

    public class DateComparator extends SortComparator {

        public DateComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        /**
         * Returns 1 when lhs is older, so sorting with this comparator puts the newest document
         * first.
         */
        public int compareDate(String lhs, String rhs) {
            Date lhs_date = ScanDocument.getModifiedDate(activity, folder, lhs);
            Date rhs_date = ScanDocument.getModifiedDate(activity, folder, rhs);

            if (lhs_date.getTime() < rhs_date.getTime()) {
                return 1;
            } else if (lhs_date.getTime() > rhs_date.getTime()) {
                return -1;
            } else {
                return 0;
            }
        }

        public int compare(Object o1, Object o2) {
            return compareDate((String) o1, (String) o2);
        }
    }

    /**
     * Negates the parent comparison, so sorting with it puts the oldest document first.
     */
    public class ReverseDateComparator extends DateComparator {

        public ReverseDateComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        public int compareDate(String lhs, String rhs) {
            return -super.compareDate(lhs, rhs);
        }

        public int compare(Object o1, Object o2) {
            return compareDate((String) o1, (String) o2);
        }
    }

    /**
     * Trace: dates newest to oldest give compare = -1 for each neighbour pair, so order is -1 and
     * the reverse comparator sorts oldest first. On the next call the pairs give 1, so the list is
     * sorted newest first again.
     */
    void sortByDate(Activity activity, String folder, ArrayList<String> doc_list) {
        DateComparator cmp = new DateComparator(activity, folder);
        int order = detectOrder(doc_list, cmp);

        // An unordered list (0) and one ordered opposite to the comparator (1) both get the base
        // order.
        if (order == 0 || order == 1) {
            Collections.sort(doc_list, cmp);
        } else {
            ReverseDateComparator cmp1 = new ReverseDateComparator(activity, folder);

            Collections.sort(doc_list, cmp1);
        }

        // The order is saved after every sort, whichever direction was chosen.
        FolderUtils.saveSortOrder(activity, folder, doc_list);
    }

    public class SizeComparator extends SortComparator {

        public SizeComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        /**
         * Larger sizes compare as 1, so the base order is smallest first; for sizes [3, 5, 9]
         * detectOrder gives -1, and the next sort yields [9, 5, 3].
         */
        public int compareSize(String lhs, String rhs) {
            long lhs_size = ScanDocument.getSize(activity, folder, lhs);
            long rhs_size = ScanDocument.getSize(activity, folder, rhs);

            if (lhs_size > rhs_size)
                return 1;
            else if (lhs_size < rhs_size)
                return -1;
            else
                return 0;
        }

        public int compare(Object o1, Object o2) {
            return compareSize((String) o1, (String) o2);
        }
    }

    public class ReverseSizeComparator extends SizeComparator {

        public ReverseSizeComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        public int compareSize(String lhs, String rhs) {
            return -super.compareSize(lhs, rhs);
        }

        public int compare(Object o1, Object o2) {
            return compareSize((String) o1, (String) o2);
        }
    }

    /**
     * Same toggle as sortByDate, applied to document sizes.
     */
    void sortBySize(Activity activity, String folder, ArrayList<String> doc_list) {
        SizeComparator cmp = new SizeComparator(activity, folder);
        int order = detectOrder(doc_list, cmp);

        if (order == 0 || order == 1) {
            Collections.sort(doc_list, cmp);
        } else {
            Collections.sort(doc_list, new ReverseSizeComparator(activity, folder));
        }

        FolderUtils.saveSortOrder(activity, folder, doc_list);
    }

    public class NameComparator extends SortComparator {

        public NameComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        /**
         * Compares document titles, not file names, ignoring case.
         */
        public int compareName(String lhs, String rhs) {
            String lhs_title = ScanDocument.getDocumentTitle(activity, folder, lhs);
            String rhs_title = ScanDocument.getDocumentTitle(activity, folder, rhs);

            return lhs_title.compareToIgnoreCase(rhs_title);
        }

        public int compare(Object o1, Object o2) {
            return compareName((String) o1, (String) o2);
        }
    }

    public class ReverseNameComparator extends NameComparator {

        public ReverseNameComparator(Activity activity, String folder) {
            super(activity, folder);
        }
        public int compareName(String lhs, String rhs) {
            return -super.compareName(lhs, rhs);
        }

        public int compare(Object o1, Object o2) {
            return compareName((String) o1, (String) o2);
        }
    }

    /**
     * Same toggle as sortByDate: titles A to Z first, then Z to A on the next call.
     */
    void sortByName(Activity activity, String folder, ArrayList<String> doc_list) {
        NameComparator cmp = new NameComparator(activity, folder);
        int order = detectOrder(doc_list, cmp);

        if (order == 0 || order == 1) {
            Collections.sort(doc_list, cmp);
        } else {
            Collections.sort(doc_list, new ReverseNameComparator(activity, folder));
        }

        FolderUtils.saveSortOrder(activity, folder, doc_list);
    }

    public class CountComparator extends SortComparator {

        public CountComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        /**
         * Counts pages for both documents on every comparison; the base order is fewest pages
         * first.
         */
        public int compareCount(String lhs, String rhs) {
            int lhs_count = ScanDocument.countPagesIn(activity, folder, lhs);
            int rhs_count = ScanDocument.countPagesIn(activity, folder, rhs);

            if (lhs_count > rhs_count)
                return 1;
            else if (lhs_count < rhs_count)
                return -1;
            else
                return 0;
        }

        public int compare(Object o1, Object o2) {
            return compareCount((String) o1, (String) o2);
        }
    }

    public class ReverseCountComparator extends CountComparator {

        public ReverseCountComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        public int compareCount(String lhs, String rhs) {
            return -super.compareCount(lhs, rhs);
        }

        public int compare(Object o1, Object o2) {
            return compareCount((String) o1, (String) o2);
        }
    }

    void sortByCount(Activity activity, String folder, ArrayList<String> doc_list) {
        CountComparator cmp = new CountComparator(activity, folder);
        int order = detectOrder(doc_list, cmp);

        if (order == 0 || order == 1) {
            Collections.sort(doc_list, cmp);
        } else {
            Collections.sort(doc_list, new ReverseCountComparator(activity, folder));
        }

        FolderUtils.saveSortOrder(activity, folder, doc_list);
    }

    public class TimeComparator extends SortComparator {

        public TimeComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        /**
         * Like DateComparator but on raw long times: the larger time sorts first.
         */
        public int compareTime(String lhs, String rhs) {
            long lhs_time = ScanDocument.getModifiedTime(activity, folder, lhs);
            long rhs_time = ScanDocument.getModifiedTime(activity, folder, rhs);

            if (lhs_time < rhs_time)
                return 1;
            else if (lhs_time > rhs_time)
                return -1;
            else
                return 0;
        }

        public int compare(Object o1, Object o2) {
            return compareTime((String) o1, (String) o2);
        }
    }

    public class ReverseTimeComparator extends TimeComparator {

        public ReverseTimeComparator(Activity activity, String folder) {
            super(activity, folder);
        }

        public int compareTime(String lhs, String rhs) {
            return -super.compareTime(lhs, rhs);
        }

        public int compare(Object o1, Object o2) {
            return compareTime((String) o1, (String) o2);
        }
    }

    /**
     * Same toggle as the other sortBy methods, applied to modified times.
     */
    void sortByTime(Activity activity, String folder, ArrayList<String> doc_list) {
        TimeComparator cmp = new TimeComparator(activity, folder);
        int order = detectOrder(doc_list, cmp);

        if (order == 0 || order == 1) {
            Collections.sort(doc_list, cmp);
        } else {
            Collections.sort(doc_list, new ReverseTimeComparator(activity, folder));
        }

        FolderUtils.saveSortOrder(activity, folder, doc_list);

    }

}
