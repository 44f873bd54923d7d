package com.zenvetec.mdscan;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * A document as an old-version project file describes it (LegacyProject reads them), from which
 * ScanDocument(Activity, DocumentInfo) builds a new document.
 */
public class DocumentInfo {

    /** One page record: its shot and page image, crop corners and rotation. */
    public static class PageInfo {
        public String pageName;
        public String imagePath;
        public Point[] cropData;
        public float settings;

        public PageInfo(String shotPath, String pagePath, Point[] corners, float rotation) {
            pageName = shotPath;
            imagePath = pagePath;
            cropData = corners;
            settings = rotation;
        }
    }

    public String title = "";
    public long modified;
    public ArrayList pages = new ArrayList();
    /** Indices of the marked pages, or null when none are marked. */
    public ArrayList extraValues;
    public boolean extraFlag;
    public int extraLevel;
}
