/*
 * Straightens a photographed page into its own bitmap, and rates candidate aspect ratios for a
 * page. Corners arrive as Points in units of 1/10000 of the shot's width and height, in the order
 * (0,0), (10000,0), (10000,10000), (0,10000) for a full frame. The warping constructor chains
 * computeSize, which calls computeAspect when the given aspect is negative, then sizes and
 * allocates the output and hands it to ImageSDK. updateBest runs the same two helpers per page and
 * keeps, in scale, the aspect whose size best matches the corners' bounding box. Callers must call
 * resetBest before a series of updateBest calls.
 */
package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.galdatec.ImageSDK.ImageSDK;

public class PageWarper {

    /**
     * Output of the warping constructor; null when computeSize rejects the corners, when
     * allocation throws, or when the full-frame copy throws.
     */
    private Bitmap bitmap;
    private boolean failed = false;
    private boolean useWarp = false;
    /**
     * Aspect kept by updateBest for the lowest error so far; stays 1.0 until one is accepted.
     */
    private float scale = 1.0f;
    /**
     * Starts at 0, so updateBest accepts nothing until resetBest raises it, because every error it
     * computes is a sum of squares or 4·width·height.
     */
    private float bestError = 0.0f;

    /**
     * Returns height divided by width of the page the four corners enclose, correcting for
     * perspective. For a frontal rectangle 200 px wide and 100 px tall, both Sa and Sb come out as
     * 1, the edge-length branch gives alpha = 400/200 = 2, and the result is 0.5.
     */
    private float computeAspect(int shotW, int shotH, Point[] corners) {

        // Integer arithmetic truncates before the float conversion: x = 2500 on a 4000 px shot
        // gives exactly 1000.
        final float A0x = corners[0].x * shotW / 10000;
        final float A0y = corners[0].y * shotH / 10000;
        final float A1x = corners[1].x * shotW / 10000;
        final float A1y = corners[1].y * shotH / 10000;
        final float A3x = corners[3].x * shotW / 10000;
        final float A3y = corners[3].y * shotH / 10000;
        final float A2x = corners[2].x * shotW / 10000;
        final float A2y = corners[2].y * shotH / 10000;

        // The clamped copies only set the bounding-box centre; the perspective math below uses the
        // unclamped points.
        float A0xf = Math.min(Math.max(0, corners[0].x * shotW / 10000), shotW - 1);
        float A0yf = Math.min(Math.max(0, corners[0].y * shotH / 10000), shotH - 1);
        float A1xf = Math.min(Math.max(0, corners[1].x * shotW / 10000), shotW - 1);
        float A1yf = Math.min(Math.max(0, corners[1].y * shotH / 10000), shotH - 1);
        float A2xf = Math.min(Math.max(0, corners[2].x * shotW / 10000), shotW - 1);
        float A2yf = Math.min(Math.max(0, corners[2].y * shotH / 10000), shotH - 1);
        float A3xf = Math.min(Math.max(0, corners[3].x * shotW / 10000), shotW - 1);
        float A3yf = Math.min(Math.max(0, corners[3].y * shotH / 10000), shotH - 1);

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = 0.0f;
        float maxY = 0.0f;
        float[] pointsf = {A0xf, A0yf, A1xf, A1yf, A2xf, A2yf, A3xf, A3yf};

        for(int i = 0; i < 4; ++i) {
            float x = pointsf[i * 2];
            float y = pointsf[i * 2 + 1];
            if(minX > x) {
                minX = x;
            }
            if(minY > y) {
                minY = y;
            }
            if(maxX < x) {
                maxX = x;
            }
            if(maxY < y) {
                maxY = y;
            }
        }

        final double fitBoxXC = (minX + maxX) / 2.0;
        final double fitBoxYC = (minY + maxY) / 2.0;

        // A, C, D, B are corners 0, 1, 2, 3 shifted so that the box centre is the origin.
        final double Ax = A0x - fitBoxXC;
        final double Ay = A0y - fitBoxYC;
        final double Bx = A3x - fitBoxXC;
        final double By = A3y - fitBoxYC;
        final double Cx = A1x - fitBoxXC;
        final double Cy = A1y - fitBoxYC;
        final double Dx = A2x - fitBoxXC;
        final double Dy = A2y - fitBoxYC;

        final double A = (Ay - Dy) * Bx - (Ax - Dx) * By + Ax * Dy - Ay * Dx;
        final double B = (Cy - Dy) * Bx - (Cx - Dx) * By + Cx * Dy - Cy * Dx;
        final double Sa = A / B;
        final double Sb = ((Ay - Dy) * Cx - (Ax - Dx) * Cy + Ax * Dy - Ay * Dx) /
                          ((By - Dy) * Cx - (Bx - Dx) * Cy + Bx * Dy - By * Dx);

        // When either ratio is within 0.01 of 1, the perspective term is ignored: La sums the two
        // edges from corner 0 to 1 and from 3 to 2, Lb sums the two edges from 0 to 3 and from 1
        // to 2.
        if(Math.abs(Sa-1.0)<0.01 || Math.abs(Sb-1.0)<0.01) {
            double La = Math.sqrt((Cy - Ay) * (Cy - Ay) + (Cx - Ax) * (Cx - Ax)) +
                        Math.sqrt((Dy - By) * (Dy - By) + (Dx - Bx) * (Dx - Bx));
            double Lb = Math.sqrt((By - Ay) * (By - Ay) + (Bx - Ax) * (Bx - Ax)) +
                        Math.sqrt((Dy - Cy) * (Dy - Cy) + (Dx - Cx) * (Dx - Cx));

            double alpha = Math.sqrt(Sb / Sa) * La / Lb;
            return (float) (1.0/alpha);
        }


        // Reached only when both Sa and Sb differ from 1 by at least 0.01, so the (Sb-1)(Sa-1)
        // divisor is nonzero; Math.abs keeps the root real when the ratio turns negative.
        double Bs = Sb * By - Ay;
        double Cs = Sa * Cy - Ay;

        double Bd = Sb * Bx - Ax;
        double Cd = Sa * Cx - Ax;

        final double N = -(Bd * Cd + Bs * Cs) / ((Sb-1) * (Sa-1));

        double alpha = Math.sqrt(Math.abs((square(Sa-1) + square(Cs) / N + square(Cd) / N) /
                                          (square(Sb-1) + square(Bs) / N + square(Bd) / N)));

        return (float) (1.0f/alpha);
    }

