package com.galdatec.ImageSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The page work the scan jobs rest on, through the calls ScanProcessor, PageWarper and
 * PageFragment make: a white sheet with a dark mark near its top-left, slightly turned, on a dark
 * table.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSDKTest {

    private static final int W = 400, H = 300;
    // The sheet's corners top-left, top-right, bottom-left, bottom-right (the library's order).
    private static final int[] SHEET = {80, 50, 300, 66, 66, 240, 290, 258};

    private static Bitmap shot() {
        int[] p = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                boolean in = side(x, y, 0, 1) && side(x, y, 1, 3) && side(x, y, 3, 2) && side(x, y, 2, 0);
                // Mark: around a quarter of the way from the top-left corner along both edges.
                boolean mark = Math.abs(x - 135) < 20 && Math.abs(y - 100) < 20;
                p[y * W + x] = !in ? 0xff303028 + (x * 7 + y * 13) % 9 : mark ? 0xff101010 : 0xfff0f0e8;
            }
        // Immutable, as a decoded shot is.
        return Bitmap.createBitmap(p, W, H, Bitmap.Config.ARGB_8888);
    }

    private static boolean side(int x, int y, int a, int b) {
        return (long) (SHEET[2 * b] - SHEET[2 * a]) * (y - SHEET[2 * a + 1])
                - (long) (SHEET[2 * b + 1] - SHEET[2 * a + 1]) * (x - SHEET[2 * a]) >= 0;
    }

    private static Bitmap warp(int[] corners, int w, int h) {
        Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new ImageSDK(W, H).i(shot(), page, corners);
        return page;
    }

    /** Dark pixels in the quarter (qx, qy) of a bitmap, leaving a 5-pixel margin. */
    private static int dark(Bitmap b, int qx, int qy) {
        int w = b.getWidth() / 2, h = b.getHeight() / 2, n = 0;
        for (int y = qy * h + 5; y < qy * h + h - 5; y++)
            for (int x = qx * w + 5; x < qx * w + w - 5; x++)
                if (((b.getPixel(x, y) >> 8) & 255) < 128) n++;
        return n;
    }

    @Test
    public void findsTheSheetsCorners() {
        int[] corners = new int[8];
        new ImageSDK(W, H).j(shot(), corners, 0);
        for (int k = 0; k < 8; k++)
            assertTrue("coordinate " + k + ": " + corners[k], Math.abs(corners[k] - SHEET[k]) <= 3);

        Bitmap table = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        table.eraseColor(0xff303030);
        new ImageSDK(W, H).j(table, corners, 0);
        assertEquals("[0, 0, 400, 0, 0, 300, 400, 300]", java.util.Arrays.toString(corners));
    }

    @Test
    public void warpGivesTheUprightSheet() {
        Bitmap page = warp(SHEET, 220, 190);
        // The mark lies in the top-left quarter; the rest is white paper up to the edges.
        assertTrue(dark(page, 0, 0) > 500);
        assertEquals(0, dark(page, 1, 0) + dark(page, 0, 1) + dark(page, 1, 1));
        for (int x = 2; x < 218; x++)
            assertTrue((page.getPixel(x, 2) & 255) > 200 && (page.getPixel(x, 187) & 255) > 200);
    }

    @Test
    public void turnedCornersTurnThePage() {
        // The corners as the crop screen turns them right: the old bottom-left becomes the top-left.
        int[] right = {SHEET[4], SHEET[5], SHEET[0], SHEET[1], SHEET[6], SHEET[7], SHEET[2], SHEET[3]};
        Bitmap page = warp(right, 190, 220);
        assertTrue(dark(page, 1, 0) > 500);
        assertEquals(0, dark(page, 0, 0) + dark(page, 0, 1) + dark(page, 1, 1));
    }

    @Test
    public void bookModeGivesTwoPages() {
        // Spine from the middle of the top edge to the middle of the bottom edge.
        int tx = (SHEET[0] + SHEET[2]) / 2, ty = (SHEET[1] + SHEET[3]) / 2;
        int bx = (SHEET[4] + SHEET[6]) / 2, by = (SHEET[5] + SHEET[7]) / 2;
        Bitmap left = warp(new int[]{SHEET[0], SHEET[1], tx, ty, SHEET[4], SHEET[5], bx, by}, 110, 190);
        Bitmap right = warp(new int[]{tx, ty, SHEET[2], SHEET[3], bx, by, SHEET[6], SHEET[7]}, 110, 190);
        assertTrue(dark(left, 0, 0) + dark(left, 1, 0) > 500);
        assertEquals(0, dark(right, 0, 0) + dark(right, 1, 0) + dark(right, 0, 1) + dark(right, 1, 1));
    }

    @Test
    public void filtersChangeThePixelsAsNamed() {
        ImageSDK sdk = new ImageSDK(W, H);
        Bitmap grey = shot().copy(Bitmap.Config.ARGB_8888, true);
        grey.setPixel(200, 150, 0xffc04020);
        sdk.o(grey, 0);
        for (int c : new int[]{grey.getPixel(200, 150), grey.getPixel(10, 10)})
            assertTrue(((c >> 16) & 255) == (c & 255) && ((c >> 8) & 255) == (c & 255));

        // B/W document (soft): white paper, black ink.
        Bitmap doc = shot();
        sdk.c(doc);
        sdk.f(doc, 125);
        assertEquals(0xffffffff, doc.getPixel(200, 200));
        assertEquals(0xff000000, doc.getPixel(135, 100));

        // Threshold and receipt: black and white only, the mark black.
        Bitmap threshold = shot(), receipt = shot();
        sdk.a(threshold, 10, 0, 1);
        sdk.m(receipt);
        for (Bitmap b : new Bitmap[]{threshold, receipt}) {
            Set<Integer> values = new HashSet<>();
            for (int y = 0; y < H; y += 2) for (int x = 0; x < W; x += 2) values.add(b.getPixel(x, y));
            assertEquals(2, values.size());
            assertEquals(0xff000000, b.getPixel(135, 100));
        }
    }
}
