/*
 * Holds one process-wide list of Page objects behind static methods. Every caller sees the same
 * list until clearItems empties it.
 */
package com.zenvetec.mdscan;

import java.util.ArrayList;

public abstract class ItemStore {
    private static ArrayList items = new ArrayList();

    static boolean hasItems() {
        if(items.size() > 0) return true;
        return false;
    }

    public static void clearItems() {
        items.clear();
    }

    public static void addItem(Page page) {
        items.add(page);
    }

    public static void removeItem(Page page) {
        if(items.size() > 0) {
            // Removes the first entry equal to page; a page that isn't in the list leaves the list
            // unchanged.
            items.remove(page);
        }
    }

    public static Page getItem(int pos) {
            // Throws IndexOutOfBoundsException for pos outside 0 to getCount()-1.
            return (Page) items.get(pos);
    }

    public static int getCount() {
        return items.size();
    }

}