    private double square(double x) {
        return x * x;
    }

    /**
     * Writes output width and height into size[0] and size[1]; returns false when the corners are
     * out of order or any two coincide. A negative aspect asks for computeAspect.
     */
    private boolean computeSize(final int shotW,
                                final int shotH,
                                Point[] corners,
                                int [] size,
                                float aspect) {
        final float A0x = corners[0].x * shotW / 10000;
        final float A0y = corners[0].y * shotH / 10000;
        final float A1x = corners[1].x * shotW / 10000;
        final float A1y = corners[1].y * shotH / 10000;
        final float A3x = corners[3].x * shotW / 10000;
        final float A3y = corners[3].y * shotH / 10000;
        final float A2x = corners[2].x * shotW / 10000;
        final float A2y = corners[2].y * shotH / 10000;

        // Rejects corner 0 right of corner 1, corner 3 right of 2, corner 0 below 3, or corner 1
        // below 2.
        if(A0x > A1x || A3x > A2x || A0y > A3y || A1y > A2y) return false;

        if( (A0x!=A1x || A0y!=A1y) &&
            (A0x!=A3x || A0y!=A3y) &&
            (A0x!=A2x || A0y!=A2y) &&
            (A1x!=A3x || A1y!=A3y) &&
            (A1x!=A2x || A1y!=A2y) &&
            (A3x!=A2x || A3y!=A2y) ) {
            // Snap margin of half a percent, at least 2 px: a 4000 px wide shot gives 20.
            int extL = Math.max(2, shotW / 100 / 2);
            int extT = Math.max(2, shotH / 100 / 2);

            // Every corner within the margin of its image corner means the whole shot is kept at
            // its own size.
            if(A0x < extL && A0y < extT &&
                    A1x >= shotW - extL && A1y < extT &&
                    A3x < extL && A3y >= shotH - extT &&
                    A2x >= shotW - extL && A2y >= shotH- extT
                    ) {
                size[0] = shotW;
                size[1] = shotH;
                return true;
            }

            if(aspect < 0.0f) {
                aspect = computeAspect(shotW, shotH, corners);
            }

            // Width is sqrt(mean width · mean height / aspect), so width·aspect keeps the area.
            // For mean 1000 × 500 and aspect 0.5: sqrt(1,000,000) = 1000, giving 1000 × 500. Both
            // sides are capped at the shot size.
            double area = Math.sqrt((double) ((A1x + A2x) / 2.0f - (A0x + A3x) / 2.0f) *
                    ((A3y + A2y) / 2.0f - (A0y + A1y) / 2.0f)
                            / aspect);

            size[0] = Math.min(shotW, (int) (area + 0.5));
            size[1] = Math.min(shotH, (int) (area * aspect + 0.5));

            return true;
        }

        return false;
    }

