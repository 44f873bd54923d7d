package com.zenvetec.mdscan;

import android.graphics.Point;

import java.io.File;

/**
 * The shot behind an image that comes out of a page folder (page.jpg beside its shot.jpg and
 * page.dat, as Page writes them) when that folder is not one of the app's documents: the shot's
 * path and the crop corners recorded for it. An image of an app document, or any other image,
 * has no shot.
 */
public class ShotMetadata {

    public String shotPath;
    public Point[] corners;

    public ShotMetadata(String imagePath) {
        File image = new File(imagePath);
        File folder = image.getParentFile();
        if (folder == null || !image.getName().equals("page.jpg"))
            return;
        File shot = new File(folder, Page.getShotFileName());
        File pageDat = new File(folder, "page.dat");
        if (!shot.isFile() || !pageDat.isFile() || isInDocuments(folder))
            return;
        shotPath = shot.getPath();
        corners = ScanMetadata.readCorners(pageDat);
    }

    public boolean hasShot() {
        return shotPath != null;
    }

    /** The shot is moved into the new page, so one inside an app document must not be taken. */
    private static boolean isInDocuments(File folder) {
        String path = folder.getAbsolutePath();
        File projects = new File(path);
        while (projects != null && !projects.getName().equals(".Projects"))
            projects = projects.getParentFile();
        return projects != null;
    }
}
