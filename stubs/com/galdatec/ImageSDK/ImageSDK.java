package com.galdatec.ImageSDK;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native image library com.galdatec.ImageSDK, which is not in the tree and can't
 * be had. Plain Java on the pixels of android.graphics.Bitmap, under the one-letter names the app
 * calls: page border detection (j), the perspective warp (i) and the page filters. Filters change
 * the bitmap they are given in place. Arguments that the callers only ever pass as 0 or 1 (modes
 * of the native library) are taken and not read.
 */
public class ImageSDK {

    public ImageSDK(int width, int height) {
        // The native library sized its buffers from these; each call here reads its bitmap's size.
    }

    /**
     * Finds the four corners of a light page on a darker background and writes them as pixel
     * coordinates top-left, top-right, bottom-left, bottom-right into corners[0..7] (the order
     * ScanProcessor.detectBounds reads). The page is the largest light region after Otsu's
     * threshold, its corners those of the largest quadrilateral in the region's convex hull.
     * Without such a page it writes the whole frame (0,0),(w,0),(0,h),(w,h).
     */
    public void j(Bitmap bitmap, int[] corners, int mode) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int s = Math.max(1, (Math.max(w, h) + 639) / 640);
        int gw = Math.max(1, w / s), gh = Math.max(1, h / s), n = gw * gh;
        int[] p = pixels(bitmap);
        int[] lum = new int[n];
        int[] hist = new int[256];
        for (int gy = 0; gy < gh; gy++)
            for (int gx = 0; gx < gw; gx++) {
                int sum = 0;
                for (int y = gy * s; y < gy * s + s; y++)
                    for (int x = gx * s; x < gx * s + s; x++)
                        sum += luma(p[y * w + x]);
                lum[gy * gw + gx] = sum / (s * s);
                hist[lum[gy * gw + gx]]++;
            }
        int t = otsu(hist, n);
        long lo = 0, hi = 0, nlo = 0;
        for (int v = 0; v < 256; v++) {
            if (v <= t) { lo += (long) v * hist[v]; nlo += hist[v]; } else hi += (long) v * hist[v];
        }
        int[] quad = null;
        if (nlo > 0 && nlo < n && hi / (n - nlo) - lo / nlo >= 40)
            quad = largestQuad(lum, gw, gh, t);
        if (quad == null) {
            quad = new int[]{0, 0, gw, 0, gw, gh, 0, gh};
        }
        // quad holds TL, TR, BR, BL in grid edges; the grid's last edge is the bitmap's.
        int[] order = {0, 1, 2, 3, 6, 7, 4, 5};
        for (int k = 0; k < 8; k++) {
            int v = quad[order[k]];
            corners[k] = k % 2 == 0 ? (v >= gw ? w : v * s) : (v >= gh ? h : v * s);
        }
    }

    /** Corners TL, TR, BR, BL of the largest light region's biggest inscribed quad, or null. */
    private static int[] largestQuad(int[] lum, int gw, int gh, int t) {
        int n = gw * gh;
        int[] label = new int[n];
        int[] queue = new int[n];
        int bestLabel = 0, bestSize = 0, next = 0;
        for (int i = 0; i < n; i++) {
            if (lum[i] <= t || label[i] != 0) continue;
            next++;
            int head = 0, tail = 0;
            queue[tail++] = i;
            label[i] = next;
            while (head < tail) {
                int c = queue[head++], x = c % gw, y = c / gw;
                int[] nb = {x > 0 ? c - 1 : -1, x < gw - 1 ? c + 1 : -1, y > 0 ? c - gw : -1, y < gh - 1 ? c + gw : -1};
                for (int d : nb)
                    if (d >= 0 && label[d] == 0 && lum[d] > t) { label[d] = next; queue[tail++] = d; }
            }
            if (tail > bestSize) { bestSize = tail; bestLabel = next; }
        }
        if (bestSize < n / 20) return null;

        // Outline of the region: the outer edges of its leftmost and rightmost cell in each row.
        int[] px = new int[gh * 4], py = new int[gh * 4];
        int m = 0;
        for (int y = 0; y < gh; y++) {
            int min = -1, max = -1;
            for (int x = 0; x < gw; x++)
                if (label[y * gw + x] == bestLabel) { if (min < 0) min = x; max = x; }
            if (min < 0) continue;
            px[m] = min; py[m++] = y; px[m] = min; py[m++] = y + 1;
            px[m] = max + 1; py[m++] = y; px[m] = max + 1; py[m++] = y + 1;
        }
        int[] hull = hull(px, py, m);
        int k = hull.length;
        if (k < 4) return null;

        // Largest quad with its corners on hull vertices a < b < c < d (b and d best for a, c).
        long best = -1;
        int[] q = new int[4];
        for (int a = 0; a < k; a++) {
            int b = a + 1, d = a + 3;
            for (int c = a + 2; c < a + k - 1; c++) {
                if (b >= c) b = c - 1;
                while (b + 1 < c && tri(px, py, hull, a, b + 1, c) >= tri(px, py, hull, a, b, c)) b++;
                if (d <= c) d = c + 1;
                while (d + 1 < a + k && tri(px, py, hull, c, d + 1, a) >= tri(px, py, hull, c, d, a)) d++;
                long area = tri(px, py, hull, a, b, c) + tri(px, py, hull, c, d, a);
                if (area > best) { best = area; q[0] = a; q[1] = b; q[2] = c; q[3] = d; }
            }
        }
        int[] x = new int[4], y = new int[4];
        for (int i = 0; i < 4; i++) { x[i] = px[hull[q[i] % k]]; y[i] = py[hull[q[i] % k]]; }
        // Clockwise on the screen (y down), starting at the corner nearest the top left.
        long sign = 0;
        for (int i = 0; i < 4; i++) sign += (long) x[i] * y[(i + 1) % 4] - (long) x[(i + 1) % 4] * y[i];
        int first = 0;
        for (int i = 1; i < 4; i++) if (x[i] + y[i] < x[first] + y[first]) first = i;
        int[] out = new int[8];
        for (int i = 0; i < 4; i++) {
            int src = sign >= 0 ? (first + i) % 4 : (first - i + 4) % 4;
            out[2 * i] = x[src];
            out[2 * i + 1] = y[src];
        }
        return out;
    }

    /** Twice the area of the triangle of hull vertices a, b, c (indices taken modulo the hull). */
    private static long tri(int[] px, int[] py, int[] hull, int a, int b, int c) {
        int k = hull.length, i = hull[a % k], j = hull[b % k], l = hull[c % k];
        return Math.abs((long) (px[j] - px[i]) * (py[l] - py[i]) - (long) (py[j] - py[i]) * (px[l] - px[i]));
    }

    /** Indices of the convex hull of the points, in order (monotone chain). */
    private static int[] hull(int[] px, int[] py, int m) {
        Integer[] idx = new Integer[m];
        for (int i = 0; i < m; i++) idx[i] = i;
        java.util.Arrays.sort(idx, (a, b) -> px[a] != px[b] ? px[a] - px[b] : py[a] - py[b]);
        int[] h = new int[2 * m + 1];
        int k = 0;
        for (int r = 0; r < m; r++) {
            while (k >= 2 && cross(px, py, h[k - 2], h[k - 1], idx[r]) <= 0) k--;
            h[k++] = idx[r];
        }
        for (int r = m - 2, lower = k + 1; r >= 0; r--) {
            while (k >= lower && cross(px, py, h[k - 2], h[k - 1], idx[r]) <= 0) k--;
            h[k++] = idx[r];
        }
        k--;
        return java.util.Arrays.copyOf(h, Math.max(k, 0));
    }

    private static long cross(int[] px, int[] py, int o, int a, int b) {
        return (long) (px[a] - px[o]) * (py[b] - py[o]) - (long) (py[a] - py[o]) * (px[b] - px[o]);
    }

    /** Otsu's threshold: the grey level that best splits the histogram into two classes. */
    private static int otsu(int[] hist, int n) {
        long total = 0;
        for (int v = 0; v < 256; v++) total += (long) v * hist[v];
        long sumB = 0;
        int wB = 0, best = 0;
        double bestVar = -1;
        for (int v = 0; v < 256; v++) {
            wB += hist[v];
            if (wB == 0 || wB == n) continue;
            sumB += (long) v * hist[v];
            double mB = (double) sumB / wB, mF = (double) (total - sumB) / (n - wB);
            double var = (double) wB * (n - wB) * (mB - mF) * (mB - mF);
            if (var > bestVar) { bestVar = var; best = v; }
        }
        return best;
    }

    /**
     * Perspective warp: fills all of dst with the quad of src whose corners are points (x,y pairs
     * top-left, top-right, bottom-left, bottom-right, as PageWarper packs them), the corners going
     * to dst's corner pixels, with bilinear sampling.
     */
    public void i(Bitmap src, Bitmap dst, int[] points) {
        double x0 = points[0], y0 = points[1], x1 = points[2], y1 = points[3];
        double x3 = points[4], y3 = points[5], x2 = points[6], y2 = points[7];
        // Unit square (0,0),(1,0),(1,1),(0,1) onto the quad x0..x3 (Heckbert's projective mapping).
        double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        double g = 0, hh = 0, den = dx1 * dy2 - dx2 * dy1;
        if ((dx3 != 0 || dy3 != 0) && den != 0) {
            g = (dx3 * dy2 - dx2 * dy3) / den;
            hh = (dx1 * dy3 - dx3 * dy1) / den;
        }
        double a = x1 - x0 + g * x1, b = x3 - x0 + hh * x3, d = y1 - y0 + g * y1, e = y3 - y0 + hh * y3;

        int sw = src.getWidth(), sh = src.getHeight();
        int left = clampTo((int) Math.floor(Math.min(Math.min(x0, x1), Math.min(x2, x3))), sw - 1);
        int top = clampTo((int) Math.floor(Math.min(Math.min(y0, y1), Math.min(y2, y3))), sh - 1);
        int rw = clampTo((int) Math.ceil(Math.max(Math.max(x0, x1), Math.max(x2, x3))), sw - 1) - left + 1;
        int rh = clampTo((int) Math.ceil(Math.max(Math.max(y0, y1), Math.max(y2, y3))), sh - 1) - top + 1;
        int[] p = new int[rw * rh];
        src.getPixels(p, 0, rw, left, top, rw, rh);

        int dw = dst.getWidth(), dh = dst.getHeight();
        int[] row = new int[dw];
        for (int v = 0; v < dh; v++) {
            double vv = dh > 1 ? (double) v / (dh - 1) : 0;
            for (int u = 0; u < dw; u++) {
                double uu = dw > 1 ? (double) u / (dw - 1) : 0;
                double z = g * uu + hh * vv + 1;
                double sx = (a * uu + b * vv + x0) / z - left, sy = (d * uu + e * vv + y0) / z - top;
                row[u] = sample(p, rw, rh, sx, sy);
            }
            dst.setPixels(row, 0, dw, 0, v, dw, 1);
        }
    }

    private static int sample(int[] p, int w, int h, double x, double y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        double fx = x - x0, fy = y - y0;
        int c00 = p[y0 * w + x0], c10 = p[y0 * w + x1], c01 = p[y1 * w + x0], c11 = p[y1 * w + x1];
        int out = 0;
        for (int sh = 0; sh < 32; sh += 8) {
            double top = ((c00 >>> sh) & 255) * (1 - fx) + ((c10 >>> sh) & 255) * fx;
            double bottom = ((c01 >>> sh) & 255) * (1 - fx) + ((c11 >>> sh) & 255) * fx;
            out |= ((int) (top * (1 - fy) + bottom * fy + 0.5)) << sh;
        }
        return out;
    }

    /** Greyscale ("grayscale"): every channel takes the pixel's luminance. */
    public void o(Bitmap bitmap, int mode) {
        int[] p = pixels(bitmap);
        for (int k = 0; k < p.length; k++) p[k] = grey(p[k], luma(p[k]));
        store(bitmap, p);
    }

    /** Negative ("invert"). */
    public void k(Bitmap bitmap) {
        int[] p = pixels(bitmap);
        for (int k = 0; k < p.length; k++) p[k] ^= 0x00ffffff;
        store(bitmap, p);
    }

    /**
     * Auto levels ("autoenhance"): the darkest low/10 per cent of the pixels become black, the
     * lightest high/10 per cent white, the range between is stretched over 0..255.
     */
    public void b(Bitmap bitmap, int low, int high, int mode) {
        int[] p = pixels(bitmap);
        stretch(p, low, high);
        store(bitmap, p);
    }

    /**
     * White balance ("white"): the mean colour of the lightest top per cent of the pixels is taken
     * for the paper's white, and each channel is scaled strength per cent of the way to make it
     * white.
     */
    public void p(Bitmap bitmap, int strength, int top, int mode) {
        int[] p = pixels(bitmap);
        int[] hist = new int[256];
        for (int c : p) hist[luma(c)]++;
        int limit = 255, count = 0;
        while (limit > 0 && (count + hist[limit]) * 100L <= (long) top * p.length) count += hist[limit--];
        long r = 0, g = 0, bl = 0, n = 0;
        for (int c : p)
            if (luma(c) >= limit) { r += (c >> 16) & 255; g += (c >> 8) & 255; bl += c & 255; n++; }
        int[][] lut = new int[3][256];
        long[] mean = {r / n, g / n, bl / n};
        for (int ch = 0; ch < 3; ch++) {
            double f = 1 + (255.0 / Math.max(1, mean[ch]) - 1) * strength / 100.0;
            for (int v = 0; v < 256; v++) lut[ch][v] = clamp((int) (v * f + 0.5));
        }
        for (int k = 0; k < p.length; k++) p[k] = apply(p[k], lut[0], lut[1], lut[2]);
        store(bitmap, p);
    }

    /**
     * Brightness and contrast ("b_cont" and the presets): brightness in per cent of full scale is
     * added, contrast in per cent widens the channels around mid-grey.
     */
    public void d(Bitmap bitmap, int brightness, int contrast) {
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++)
            lut[v] = clamp((v - 128) * (100 + contrast) / 100 + 128 + brightness * 255 / 100);
        int[] p = pixels(bitmap);
        for (int k = 0; k < p.length; k++) p[k] = apply(p[k], lut, lut, lut);
        store(bitmap, p);
    }

    /**
     * Noise reduction ("denoise"): each channel becomes the mean of its 3x3 neighbours that differ
     * from it by at most strength, so edges stay sharp.
     */
    public void h(Bitmap bitmap, int strength, int mode) {
        int w = bitmap.getWidth(), ht = bitmap.getHeight();
        int[] p = pixels(bitmap), out = new int[p.length];
        for (int y = 0; y < ht; y++)
            for (int x = 0; x < w; x++) {
                int c = p[y * w + x], res = c & 0xff000000;
                for (int sh = 0; sh < 24; sh += 8) {
                    int v = (c >> sh) & 255, sum = 0, n = 0;
                    for (int yy = Math.max(0, y - 1); yy <= Math.min(ht - 1, y + 1); yy++)
                        for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                            int q = (p[yy * w + xx] >> sh) & 255;
                            if (Math.abs(q - v) <= strength) { sum += q; n++; }
                        }
                    res |= (sum / n) << sh;
                }
                out[y * w + x] = res;
            }
        store(bitmap, out);
    }

    /**
     * Black and white ("threshold"): pixels more than level per cent darker than the paper around
     * them become black, the rest white.
     */
    public void a(Bitmap bitmap, int level, int offset, int mode) {
        int[] p = pixels(bitmap);
        binarize(bitmap, p, lumas(p), 100 - level);
    }

    /**
     * Clears the background ("clear", and after other presets): pixels lighter than level are
     * lifted toward white, fully white halfway between level and 255; darker ones stay.
     */
    public void f(Bitmap bitmap, int level) {
        int[] p = pixels(bitmap);
        for (int k = 0; k < p.length; k++) {
            int y = luma(p[k]);
            if (y <= level) continue;
            int t = Math.min(256, (y - level) * 512 / Math.max(1, 255 - level));
            int c = p[k], res = c & 0xff000000;
            for (int sh = 0; sh < 24; sh += 8) {
                int v = (c >> sh) & 255;
                res |= (v + (255 - v) * t / 256) << sh;
            }
            p[k] = res;
        }
        store(bitmap, p);
    }

    /**
     * Black-and-white document ("bwdoc"): greyscale with the lighting evened out (each pixel
     * divided by the paper's brightness around it), then stretched so the paper is white and the
     * ink black.
     */
    public void c(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] p = pixels(bitmap);
        int[] lum = lumas(p);
        Background bg = new Background(lum, w, h);
        for (int k = 0; k < p.length; k++) {
            int v = lum[k] * 255 / bg.at(k % w, k / w);
            p[k] = grey(p[k], clamp((v - 64) * 255 / (235 - 64)));
        }
        store(bitmap, p);
    }

    /**
     * Whiteboard in colour ("white_board_col"): the lighting is evened out so the board turns
     * white, and the marker colours are made one and a half times as saturated.
     */
    public void g(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] p = pixels(bitmap);
        int[] lum = lumas(p);
        Background bg = new Background(lum, w, h);
        for (int k = 0; k < p.length; k++) {
            int c = p[k], b = bg.at(k % w, k / w), y = Math.min(255, lum[k] * 255 / b), res = c & 0xff000000;
            for (int sh = 0; sh < 24; sh += 8) {
                int v = ((c >> sh) & 255) * 255 / b;
                res |= clamp(y + (v - y) * 3 / 2) << sh;
            }
            p[k] = res;
        }
        store(bitmap, p);
    }

    /**
     * Board in black and white ("black_board_bl"): a mostly dark board (a blackboard) is turned
     * negative first, then strokes clearly darker than the board around them become black and
     * the rest white.
     */
    public void l(Bitmap bitmap) {
        int[] p = pixels(bitmap);
        int[] lum = lumas(p);
        int dark = 0;
        for (int v : lum) if (v < 128) dark++;
        if (dark * 2 > lum.length)
            for (int k = 0; k < lum.length; k++) lum[k] = 255 - lum[k];
        binarize(bitmap, p, lum, 75);
    }

    /**
     * Flattens the lighting ("flatten"): each pixel is scaled by the page's mean brightness over
     * the brightness around it, which takes out shadows and gradients and keeps the colours.
     */
    public void e(Bitmap bitmap, int mode) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] p = pixels(bitmap);
        Background bg = new Background(lumas(p), w, h);
        long sum = 0;
        for (int k = 0; k < p.length; k++) sum += bg.at(k % w, k / w);
        int mean = (int) (sum / p.length);
        for (int k = 0; k < p.length; k++) {
            int c = p[k], b = bg.at(k % w, k / w), res = c & 0xff000000;
            for (int sh = 0; sh < 24; sh += 8) res |= clamp(((c >> sh) & 255) * mean / b) << sh;
            p[k] = res;
        }
        store(bitmap, p);
    }

    /** Receipt ("receipt"): black and white, where even faint print (15% below the paper) is black. */
    public void m(Bitmap bitmap) {
        int[] p = pixels(bitmap);
        binarize(bitmap, p, lumas(p), 85);
    }

    /**
     * Spy shot ("spyshot"), for dim, unlit shots: levels stretched (1% clipped at each end), then
     * the shadows lifted with a gamma of 0.6.
     */
    public void n(Bitmap bitmap) {
        int[] p = pixels(bitmap);
        stretch(p, 10, 10);
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = (int) (255 * Math.pow(v / 255.0, 0.6) + 0.5);
        for (int k = 0; k < p.length; k++) p[k] = apply(p[k], lut, lut, lut);
        store(bitmap, p);
    }

    /** Sharpening (OptimizedImage.sharpen): unsharp mask over 3x3, amount/10 of the detail added. */
    public void applyFilter(Bitmap bitmap, int amount, int mode) {
        int w = bitmap.getWidth(), ht = bitmap.getHeight();
        int[] p = pixels(bitmap), out = new int[p.length];
        for (int y = 0; y < ht; y++)
            for (int x = 0; x < w; x++) {
                int c = p[y * w + x], res = c & 0xff000000;
                for (int sh = 0; sh < 24; sh += 8) {
                    int sum = 0, n = 0;
                    for (int yy = Math.max(0, y - 1); yy <= Math.min(ht - 1, y + 1); yy++)
                        for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                            sum += (p[yy * w + xx] >> sh) & 255;
                            n++;
                        }
                    int v = (c >> sh) & 255;
                    res |= clamp(v + (v - sum / n) * amount / 10) << sh;
                }
                out[y * w + x] = res;
            }
        store(bitmap, out);
    }

    /** Pixels darker than percent of the brightness around them become black, the rest white. */
    private static void binarize(Bitmap bitmap, int[] p, int[] lum, int percent) {
        int w = bitmap.getWidth();
        Background bg = new Background(lum, w, bitmap.getHeight());
        for (int k = 0; k < p.length; k++)
            p[k] = grey(p[k], lum[k] * 100 < bg.at(k % w, k / w) * percent ? 0 : 255);
        store(bitmap, p);
    }

    /** Stretches the levels so the darkest low/10 % and the lightest high/10 % are clipped. */
    private static void stretch(int[] p, int low, int high) {
        int[] hist = new int[256];
        for (int c : p) hist[luma(c)]++;
        int lo = 0, hi = 255;
        long n = hist[0];
        while (lo < 254 && n * 1000 <= (long) low * p.length) n += hist[++lo];
        n = hist[255];
        while (hi > lo + 1 && n * 1000 <= (long) high * p.length) n += hist[--hi];
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = clamp((v - lo) * 255 / (hi - lo));
        for (int k = 0; k < p.length; k++) p[k] = apply(p[k], lut, lut, lut);
    }

    /**
     * The paper's brightness around each pixel: the brightest luminance of each block (1/24 of the
     * longer side), widened to the neighbouring blocks, averaged over them, and interpolated.
     */
    private static class Background {
        private final int s, gw, gh;
        private final int[] grid;

        Background(int[] lum, int w, int h) {
            s = Math.max(8, Math.max(w, h) / 24);
            gw = (w + s - 1) / s;
            gh = (h + s - 1) / s;
            int[] max = new int[gw * gh];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int k = (y / s) * gw + x / s;
                    max[k] = Math.max(max[k], lum[y * w + x]);
                }
            grid = new int[gw * gh];
            int[] wide = new int[gw * gh];
            for (int pass = 0; pass < 2; pass++)
                for (int y = 0; y < gh; y++)
                    for (int x = 0; x < gw; x++) {
                        int best = 0, sum = 0, n = 0;
                        for (int yy = Math.max(0, y - 1); yy <= Math.min(gh - 1, y + 1); yy++)
                            for (int xx = Math.max(0, x - 1); xx <= Math.min(gw - 1, x + 1); xx++) {
                                int v = (pass == 0 ? max : wide)[yy * gw + xx];
                                best = Math.max(best, v);
                                sum += v;
                                n++;
                            }
                        if (pass == 0) wide[y * gw + x] = best;
                        else grid[y * gw + x] = Math.max(1, sum / n);
                    }
        }

        int at(int x, int y) {
            float fx = Math.max(0, Math.min(gw - 1, (x + 0.5f) / s - 0.5f));
            float fy = Math.max(0, Math.min(gh - 1, (y + 0.5f) / s - 0.5f));
            int x0 = (int) fx, y0 = (int) fy, x1 = Math.min(gw - 1, x0 + 1), y1 = Math.min(gh - 1, y0 + 1);
            fx -= x0;
            fy -= y0;
            float top = grid[y0 * gw + x0] * (1 - fx) + grid[y0 * gw + x1] * fx;
            float bottom = grid[y1 * gw + x0] * (1 - fx) + grid[y1 * gw + x1] * fx;
            return Math.max(1, (int) (top * (1 - fy) + bottom * fy + 0.5f));
        }
    }

    private static int[] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] p = new int[w * h];
        bitmap.getPixels(p, 0, w, 0, 0, w, h);
        return p;
    }

    private static void store(Bitmap bitmap, int[] p) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (bitmap.isMutable()) {
            bitmap.setPixels(p, 0, w, 0, 0, w, h);
            return;
        }
        // The native library wrote into decoded (immutable) bitmaps too; these take the pixels
        // through a buffer in their own format.
        Bitmap converted = Bitmap.createBitmap(p, w, h, bitmap.getConfig());
        ByteBuffer buffer = ByteBuffer.allocate(converted.getByteCount());
        converted.copyPixelsToBuffer(buffer);
        converted.recycle();
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
    }

    private static int[] lumas(int[] p) {
        int[] lum = new int[p.length];
        for (int k = 0; k < p.length; k++) lum[k] = luma(p[k]);
        return lum;
    }

    private static int luma(int c) {
        return (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255) + 500) / 1000;
    }

    private static int grey(int c, int v) {
        return (c & 0xff000000) | (v << 16) | (v << 8) | v;
    }

    private static int apply(int c, int[] r, int[] g, int[] b) {
        return (c & 0xff000000) | (r[(c >> 16) & 255] << 16) | (g[(c >> 8) & 255] << 8) | b[c & 255];
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int clampTo(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }
}