    /**
     * Crops the corners' bounding box, maps the four corners onto the destW × destH rectangle with
     * a perspective matrix, then cuts the rectangle out of the transformed bitmap.
     */
    private Bitmap warpCrop(Bitmap src, Point [] corners, final int destW, final int destH) {
        Matrix m = new Matrix();
        int sw = src.getWidth();
        int sh = src.getHeight();

        float[] dst = {0, 0, destW, 0, destW, destH, 0, destH};
        float[] pts = new float[8];
        pts[0] = Math.min(Math.max(0, corners[0].x * sw / 10000), sw - 1);
        pts[1] = Math.min(Math.max(0, corners[0].y * sh / 10000), sh - 1);
        pts[2] = Math.min(Math.max(0, corners[1].x * sw / 10000), sw - 1);
        pts[3] = Math.min(Math.max(0, corners[1].y * sh / 10000), sh - 1);
        pts[4] = Math.min(Math.max(0, corners[2].x * sw / 10000), sw - 1);
        pts[5] = Math.min(Math.max(0, corners[2].y * sh / 10000), sh - 1);
        pts[6] = Math.min(Math.max(0, corners[3].x * sw / 10000), sw - 1);
        pts[7] = Math.min(Math.max(0, corners[3].y * sh / 10000), sh - 1);

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = 0.0f;
        float maxY = 0.0f;


        for(int i = 0; i < 4; ++i) {
            float x = pts[i * 2];
            float y = pts[i * 2 + 1];
            if(minX > x) {
                minX = x;
            }
            if(minY > y) {
                minY = y;
            }
            if(maxX < x) {
                maxX = x;
            }
            if(maxY < y) {
                maxY = y;
            }
        }

        int selW = (int) (maxX - minX + 0.5);
        int selH= (int) (maxY - minY + 0.5);

        Bitmap selection = Bitmap.createBitmap(src, (int) minX, (int) minY, selW, selH, null, true);

        for(int i = 0; i < 4; ++i) {
            // Shifts the points into the coordinates of the cropped selection, which the matrix is
            // applied to.
            pts[i * 2] -= minX;
            pts[i * 2 + 1] -= minY;
        }

        m.setPolyToPoly(pts, 0, dst, 0, 4);
        Bitmap rotated = Bitmap.createBitmap(selection, 0, 0, selW, selH, m, true);

        // Now center it

        float []map = {0, 0};

        // A matrix bitmap is sized to the transformed bounds, so destination (0,0) lies at minus
        // the smallest mapped coordinate. The offset is estimated from the mapped corners (0,0),
        // (selW,0) and (0,selH).
        m.mapPoints(map);
        int dx1 = Math.round(map[0]);
        int dy1 = Math.round(map[1]);


        float []mp = {selW, 0};

        m.mapPoints(mp);
        int dx2 = Math.round(mp[0]);
        int dy2 = Math.round(mp[1]);


        float []mp3 = {0, selH};

        m.mapPoints(mp3);
        int dx3 = Math.round(mp3[0]);
        int dy3 = Math.round(mp3[1]);


        int dx = Math.max(-dx1, -dx3);
        int dy = Math.max(-dy2, -dy1);

        return Bitmap.createBitmap(rotated, dx, dy, destW, destH, null, true);
    }

    public PageWarper() {

    }

    /**
     * Rates this page's computed aspect: the error is the squared gap between the size computeSize
     * yields and the clamped corners' bounding box. When the aspect gives a lower error than
     * bestError, it becomes scale.
     */
    public void updateBest(Page page) {
        Point shotSize = page.getShotSize();
        float aspect = computeAspect(shotSize.x, shotSize.y, page.getCorners());

        int[] size = new int[2];
        // Error charged when computeSize rejects the corners; it exceeds any real squared gap.
        float area = 4 * shotSize.x * shotSize.y;

        if (!computeSize(shotSize.x, shotSize.y, page.getCorners(), size, aspect)) {
            if (area < bestError) {
                bestError = area;
                scale = aspect;
            }
            return;
        }

        int nSize = size[0];
        int lSize = size[1];

        Point[] corners = page.getCorners();
        final int sw = shotSize.x;
        final int sh = shotSize.y;

        float[] pts = new float[8];
        pts[0] = Math.min(Math.max(0, corners[0].x * sw / 10000), sw - 1);
        pts[1] =  Math.min(Math.max(0, corners[0].y * sh / 10000), sh - 1);
        pts[2] = Math.min(Math.max(0, corners[1].x * sw / 10000), sw - 1);
        pts[3] =  Math.min(Math.max(0, corners[1].y * sh / 10000), sh - 1);
        pts[4] = Math.min(Math.max(0, corners[2].x * sw / 10000), sw - 1);
        pts[5] =  Math.min(Math.max(0, corners[2].y * sh / 10000), sh - 1);
        pts[6] = Math.min(Math.max(0, corners[3].x * sw / 10000), sw - 1);
        pts[7] =  Math.min(Math.max(0, corners[3].y * sh / 10000), sh - 1);

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = 0.0f;
        float maxY = 0.0f;

        for(int i = 0; i < 4; ++i) {
            float x = pts[i * 2];
            float y = pts[i * 2 + 1];
            if(minX > x) {
                minX = x;
            }
            if(minY > y) {
                minY = y;
            }
            if(maxX < x) {
                maxX = x;
            }
            if(maxY < y) {
                maxY = y;
            }
        }

        area = (nSize - (maxX - minX)) * (nSize - (maxX - minX)) +
               (lSize - (maxY - minY)) * (lSize - (maxY - minY));

        if(area < bestError) {
            bestError = area;
            scale = aspect;
        }
    }

