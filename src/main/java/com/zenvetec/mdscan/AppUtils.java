package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.zenvetec.mdscanlite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * File, path and app helpers shared by the screens (the code calls it AppUtils and FileUtils).
 * Temporary and shared files live in the cache directory, which FileProvider serves under
 * "<package>.fileprovider" (res/xml/provider_paths.xml).
 */
public abstract class AppUtils {

    private static final String SUPPORT_EMAIL = "support@zenvetec.com";
    /** The manifest's launcher aliases of MainActivity: lite (with purchase offer) and pro. */
    static final String LITE_ALIAS = "com.zenvetec.mdscan.LiteAlias";
    static final String PRO_ALIAS = "com.zenvetec.mdscan.ProAlias";

    // ------------------------------------------------------------------ paths

    /** External cache directory, or the internal one when no external storage is mounted. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null)
            dir = context.getCacheDir();
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getJpgPath(Context context, String name) {
        return getCacheDirectory(context).getPath() + "/" + name + ".jpg";
    }

    public static String getPdfPath(Context context, String name) {
        return getCacheDirectory(context).getPath() + "/" + name + ".pdf";
    }

    public static String getZipPath(Context context, String name) {
        return getCacheDirectory(context).getPath() + "/" + name + ".zip";
    }

    public static String getTxtPath(Context context, String name) {
        return getCacheDirectory(context).getPath() + "/" + name + ".txt";
    }

    private static File getDocsDirectory(Context context) {
        File dir = new File(getCacheDirectory(context), "docs");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /** A path in the cache's docs folder for a file that is about to be shared. */
    public static String getDocsFilePath(Context context, String name) {
        return new File(getDocsDirectory(context), name).getPath();
    }

    /** Like getDocsFilePath, but "title (n)" when "title" is taken. */
    public static String getUniqueDocPath(Context context, String title, String ext) {
        File dir = getDocsDirectory(context);
        return new File(dir, uniqueFileName(dir.getPath(), sanitizeFileName(title), ext) + ext).getPath();
    }

    /** base, or "base (n)" with the lowest n whose dir/name+ext does not exist; without ext. */
    public static String uniqueFileName(String dir, String base, String ext) {
        String name = base;
        for (int n = 1; new File(dir, name + ext).exists(); n++)
            name = base + " (" + n + ")";
        return name;
    }

