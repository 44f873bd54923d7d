/*
 * Decides whether a file belongs in a directory listing for a filter string; directories and the
 * "*.*" filter are always accepted.
 */
package fileselector;

import java.io.File;

public abstract class FileFilter2 {

    public static boolean accepts(File file, String filterString) {
        boolean accept = true;
        if (filterString.compareTo("*.*") != 0) {
            if (!file.isDirectory()) {
                // A filter starting with a dot is compared
                // with the file extension
                if (filterString.startsWith(".")) {
                    // The extension runs from the last dot, so "scan.tar.PDF" gives ".PDF", which
                    // is lowercased and must then equal the filter exactly. The filter itself is
                    // not lowercased, and a name without a dot is rejected.
                    int end = file.getName().lastIndexOf('.');
                    if (end != -1) {
                        String extension = file.getName().substring(end);
                        if (extension.toLowerCase().compareTo(filterString) != 0) {
                            accept = false;
                        }
                    } else {
                        accept = false;
                    }
                } else {
                    // We will look for whole name
                    if (file.getName().compareTo(filterString) != 0) {
                        // Any other filter must equal the whole file name, case-sensitively.
                        accept = false;
                    }
                }
            }
        }
        return accept;
    }

}
