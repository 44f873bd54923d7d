/*
 * Builds PageTemplate objects for fixed document sizes given in inches, each combined with the
 * paper size stored in SettingsPrefs. A custom size is read from settings instead of a constant.
 * createPaperSize passes the paper's two dimensions and the document's width and height to
 * PageTemplate, in that order.
 */
package com.zenvetec.mdscan;

import android.content.Context;

public abstract class PaperSizes {

    /**
     * Reads the paper size into size[0] and size[1] before passing it on with the document's width
     * and height.
     */
    private static PageTemplate createPaperSize(Context context, float w, float h) {
        float size[] = new float[2];
        SettingsPrefs.loadPaperSize(context, size);
        return new PageTemplate(context, size[0], size[1], w,h);
    }

    public static PageTemplate getCustomSize(Context context) {
        float[] size = new float[2];

        // Loads the user's custom document width and height into size[0] and size[1].
        SettingsPrefs.loadCustomDocSize(context, size);
        return createPaperSize(context, size[0], size[1]);
    }


    public static PageTemplate getPhotoSize(Context context) {
        final float size[] = new float[]{2.913f, 4.134f}; // 74mm x 105mm
        return createPaperSize(context,  size[0], size[1]);
    }

    public static PageTemplate getCardSize(Context context) {
        // Width is larger than height here, so the card is laid out landscape, unlike the photo
        // and compact sizes.
        final float size[] = new float[]{3.37f, 2.125f}; // 85.6mm x 54mm
        return createPaperSize(context,  size[0], size[1]);
    }

    public static PageTemplate getCompactSize(Context context) {
        final float size[] = new float[]{3.5f, 4.9f}; // about 89 x 124mm
        return createPaperSize(context,  size[0], size[1]);
    }

    public static PageTemplate getWideSize(Context context) {
        // Same height as the compact size, but about twice as wide.
        final float size[] = new float[]{6.9f, 4.9f}; // about 175 x 124mm
        return createPaperSize(context,  size[0], size[1]);
    }

}
