/*
 * Loads a page bitmap, may correct its perspective from four corners found by ImageSDK, and may
 * apply one of ten filters. It then writes a JPEG to the page's cache path at the preferred
 * quality. success becomes true only after the file is closed. A null bitmap, any exception or
 * running out of memory leaves it false.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.galdatec.ImageSDK.ImageSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PageSaver {

    public boolean success = false;

    public PageSaver(Context context, ScanPage inpage, boolean do_perspective, int filter) {
        success = false;
        try {
            Bitmap srcbm = inpage.loadBitmap();

            if (srcbm != null) {
                Bitmap bitmap = srcbm;

                if (do_perspective) {
                    int width = srcbm.getWidth();
                    int height = srcbm.getHeight();
                    // The eight values in coords are read after the call as four x,y pairs.
                    ImageSDK scoringReady = new ImageSDK(width, height);
                    int[] coords = new int[8];
                    scoringReady.a(srcbm, coords, 1);

                    // Corners are scaled to 0 to 10000 of the image size with integer division;
                    // for example, x 540 on a width of 1080 gives 5000.
                    Point p0 = new Point(coords[0] * 10000 / width, coords[1] * 10000 / height);
                    Point p1 = new Point(coords[2] * 10000 / width, coords[3] * 10000 / height);
                    Point p2 = new Point(coords[6] * 10000 / width, coords[7] * 10000 / height); // coords 6-7 go to p2, coords 4-5 to p3
                    Point p3 = new Point(coords[4] * 10000 / width, coords[5] * 10000 / height);
                    Point[] points = new Point[4];
                    points[0] = p0;
                    points[1] = p1;
                    points[2] = p2;
                    points[3] = p3;
                    PerspectiveCorrector pc = new PerspectiveCorrector(srcbm, points);
                    Bitmap pc_bitmap = pc.getBitmap();
                    // The source is recycled only when the corrector returned a new bitmap;
                    // recycling the same object would destroy the output.
                    if (pc_bitmap != srcbm)
                        srcbm.recycle();
                    bitmap = pc_bitmap;
                }

                // Filter 0 means no filter; values outside 1 to 10 match no case in applyFilter.
                if (filter != 0) {
                    applyFilter(bitmap, filter);
                }

                // write to cache file
                File jpgFile = new File(inpage.getCachePath());
                // Opening the stream replaces the previous cache file for this page.
                OutputStream lOutStream = new FileOutputStream(jpgFile);
                try {
                    WatermarkDrawer mark = new WatermarkDrawer(context, bitmap);

                    //jpg
                    bitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.getJpegQuality(context), lOutStream);
                    lOutStream.flush();
                } finally {
                    lOutStream.close();
                }

                // Freed right after writing, since the pixels are no longer needed.
                bitmap.recycle();
                success = true;
            } else {
                return;
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Maps filter ids 1 to 10 to the matching ImageFilter method; any other id runs no method
     * before getResult is called.
     */
    private int[] applyFilter(Bitmap bitmap, int filter) {
        ImageFilter filtered = new ImageFilter(bitmap);

        switch (filter) {
            case (1):
                filtered.applyFilter1();
                break;
            case (2):
                filtered.applyFilter2();
                break;
            case (3):
                filtered.applyFilter3();
                break;
            case (4):
                filtered.applyFilter4();
                break;
            case (5):
                filtered.applyFilter5();
                break;
            case (6):
                filtered.applyFilter6();
                break;
            case (7):
                filtered.applyFilter7();
                break;
            case (8):
                filtered.applyFilter8();
                break;
            case (9):
                filtered.applyFilter9();
                break;
            case (10):
                filtered.applyFilter10();
                break;
        }

        return filtered.getResult();
    }
}
