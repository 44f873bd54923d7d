package com.zenvetec.mdscan;

import android.app.Activity;
import android.graphics.Point;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One-time conversion of the old version's projects into documents. The old version kept each
 * project as one binary file, <external storage>/MDScan/Projects/<name>.mds: a header (version
 * int, then from version 1 a timestamp long and the title length int; the title as 2-byte chars;
 * the page count int; from version 2 a mark count int and, if it is not 0, a flag int, a level
 * int and one int per marked index), then one record per page (shot path and page path, each as
 * a length int and 2-byte chars, 8 corner ints, the rotation int). All big-endian.
 */
public abstract class LegacyProject {

    public static void convertOldProjects(final Activity activity) {
        if (SettingsPrefs.isOldProjectsChecked(activity))
            return;

        File dir = new File(Environment.getExternalStorageDirectory(), "MDScan/Projects");
        final File[] files = dir.listFiles((d, name) -> name.endsWith(".mds") && !name.contains("_dt"));
        if (files == null || files.length == 0) {
            SettingsPrefs.markOldProjectsChecked(activity);
            return;
        }

        new BackgroundTask2(activity) {
            @Override
            public void runInBackground() {
                for (File file : files) {
                    DocumentInfo info = read(file);
                    if (info == null || info.pages.isEmpty())
                        continue;
                    new ScanDocument(activity, info).saveDocument();
                }
            }

            @Override
            public void onFinished() {
                SettingsPrefs.markOldProjectsChecked(activity);
            }
        };
    }

    /** The project file's document, or null when its header can't be read. */
    static DocumentInfo read(File file) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            DocumentInfo info = new DocumentInfo();
            int version = in.readInt();
            int titleLength;
            if (version >= 1) {
                info.modified = in.readLong();
                titleLength = in.readInt();
            } else {
                // Version 0 files have no date, and the first int is the title length.
                info.modified = file.lastModified();
                titleLength = version;
            }
            if (titleLength < 0 || titleLength * 2L > file.length())
                return null;
            info.title = readChars(in, titleLength);
            int pageCount = in.readInt();
            if (version > 1) {
                int markCount = in.readInt();
                if (markCount > 0) {
                    info.extraFlag = in.readInt() != 0;
                    info.extraLevel = in.readInt();
                    info.extraValues = new ArrayList();
                    for (int i = 0; i < markCount; i++)
                        info.extraValues.add(in.readInt());
                }
            }
            for (int i = 0; i < pageCount; i++) {
                String shot;
                String page;
                Point[] corners = new Point[4];
                int rotation;
                try {
                    shot = readChars(in, in.readInt());
                    page = readChars(in, in.readInt());
                    for (int c = 0; c < 4; c++) {
                        int x = in.readInt();
                        corners[c] = new Point(x, in.readInt());
                    }
                    rotation = in.readInt();
                } catch (IOException e) {
                    // A truncated file keeps the pages read so far.
                    break;
                }
                if (!new File(page).isFile())
                    continue;
                if (!new File(shot).isFile())
                    shot = page;
                info.pages.add(new DocumentInfo.PageInfo(shot, page, corners, rotation));
            }
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    private static String readChars(DataInputStream in, int length) throws IOException {
        if (length < 0 || length > 4096)
            throw new IOException("bad string length " + length);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
            chars[i] = in.readChar();
        return new String(chars);
    }
}