    /** Replaces the characters that file systems reject (and control characters) with '_'. */
    public static String sanitizeFileName(String name) {
        if (name == null)
            return "";
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
    }

    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The provider's display name, else the last path segment; null when neither is known. */
    public static String getDisplayName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    name = cursor.getString(0);
            } catch (Exception e) {
                name = null;
            }
        }
        if (name == null)
            name = uri.getLastPathSegment();
        return name;
    }

    // ------------------------------------------------------------------ files

    public static boolean copyFile(String src, String dst) {
        if (new File(src).getAbsolutePath().equals(new File(dst).getAbsolutePath()))
            return new File(src).exists();
        File parent = new File(dst).getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the file into the stream and closes the stream. */
    public static boolean copyFileTo(String src, OutputStream out) {
        if (out == null)
            return false;
        try (OutputStream target = out; InputStream in = new FileInputStream(src)) {
            copyStream(in, target);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        out.flush();
    }

    /** Copies an image so that dst is a JPEG: JPEGs byte for byte, other formats re-encoded. */
    public static boolean copyImageFile(String src, String dst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        if (options.outMimeType == null || options.outMimeType.equals("image/jpeg"))
            return copyFile(src, dst);
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null)
            return false;
        boolean ok = saveJpeg(bitmap, dst, 95);
        bitmap.recycle();
        return ok;
    }

    /** Turns the pixels of a shot upright by its EXIF orientation, so crop corners refer to what is seen. */
    public static void prepareShotFile(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            float angle;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: angle = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: angle = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: angle = 270; break;
                default: return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null)
                return;
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap)
                bitmap.recycle();
            saveJpeg(rotated, path, 95);
            rotated.recycle();
        } catch (IOException | OutOfMemoryError e) {
            Log.w("MDScan", "prepareShotFile: " + e);
        }
    }

    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE};

    /** Copies the capture details (date, camera, place) of src's EXIF into the JPEG dst. */
    public static void copyExif(String src, String dst) {
        try {
            ExifInterface from = new ExifInterface(src);
            ExifInterface to = new ExifInterface(dst);
            for (String tag : EXIF_TAGS) {
                String value = from.getAttribute(tag);
                if (value != null)
                    to.setAttribute(tag, value);
            }
            to.saveAttributes();
        } catch (IOException e) {
            Log.w("MDScan", "copyExif: " + e);
        }
    }

    /** The file's text (UTF-8), or "" when it is missing or unreadable. */
    public static String readTextFile(String path) {
        File file = new File(path);
        if (!file.isFile())
            return "";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1)
                text.append(buffer, 0, n);
        } catch (IOException e) {
            return "";
        }
        return text.toString();
    }

    public static boolean writeTextFile(String text, String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(text == null ? "" : text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deletePath(String path) {
        deleteTree(new File(path));
    }

    public static void deleteDirectory(String path) {
        deleteTree(new File(path));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    /** The newest modification time of the file or of anything under the folder. */
    public static long getLatestModified(File file) {
        long latest = file.lastModified();
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                latest = Math.max(latest, getLatestModified(child));
        return latest;
    }

    /**
     * Saves a shared stream into the cache's docs folder as name plus the extension of its MIME
     * type, and returns the path.
     */
    public static String saveStreamToDocs(Context context, InputStream in, String mimeType, String name) throws IOException {
        String ext = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String base = sanitizeFileName(name == null || name.length() == 0 ? "document" : name);
        String path = getDocsFilePath(context, ext == null ? base : base + "." + ext);
        try (OutputStream out = new FileOutputStream(path)) {
            copyStream(in, out);
        } finally {
            in.close();
        }
        return path;
    }

    // ------------------------------------------------------------------ images

    public static Point getImageSizeFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    public static Point getImageSize(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /** Horizontal and vertical resolution from the image's EXIF data, 72 dpi when it has none. */
    public static PointF getImageDpi(Context context, Uri uri) {
        PointF dpi = new PointF(72, 72);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                return dpi;
            ExifInterface exif = new ExifInterface(in);
            double x = exif.getAttributeDouble(ExifInterface.TAG_X_RESOLUTION, 0);
            double y = exif.getAttributeDouble(ExifInterface.TAG_Y_RESOLUTION, 0);
            // Unit 3 is centimetres.
            double perInch = exif.getAttributeInt(ExifInterface.TAG_RESOLUTION_UNIT, 2) == 3 ? 2.54 : 1;
            if (x > 0)
                dpi.x = (float) (x * perInch);
            if (y > 0)
                dpi.y = (float) (y * perInch);
        } catch (IOException e) {
            Log.w("MDScan", "getImageDpi: " + e);
        }
        return dpi;
    }

    /** Decodes the image with its colours as they are (filter: dithered). Null when it can't be decoded. */
    public static Bitmap loadBitmap(Context context, String path, boolean filter) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inDither = filter;
        return BitmapFactory.decodeFile(path, options);
    }

    /** True when (a grid of samples of) every pixel has equal red, green and blue, within 8. */
    public static boolean isGrayscale(Bitmap bitmap) {
        if (bitmap == null)
            return false;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int stepX = Math.max(1, w / 64), stepY = Math.max(1, h / 64);
        for (int y = 0; y < h; y += stepY)
            for (int x = 0; x < w; x += stepX) {
                int c = bitmap.getPixel(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                if (Math.abs(r - g) > 8 || Math.abs(g - b) > 8 || Math.abs(r - b) > 8)
                    return false;
            }
        return true;
    }

    /** A grey copy: each pixel's luminance (the weights of ColorMatrix.setSaturation(0)), alpha kept. */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int v = (int) (0.213f * ((c >> 16) & 0xff) + 0.715f * ((c >> 8) & 0xff) + 0.072f * (c & 0xff));
            pixels[i] = (c & 0xff000000) | v << 16 | v << 8 | v;
        }
        Bitmap gray = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        gray.setPixels(pixels, 0, w, 0, 0, w, h);
        return gray;
    }

    private static boolean saveJpeg(Bitmap bitmap, String path, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ device and app state

    /** Connected through Wi-Fi (the connection the "Wi-Fi only" settings ask for). */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return DriveBackupHelper.isPlayServicesAvailable(context);
    }

    /** Yandex sign-in can work: the manifest carries the Yandex client id. */
    public static boolean isFeatureEnabled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object id = info.metaData == null ? null : info.metaData.get("com.yandex.auth.CLIENT_ID");
            return id != null && id.toString().length() > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLatinScriptLocale() {
        return "Latn".equals(LocaleScript.getScript(Locale.getDefault()));
    }

    public static boolean isPortrait(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Keeps the activity in its current orientation (while a dialog or a job runs). */
    public static void lockOrientation(Context context) {
        if (context instanceof Activity)
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Context context) {
        if (context instanceof Activity)
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Pads the toolbar by the status bar height, keeping its own top padding. */
    public static void installInsetsListener(View toolbar) {
        final int top = toolbar.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(v.getPaddingLeft(), top + bars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
    }

    // ------------------------------------------------------------------ activities

    /** Starts for a result through the host's own launcher, so the result comes back by request code. */
    public static void startActivityForResultCompat(Activity activity, Intent intent, int requestCode) {
        if (activity instanceof ActivityMDScan)
            ((ActivityMDScan) activity).startActivityWithRequest(intent, requestCode);
        else if (activity instanceof FragmentActivityMDScan)
            ((FragmentActivityMDScan) activity).startActivityForRequest(intent, requestCode);
        else
            activity.startActivityForResult(intent, requestCode);
    }

    public static void startFragmentForResultCompat(Fragment fragment, Intent intent, int requestCode) {
        if (fragment instanceof DocumentScanFragment)
            ((DocumentScanFragment) fragment).launchIntent(intent, requestCode);
        else if (fragment instanceof ScannerFragment)
            ((ScannerFragment) fragment).launchWithRequest(intent, requestCode);
        else
            fragment.startActivityForResult(intent, requestCode);
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /** The launcher shows the pro entry of the app. */
    public static void switchToProAlias(Activity activity) {
        setLauncherAlias(activity, PRO_ALIAS, LITE_ALIAS);
    }

    /** The launcher shows the lite entry of the app. */
    public static void enableMainActivity(Activity activity) {
        setLauncherAlias(activity, LITE_ALIAS, PRO_ALIAS);
    }

    private static void setLauncherAlias(Context context, String enable, String disable) {
        PackageManager pm = context.getPackageManager();
        ComponentName on = new ComponentName(context.getPackageName(), enable);
        ComponentName off = new ComponentName(context.getPackageName(), disable);
        if (pm.getComponentEnabledSetting(on) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            pm.setComponentEnabledSetting(on, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        if (pm.getComponentEnabledSetting(off) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
            pm.setComponentEnabledSetting(off, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void openHelpPage(Activity activity, String page) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra("com.zenvetec.MDScan.helppage", page);
        activity.startActivity(intent);
    }

    public static void showAboutDialog(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_text, version == null ? "" : version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Tells that the feature needs the full version and offers to buy it. */
    public static void showFeatureLockDialog(final Activity activity, int featureId) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.feature_locked_text)
                .setPositiveButton(R.string.buy_full_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BuyPrompt.show(activity, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static Intent supportMail(Activity activity, String body) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + version
                + " (" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ")");
        if (body != null)
            intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static void sendSupportEmail(Activity activity) {
        startMail(activity, supportMail(activity, null));
    }

    /** Mails the memory manager's report to support. */
    public static void sendEmailWithLog(Activity activity, String log) {
        startMail(activity, supportMail(activity, log));
    }

    private static void startMail(Activity activity, Intent intent) {
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.support)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void shareLink(Activity activity, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /** Anonymous Firebase sign-in for the cloud OCR; a failure is shown when showErrors is set. */
    public static void signInAnonymously(final Activity activity, final boolean showErrors) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null)
            return;
        auth.signInAnonymously().addOnCompleteListener(activity, task -> {
            if (!task.isSuccessful() && showErrors) {
                Exception e = task.getException();
                Toast.makeText(activity, e == null ? activity.getString(R.string.service_unavailable)
                        : e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    // ------------------------------------------------------------------ permission-gated actions
    // (the old settings screen and documents list call these; PermissionHelper runs each action
    // once its permissions are granted, and the host forwards the permission result back here)

    public static boolean handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        return PermissionHelper.handleActivityPermissionResult(activity, requestCode, permissions, grantResults);
    }

    public static boolean handlePermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        return PermissionHelper.handleFragmentPermissionResult(fragment, requestCode, permissions, grantResults);
    }

    public static void importImages(Fragment fragment, View anchor) {
        PermissionHelper.requestExportPermissionForFragment(fragment, anchor);
    }

    /** Imports a PDF; folderId goes on to PdfExporter as the initial document name argument. */
    public static void importPdf(Fragment fragment, View anchor, String folderId) {
        PermissionHelper.requestStoragePermissionForFragmentFile(fragment, anchor, folderId);
    }

    public static void startCamera(Fragment fragment, View anchor) {
        PermissionHelper.requestCameraPermissionForFragment(fragment, anchor);
    }

    /** Opens the OCR language download once storage access is granted. */
    public static void showOcrInstaller(Activity activity, View anchor) {
        PermissionHelper.requestSyncPermission(activity, anchor);
    }

    /** The user turned data collection on: store it and ask for the permissions it uses. */
    public static void enableRaltaTia(Activity activity, View anchor) {
        SettingsPrefs.setRaltaTia(activity, true);
        PermissionHelper.requestBootPermissions(activity, anchor);
    }

    // ------------------------------------------------------------------ cleanup

    /** Empties the external cache (shared copies, exports), as on leaving the app. */
    public static void clearExternalCache(Activity activity) {
        File dir = activity.getExternalCacheDir();
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
    }

    /**
     * Deletes the temporary JPEG, PDF, ZIP and text files from the cache, but the camera's
     * shot.jpg, which processPendingShot may still pick up.
     */
    public static void cleanTempFiles(Activity activity) {
        File[] files = getCacheDirectory(activity).listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || name.equals("shot.jpg"))
                continue;
            if (name.endsWith(".jpg") || name.endsWith(".pdf") || name.endsWith(".zip") || name.endsWith(".txt"))
                file.delete();
        }
    }

    // ------------------------------------------------------------------ folder confirmation

    /**
     * Runs onAccepted at once for a folder in the app's storage; for any other folder it first
     * asks the user to confirm (the app does not own it: files there are not removed with the
     * app, and access may be lost).
     */
    public abstract static class OwnedAlertBase {
        public OwnedAlertBase(final Activity activity, boolean inAppStorage) {
            if (inAppStorage) {
                onAccepted(activity);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.folder_not_owned)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAccepted(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        abstract void onAccepted(Activity activity);
    }
}
