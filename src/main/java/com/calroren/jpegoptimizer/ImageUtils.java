package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers of the optimizer: sizes, copies, names, EXIF and the gallery pick.
 */
@SuppressWarnings("deprecation")
public abstract class ImageUtils {
    /** Request code of the gallery pick that prepare starts and onPickResult handles. */
    static final int PICK_IMAGES = 1310;

    /**
     * The host of the queue (JpegOptimizerActivity). OptimizedImage, FileQueue and PermissionHelper
     * report through it when the context they were given implements it.
     */
    public interface ImageCallback {
        boolean isLocked();

        boolean isMultiSelect();

        void onIndexSelected(int index);

        void onIndexRemoved(int index);

        void onFinished();

        void onScrollTo(int index);

        void setOptimizing(boolean optimizing);

        void showMessage(String message);
    }

    /**
     * For example 512 gives "512 B", 2048 gives "2 KB" and 1572864 gives "1.5 MB".
     */
    public static String formatSize(long size) {
        if (size < 1024)
            return size + " B";
        if (size < 1024 * 1024)
            return String.format(Locale.US, "%.0f KB", size / 1024.0);
        return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
    }

    /**
     * Width and height as the image is shown, after its EXIF rotation, so that they match the
     * bitmap loadSource returns; {0, 0} when the image cannot be read.
     */
    public static int[] getImageSize(Uri uri, Context context) {
        int[] size = new int[]{0, 0};
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            size[0] = options.outWidth;
            size[1] = options.outHeight;
        } catch (Throwable e) {
            return size;
        }
        float rotation = getRotation(uri, context);
        if (rotation == 90 || rotation == 270) {
            int w = size[0];
            size[0] = size[1];
            size[1] = w;
        }
        return size;
    }

    public static boolean copyUri(Context context, Uri from, Uri to) {
        try {
            InputStream in = context.getContentResolver().openInputStream(from);
            OutputStream out;
            try {
                out = context.getContentResolver().openOutputStream(to);
            } catch (Throwable e) {
                if (in != null)
                    in.close();
                throw e;
            }
            copyStream(in, out);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean copyFile(String from, String to) {
        try {
            FileInputStream in = new FileInputStream(from);
            FileOutputStream out;
            try {
                out = new FileOutputStream(to);
            } catch (Throwable e) {
                in.close();
                throw e;
            }
            copyStream(in, out);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The name the provider gives the image, or the last segment of its path. With jpg the
     * extension becomes ".jpg", since the copy is a JPEG: "scan.png" gives "scan.jpg".
     */
    public static String getDisplayName(Uri uri, Activity activity, boolean jpg) {
        String name = null;
        try {
            Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst())
                    name = c.getString(0);
                c.close();
            }
        } catch (Throwable e) {
        }
        if (name == null)
            name = uri.getLastPathSegment();
        if (name == null)
            name = "image";
        if (jpg) {
            int dot = name.lastIndexOf('.');
            name = (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
        }
        return name;
    }

    /**
     * The file of that name in the folder, or, if it exists, "base (1).jpg", "base (2).jpg" and
     * so on, as OptimizedImage names its copies in a document tree.
     */
    public static File uniqueFile(String name, String folder) {
        File file = new File(folder, name);
        if (!file.exists())
            return file;
        String base = name;
        int dot = name.lastIndexOf(".");
        if (dot >= 0)
            base = name.substring(0, dot);
        for (int i = 1; ; i++) {
            file = new File(folder, base + " (" + i + ").jpg");
            if (!file.exists())
                return file;
        }
    }

    /** The tags a re-encoded copy keeps: its pixels are already upright and may be resized. */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_ARTIST,
            ExifInterface.TAG_COPYRIGHT, ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
    };

    /**
     * Copies the source's EXIF data into the JPEG file at path. Orientation and pixel sizes are
     * not copied, since the re-encoded image is upright and may be smaller.
     */
    public static void copyExifFrom(Activity activity, Uri source, String path) {
        try {
            InputStream is = activity.getContentResolver().openInputStream(source);
            ExifInterface from = new ExifInterface(is);
            is.close();
            ExifInterface to = new ExifInterface(path);
            for (String tag : EXIF_TAGS) {
                String value = from.getAttribute(tag);
                if (value != null)
                    to.setAttribute(tag, value);
            }
            to.saveAttributes();
        } catch (Throwable e) {
        }
    }

    /**
     * Clockwise degrees (0, 90, 180 or 270) by which the image must be turned to stand upright,
     * from its EXIF orientation; 0 when it has none.
     */
    public static float getRotation(Uri uri, Context context) {
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(is);
            is.close();
            return exif.getRotationDegrees();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Lets the user pick JPEG images to add to the queue; onPickResult receives them.
     */
    public static void prepare(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, PICK_IMAGES);
    }

    /**
     * Queues the images of a pick that prepare started, as PermissionHelper queues the pages.
     *
     * @return false for any other request, which the caller then handles itself.
     */
    public static boolean onPickResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGES)
            return false;
        if (resultCode != Activity.RESULT_OK || data == null)
            return true;
        ClipData clip = data.getClipData();
        int count = clip != null ? clip.getItemCount() : (data.getData() != null ? 1 : 0);
        for (int i = 0; i < count; i++) {
            Uri uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
            FileQueue.getInstance().addFile(uri, activity);
            if (activity instanceof ImageCallback)
                ((ImageCallback) activity).setOptimizing(false);
        }
        if (activity instanceof ImageCallback)
            ((ImageCallback) activity).onFinished();
        return true;
    }
}
