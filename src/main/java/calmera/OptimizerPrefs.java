/*
 * Reads and writes the optimizer settings in the app's default SharedPreferences under keys
 * starting with "jpo_". Each getter supplies its own default when the key is absent. Output width
 * and height are not stored directly: they are derived from a stored size index by looking up an
 * entry of the R.array.sizes resource and splitting it on "x". The gallery-location and folder
 * setters use apply(), which writes in the background, while the noise-reduction, output-size and
 * quality setters use commit(), which writes synchronously.
 */
package calmera;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zenvetec.mdscanlite.R;

public abstract class OptimizerPrefs {

    public static String getGalleryLocation(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String loc = prefs.getString("jpo_gallery_location", "Optimized JPEGs");
        return loc;
    }

    /**
     * Returns null when no folder has been stored, so callers must handle that case; otherwise the
     * stored string is parsed back into a Uri.
     */
    public static Uri getJpegDir(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String loc = prefs.getString("jpo_jpegdir", null);
        return loc == null ? null : Uri.parse(loc);
    }

    public static boolean isNoiseReduction(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean r = prefs.getBoolean("jpo_noisereduction", true);
        return r;
    }

    /**
     * Index 0 returns -1 instead of a height. Any other index selects an entry of R.array.sizes
     * written as "WIDTHxHEIGHT", so "1920x1080" gives 1080. An entry without "x" throws
     * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
     */
    public static int getSizeHeight(Context ctx) {
        int index = getOutputSizeIndex(ctx);
        if (index == 0)
            return -1;

        String sizes[] = ctx.getResources().getStringArray(R.array.sizes);
        String sizeinfo = sizes[index];
        int height = 0;
        String s1[] = sizeinfo.split("x");
        height = Integer.parseInt(s1[1]);
        return height;
    }

    public static int getOutputSizeIndex(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int r = prefs.getInt("jpo_outputsize", 0);
        return r;
    }

    /**
     * Same lookup as getSizeHeight but takes the part before "x", so "1920x1080" gives 1920; index
     * 0 returns -1.
     */
    public static int getSizeWidth(Context ctx) {
        int index = getOutputSizeIndex(ctx);
        if (index == 0)
            return -1;
        String sizes[] = ctx.getResources().getStringArray(R.array.sizes);
        String sizeinfo = sizes[index];
        int width = 0;
        String s1[] = sizeinfo.split("x");
        width = Integer.parseInt(s1[0]);
        return width;
    }

    /**
     * Defaults to 95 when no quality has been saved.
     */
    public static int getQuality(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int r = prefs.getInt("jpo_quality", 95);
        return r;
    }

    public static boolean isPreserveExif(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean r = prefs.getBoolean("jpo_preserveexif", false);
        return r;
    }

    public static void setGalleryLocation(Context ctx, String loc) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("jpo_gallery_location", loc);
        editor.apply();
    }

    public static void setJpegDir(Context ctx, Uri dir) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // A null Uri stores null, which getJpegDir reads back as null.
        editor.putString("jpo_jpegdir", dir == null ? null : dir.toString());
        editor.apply();
    }

    public static void setNoiseReduction(Context ctx, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("jpo_noisereduction", value);
        editor.commit();
    }

    public static void setOutputSize(Context ctx, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putInt("jpo_outputsize", value);
        editor.commit();
    }

    public static void setQuality(Context ctx, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putInt("jpo_quality", value);
        editor.commit();
    }

}
