/*
 * Resolves a Uri to a local path by its scheme, by its external-storage document id, or else by
 * the provider's data column. The sort methods read each Uri's key once into a map before sorting,
 * so the comparators never query a provider. Both sorts keep the input order of Uris with equal
 * keys, since Collections.sort is stable.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/** File-system paths of content Uris, and ordering of picked Uris by name or date. */
public abstract class UriFileUtils {

    /** The file behind the Uri, or null when the provider doesn't expose one. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // Any scheme besides file and content has no local path.
        if (!"content".equals(uri.getScheme()))
            return null;
        // Documents on the shared external storage: "primary:Documents/x.jpg".
        if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && DocumentsContract.isDocumentUri(context, uri)) {
            // The limit of 2 keeps later colons in the path: "primary:a:b" gives the volume
            // "primary" and the path "a:b".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0]))
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            // Documents on any volume other than primary yield null.
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0 && !cursor.isNull(column)) {
                    String path = cursor.getString(column);
                    // A recorded path is returned only if the file is there now.
                    if (path != null && new File(path).exists())
                        return path;
                }
            }
        } catch (Exception e) {
            // A provider that refuses the query or the column gives null rather than an exception.
            return null;
        }
        return null;
    }

    /** Sorts by display name, case-insensitively (reversed when reverse is set). */
    public static void sortByName(Context context, ArrayList<Uri> uris, boolean reverse) {
        final HashMap<Uri, String> names = new HashMap<>();
        for (Uri uri : uris) {
            String name = uri == null ? null : AppUtils.getDisplayName(context, uri);
            // A null Uri or a missing name becomes the empty string, which sorts before every
            // other name, or last when reversed.
            names.put(uri, name == null ? "" : name);
        }
        Comparator<Uri> byName = new Comparator<Uri>() {
            @Override
            public int compare(Uri a, Uri b) {
                return names.get(a).compareToIgnoreCase(names.get(b));
            }
        };
        Collections.sort(uris, reverse ? Collections.reverseOrder(byName) : byName);
    }

    /** Sorts by last modification, oldest first (newest first when reverse is set). */
    public static void sortByModifiedDate(Context context, ArrayList<Uri> uris, boolean reverse) {
        final HashMap<Uri, Long> dates = new HashMap<>();
        for (Uri uri : uris)
            dates.put(uri, uri == null ? 0L : getModified(context, uri));
        Comparator<Uri> byDate = new Comparator<Uri>() {
            @Override
            public int compare(Uri a, Uri b) {
                return Long.compare(dates.get(a), dates.get(b));
            }
        };
        Collections.sort(uris, reverse ? Collections.reverseOrder(byDate) : byDate);
    }

    private static long getModified(Context context, Uri uri) {
        String path = getPath(context, uri);
        // File.lastModified gives 0 for a missing file, so such a file sorts as oldest.
        if (path != null)
            return new File(path).lastModified();
        // Without a local file the date comes from the provider: the document column for document
        // Uris, the media column otherwise.
        String column = DocumentsContract.isDocumentUri(context, uri)
                ? DocumentsContract.Document.COLUMN_LAST_MODIFIED : MediaStore.MediaColumns.DATE_MODIFIED;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Index 0 is the single column asked for.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                long value = cursor.getLong(0);
                // MediaStore keeps seconds, the documents provider milliseconds.
                return column.equals(MediaStore.MediaColumns.DATE_MODIFIED) ? value * 1000 : value;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }
}
