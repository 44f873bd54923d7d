/*
 * Filename filter that accepts directories and any name containing ".mds" anywhere in it, not only
 * at the end, so "a.mds.bak" also passes.
 */
package com.zenvetec.mdscanlite;

import java.io.File;
import java.io.FilenameFilter;

class MdsFileFilter implements FilenameFilter {
    final Projects owner;

    MdsFileFilter(Projects p) {
        owner = p;
    }

    @Override
    public boolean accept(File file, String name) {
        File f = new File(file, name);
        if (name.contains(".mds") || f.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }
}