    public float getScale() {
        return scale;
    }

    /**
     * Builds the straightened bitmap. A maxSize of 0 means no upper limit, and a negative aspect
     * is derived from the corners.
     */
    public PageWarper(int maxSize, Bitmap src, Point[] corners, float aspect) {
        // Full-frame corners skip warping and take a mutable copy; failed stays false even if the
        // copy throws.
        if(corners[0].x == 0 && corners[0].y == 0 &&
           corners[1].x == 10000 && corners[1].y == 0 &&
           corners[2].x == 10000 && corners[2].y == 10000 &&
           corners[3].x == 0 && corners[3].y == 10000) {
            failed = false;
            try {
                bitmap = src.copy(src.getConfig(), true);
           } catch (Exception | OutOfMemoryError e) {
                bitmap = null;
           }
           return;
        }

        int [] size = new int [2];

        int shotW = src.getWidth();
        int shotH = src.getHeight();

        if(!computeSize(shotW, shotH, corners, size, aspect)) {
            failed = true;
            bitmap = null;
            return;
        }

        int nSize = size[0];
        int lSize = size[1];

        // Raises the shorter side to 128 and keeps the ratio: 64 × 200 becomes 128 × 400.
        if(nSize < 128 || lSize < 128) {
            if(nSize < lSize) {
                lSize = 128 * lSize / nSize;
                nSize = 128;
            }
            else {
                nSize = nSize * 128 /lSize;
                lSize = 128;
            }
        }

        // Caps the longer side: 3000 × 2000 with maxSize 1500 becomes 1500 × 1000.
        if(maxSize != 0 && (nSize > maxSize || lSize > maxSize)) {
            if(nSize > lSize) {
                lSize = lSize * maxSize / nSize;
                nSize = maxSize;
            }
            else {
                nSize = nSize * maxSize / lSize;
                lSize = maxSize;
            }
        }

        if(useWarp) {
            bitmap = warpCrop(src, corners, nSize, lSize);
        }
        else {
            try {
                bitmap = Bitmap.createBitmap(nSize, lSize, src.getConfig());
                // Only ARGB_8888 targets are filled opaque black before ImageSDK writes into them.
                if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawARGB(0xff, 0, 0, 0);
                }
            }
            catch (Exception | OutOfMemoryError e) {
                bitmap = null;
                return;
            }
        }
        // These pixel points go in the order corner 0, 1, 3, 2, unlike the 0, 1, 2, 3 order used
        // by warpCrop.
        int[] points = new int[8];
        points[0] = Math.min(Math.max(0, corners[0].x * shotW / 10000), shotW - 1);
        points[1] = Math.min(Math.max(0, corners[0].y * shotH / 10000), shotH - 1);
        points[2] = Math.min(Math.max(0, corners[1].x * shotW / 10000), shotW - 1);
        points[3] = Math.min(Math.max(0, corners[1].y * shotH / 10000), shotH - 1);
        points[4] = Math.min(Math.max(0, corners[3].x * shotW / 10000), shotW - 1);
        points[5] = Math.min(Math.max(0, corners[3].y * shotH / 10000), shotH - 1);
        points[6] = Math.min(Math.max(0, corners[2].x * shotW / 10000), shotW - 1);
        points[7] = Math.min(Math.max(0, corners[2].y * shotH / 10000), shotH - 1);

        ImageSDK isdk = new ImageSDK(shotW, shotH);
        isdk.i(src, bitmap, points);
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Must precede a series of updateBest calls, so that the first error is accepted.
     */
    public void resetBest() {
        bestError = Float.MAX_VALUE;
    }
}
