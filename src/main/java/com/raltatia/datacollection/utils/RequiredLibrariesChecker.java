/*
 * Reports whether the class d_2 can be loaded and constructed, returning false instead of throwing
 * when it is missing or its constructor fails.
 */
package com.raltatia.datacollection.utils;

import com.e.a.a.d_2;

public class RequiredLibrariesChecker {
    public static boolean isDependencyAvailable() {
        boolean success;
        try {
            // test d_2 availability
            new d_2();

            success = true;
        } catch (Exception | NoClassDefFoundError e) {
            success = false;
        }

        return success;
    }
}
