/*
 * Saves and reads the app's user settings through Android's SharedPreferences with static getters
 * and setters; the accessors look the preferences up on every call, and the class keeps no fields
 * of its own. Many values are small codes, some kept as strings and parsed with Integer.parseInt,
 * and the getters turn them into enums, JPEG quality numbers, sizes in inches, file names or
 * folder paths, with a default when a key is missing. Several defaults and results also depend on
 * device checks such as Android version, processor count, region, locale script, scoped storage
 * and Play services. A few calls depend on order: initCameraApi and initOcrEngine seed first-run
 * values, setWhatShare chooses the key that setShareIntentValue writes, and
 * ensureAutosaveFolderName decides what getAutosaveFolderName returns when no name was set.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Declared abstract and holding only static methods, so it is used through the class name. The key
 * string in each getter and setter pair must stay identical: renaming one leaves values saved
 * under the old key unread, and the getter then returns its default.
 */
public abstract class SettingsPrefs {

    /**
     * The stored codes do not follow the declaration order. CAMERA_APIX is declared first but
     * saved as "3", so persistence goes through the explicit mappings in getCameraApi and
     * setCameraApi. Relying on ordinal() would read back the wrong constant, and adding or
     * reordering constants needs both mappings updated.
     */
    public enum CameraApi {
        CAMERA_APIX,
        CAMERA_API2,
        CAMERA_API1,
        CAMERA_SYSTEM,
        CAMERA_SCANNER,
        CAMERA_UNDEFINED,
    }

    /**
     * Always returns false. The context is accepted but never read, and the annotation silences
     * the unused-parameter warning.
     */
    public static boolean isUnsupportedFeature(@SuppressWarnings("unused") Context context) {
        return false;
    }

    /**
     * Returns false until setGdpr has stored a value.
     */
    public static boolean isGdpr(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gdpr", false);
    }

    /**
     * commit() writes synchronously on the calling thread and returns a success flag, which is
     * ignored here. Many setters below use commit(); others use apply(), which updates the
     * in-memory values at once and writes to disk in the background.
     */
    public static void setGdpr(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("gdpr", value);
        editor.commit();
    }

    /**
     * Returns -1 when nothing has been stored under this key.
     */
    public static int getGdprConsent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("gdprconsent", -1);
    }

    public static void setGdprConsent(Context context, int v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("gdprconsent", v);
        editor.commit();
    }

    /**
     * One-way flag: in this class, only markCam2WarningShown writes it, and always as true, so
     * once recorded it keeps reading true.
     */
    public static boolean isCam2WarningShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cam2warningshown", false);
    }

    public static void markCam2WarningShown(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("cam2warningshown", true);
        editor.commit();
    }

    /**
     * Chooses the camera backend on first run. It stores a value only when getCameraApi reports
     * CAMERA_UNDEFINED, meaning the key is missing (so its "5" default applies) or holds an
     * unknown code. On Android 10 (API level 29, Q) or later, when CameraUtils.hasAllPermissions
     * is true, it stores CAMERA_API2; otherwise it stores CAMERA_API1. Once a choice is stored,
     * this method leaves it alone, so permissions granted later do not move an API1 choice to
     * API2.
     */
    static void initCameraApi(Context context) {
        CameraApi v = getCameraApi(context);
        if (v == CameraApi.CAMERA_UNDEFINED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && CameraUtils.hasAllPermissions(context))
                setCameraApi(context, CameraApi.CAMERA_API2);
            else
                setCameraApi(context, CameraApi.CAMERA_API1);
        }
    }

    /**
     * Separate boolean key that getCameraApi does not consult, so in this class the two settings
     * are independent.
     */
    public static boolean isUseOldCamera(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useoldcamera", false);
    }

    /**
     * The key holds a string code from "0" to "4". The "5" default and any unrecognized string
     * both yield CAMERA_UNDEFINED, which is the signal initCameraApi waits for. Example: a stored
     * "3" returns CAMERA_APIX, and "1" returns CAMERA_API2.
     */
    public static CameraApi getCameraApi(Context context) {
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString("camera_api", "5");
        if (s.equals("0"))
            return CameraApi.CAMERA_API1;
        else if (s.equals("1"))
            return CameraApi.CAMERA_API2;
        else if (s.equals("2"))
            return CameraApi.CAMERA_SYSTEM;
        else if (s.equals("3"))
            return CameraApi.CAMERA_APIX;
        else if (s.equals("4"))
            return CameraApi.CAMERA_SCANNER;
        else
            return CameraApi.CAMERA_UNDEFINED;
    }

    /**
     * Inverse of the mapping in getCameraApi. CAMERA_UNDEFINED falls to the default branch and is
     * stored as "0", so afterwards getCameraApi returns CAMERA_API1, not UNDEFINED. A null
     * argument throws NullPointerException at the switch. The write uses apply(), so disk
     * persistence is asynchronous, but later reads in this process see the new value at once.
     */
    public static void setCameraApi(Context context, CameraApi v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String s;
        switch (v) {
            case CAMERA_API1:
                s = "0";
                break;
            case CAMERA_API2:
                s = "1";
                break;
            case CAMERA_SYSTEM:
                s = "2";
                break;
            case CAMERA_APIX:
                s = "3";
                break;
            case CAMERA_SCANNER:
                s = "4";
                break;
            default:
                s = "0";
                break;
        }
        editor.putString("camera_api", s);
        editor.apply();
    }

    /**
     * Returns an empty string when no mode has been stored; the string is passed through
     * unchanged, with no check of its contents.
     */
    public static String getFlashMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("flashmode", "");
    }

    public static void setFlashMode(Context context, String mode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("flashmode", mode);
        editor.commit();
    }

    /**
     * Builds a page name from the int mode read by getDefaultJpegName. Mode 0 or any unknown value
     * gives "Scan N". Modes 1 and 4 append the current date in parentheses, as yy.MM.dd or
     * dd.MM.yy. Modes 2, 3 and 5 use only the current timestamp. Example: imageNumber 7 with mode
     * 4 gives "Scan 7(" + today as dd.MM.yy + ")". The timestamp modes have one-second resolution,
     * so two calls within the same second return the same name.
     */
    public static String getScanName(Context context, int imageNumber) {

        String defaultName;

        switch (getDefaultJpegName(context)) {
            case 0:
            default:
                defaultName = "Scan " + Integer.toString(imageNumber);
                break;
            case 2:
                // Locale.US keeps the digits ASCII on any device locale. A new formatter per call
                // means no SimpleDateFormat instance, a class that is not thread-safe, is shared
                // between callers.
                defaultName = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
                break;
            case 3:
                defaultName = new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US).format(new Date());
                break;
            case 4: {
                String ds = new SimpleDateFormat("dd.MM.yy", Locale.US).format(new Date());
                defaultName = "Scan " + Integer.toString(imageNumber) + "(" + ds + ")";
            }
            break;
            case 5:
                defaultName = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US).format(new Date());
                break;
            case 1: {
                String ds = new SimpleDateFormat("yy.MM.dd", Locale.US).format(new Date());
                defaultName = "Scan " + Integer.toString(imageNumber) + "(" + ds + ")";
            }
            break;
        }
        return defaultName;
    }

    /**
     * Same naming modes as getScanName, but the mode comes from the string key "default_name"
     * parsed with Integer.parseInt. A stored non-numeric value therefore throws
     * NumberFormatException instead of reaching the default branch. The switch duplicates the one
     * in getScanName, so a change to one naming mode has to be repeated there to keep both names
     * alike.
     */
    public static String getDefaultFileName(Context context, int imageNumber) {

        String defaultName;

        switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("default_name", "0"))) {
            case 0:
            default:
                defaultName = "Scan " + Integer.toString(imageNumber);
                break;
            case 2:
                defaultName = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
                break;
            case 3:
                defaultName = new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US).format(new Date());
                break;
            case 4: {
                String ds = new SimpleDateFormat("dd.MM.yy", Locale.US).format(new Date());
                defaultName = "Scan " + Integer.toString(imageNumber) + "(" + ds + ")";
            }
            break;
            case 5:
                defaultName = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US).format(new Date());
                break;
            case 1: {
                String ds = new SimpleDateFormat("yy.MM.dd", Locale.US).format(new Date());
                defaultName = "Scan " + Integer.toString(imageNumber) + "(" + ds + ")";
            }
            break;
        }
        return defaultName;
    }

    /**
     * Share-kind index as mapped in getShareIntentKey (0 pdf, 1 jpeg, 2 zip, 3 text); returns 0
     * when unset.
     */
    private static int getWhatShare(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("what_share", 0);
    }

    /**
     * Call this before setShareIntentValue, because that method picks its target key from the
     * value stored here; commit() makes the choice durable before returning.
     */
    static void setWhatShare(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("what_share", value).commit();
    }

    /**
     * Any value outside 0 to 3, negatives included, keeps the initial "pdf_share_intent", so
     * unknown kinds share the PDF slot. Example: what_share 2 yields "zip_share_intent".
     */
    private static String getShareIntentKey(Context context) {

        int whatShare = getWhatShare(context);
        String s = "pdf_share_intent";
        if (whatShare == 0)
            s = "pdf_share_intent";
        else if (whatShare == 1)
            s = "jpeg_share_intent";
        else if (whatShare == 2)
            s = "zip_share_intent";
        else if (whatShare == 3)
            s = "text_share_intent";
        return s;
    }

    /**
     * Writes the value under the key for whichever share kind setWhatShare last saved, so one
     * string is kept per kind and a value meant for one kind lands in another if the kind was not
     * set first.
     */
    public static void setShareIntentValue(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String key = getShareIntentKey(context);
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Defaults to true, so the behaviour is on until a false value is stored.
     */
    public static boolean isSwipeToDel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("swipe_to_del", true);
    }


    /**
     * Reads the key "backasup", which is separate from the "nobackup" key read by isNoBackup; the
     * two flags are stored independently.
     */
    public static boolean isBackup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("backasup", false);
    }


    /**
     * Maps the stored string code to a JPEG quality on the 0 to 100 scale: "1" gives 50, "2" gives
     * 30, and "0" or any other number gives 85. A non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getQuality(Context context) {
        int jpegQuality;
        switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("quality", "0"))) {
            case 0:
            default:
                jpegQuality = 85;
                break;
            case 1:
                jpegQuality = 50;
                break;
            case 2:
                jpegQuality = 30;
                break;
        }
        return jpegQuality;
    }

    /**
     * The stored value is either "0" or an entry of the form "WxH", and only the number before the
     * first "x" is returned. Example: "1600x1200" splits into "1600" and "1200" and yields 1600,
     * while "0" yields 0.
     */
    public static int getImageSize(Context context) {
        final String imagesize_intent_name = "imagesize";
        int iSize;
        String sSize = PreferenceManager.getDefaultSharedPreferences(context).getString(imagesize_intent_name, "0");
        if (sSize.equals("0"))
            iSize = 0;
        else {
            // The length check covers a value such as "x": String.split drops trailing empty
            // strings, and here it returns an empty array.
            String[] sa = sSize.split("x");
            if (sa.length > 0)
                iSize = Integer.parseInt(sa[0]);
            else
                iSize = 0;
        }
        return iSize;
    }

    /**
     * Snaps a requested width to an entry of R.array.imagesizes, parsed the same "WxH" way. The
     * array needs at least one entry, ordered from largest to smallest leading number, for the
     * bracket test to hold. The result is the smallest entry not below the request, clamped to the
     * first and last entries. Example with leading numbers 2000, 1600, 1200: 2500 stores the 2000
     * entry, 1700 stores 2000, 1600 stores 1600, and 900 stores 1200.
     */
    public static void setImageSize(Context context, int size) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String[] values = context.getResources().getStringArray(R.array.imagesizes);
        int sz = size;
        // A request above the largest entry is clamped to that entry; an empty array would make
        // values[0] throw ArrayIndexOutOfBoundsException.
        if (sz > Integer.parseInt(values[0].split("x")[0])) {
            editor.putString("imagesize", values[0]);
            editor.commit();
            return;
        }
        // The loop stops one short of the end because each step compares an entry with its
        // successor: s1 >= size > s2 selects entry i.
        for (int i = 0; i < values.length - 1; i++) {
            int s1 = Integer.parseInt(values[i].split("x")[0]);
            int s2 = Integer.parseInt(values[i + 1].split("x")[0]);
            if (sz <= s1 && sz > s2) {
                editor.putString("imagesize", values[i]);
                editor.commit();
                return;
            }
        }
        // Reached when no bracket matched, meaning the request is at or below the last entry's
        // number, so the smallest entry is stored.
        editor.putString("imagesize", values[values.length - 1]);
        editor.commit();
    }

    /**
     * Stored as an int, unlike the string-coded "default_name" read by getDefaultFileName;
     * getScanName switches on this value.
     */
    public static int getDefaultJpegName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("default_jpeg_name", 0);
    }

    /**
     * Returns a fixed folder name until setWebdavFolder stores another; that setter uses apply(),
     * so the write is asynchronous.
     */
    public static String getWebdavFolder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("webdav_folder", "MDScan Files");
    }

    public static void setWebdavFolder(Context context, String s) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("webdav_folder", s);
        editor.apply();
    }

    public static boolean isAutosaveWebdav(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_webdav", false);
    }

    /**
     * Returns true whenever StorageHelper.isScopedStorageAvailable() does, without reading the
     * stored flag. The "nobackup" choice matters only where that check is false.
     */
    public static boolean isNoBackup(Context context) {
        if (StorageHelper.isScopedStorageAvailable()) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nobackup", false);
    }

    public static boolean isNotStoreOriginal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notstoreoriginal", false);
    }

    public static boolean isCameraGrid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("camera_grid", false);
    }

    public static void setCameraGrid(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("camera_grid", value);
        editor.apply();
    }

    public static boolean isCropPdfPaper(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("croppdfpaper", false);
    }

    public static boolean isCameraLevel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("camera_level", false);
    }

    public static void setCameraLevel(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("camera_level", value);
        editor.apply();
    }

    /**
     * Defaults to true when never stored, as do isAutoSelect and isMagnifier below.
     */
    public static boolean isUse24Bit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use24bit", true);
    }

    public static boolean isAutoSelect(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoselect", true);
    }

    public static boolean isMagnifier(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("magnifier", true);
    }

    public static void setMagnifier(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("magnifier", v);
        editor.commit();
    }

    /**
     * Returns 1 when unset; values are neither range-checked here nor in setPreset.
     */
    public static int getPreset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("preset", 1);
    }

    public static void setPreset(Context context, int preset) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("preset", preset);
        editor.commit();
    }

    /**
     * The fallback depends on the device: AppEnvironment.getProcessorCount() of 1 or less gives 0,
     * and more gives 1. The fallback applies only while nothing is stored, so a value saved by
     * setReeditPreset wins on any device. Example: on a 4-core device with nothing saved, the
     * result is 1.
     */
    public static int getReeditPreset(Context context) {
        int defVal;
        if (AppEnvironment.getProcessorCount() <= 1)
            defVal = 0;
        else
            defVal = 1;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("reeditpreset", defVal);
    }

    public static void setReeditPreset(Context context, int preset) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("reeditpreset", preset);
        editor.commit();
    }

    public static int getReeditCropVal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("reeditcropval", 1);
    }

    public static void setReeditCropVal(Context context, int i) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("reeditcropval", i);
        editor.commit();
    }

    /**
     * Same processor-count fallback as getReeditPreset, kept under its own key, so the re-edit and
     * batch presets can differ.
     */
    public static int getBatchPreset(Context context) {
        int defVal;
        if (AppEnvironment.getProcessorCount() <= 1)
            defVal = 0;
        else
            defVal = 1;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("batchpreset", defVal);
    }

    public static void setBatchPreset(Context context, int preset) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("batchpreset", preset);
        editor.commit();
    }

    public static boolean isBatchSpyMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batchspymode", false);
    }

    public static void setBatchSpyMode(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("batchspymode", value);
        editor.commit();
    }

    /**
     * Stored as a decimal string (setUiLayout writes Integer.toString) and parsed back, so the
     * pair round-trips any int. Returns -1 when nothing was stored; a non-numeric stored string
     * throws NumberFormatException.
     */
    public static int getUiLayout(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ui_layout", "-1"));
    }

    public static void setUiLayout(Context context, int i) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ui_layout", Integer.toString(i));
        editor.commit();
    }

    /**
     * The fallback is 0 when RegionConfig.getCurrent() == RegionConfig.defaultRegion and 1
     * otherwise. loadPaperSize uses the same region test to choose between the metric and imperial
     * paper keys, so on a fresh install the units and the paper list follow the same region. A
     * stored value overrides the fallback.
     */
    public static int getUnits(Context context) {
        int defVal;
        if (RegionConfig.getCurrent() == RegionConfig.defaultRegion)
            defVal = 0;
        else
            defVal = 1;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("units", defVal);
    }

    public static void setUnits(Context context, int units) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("units", units);
        editor.commit();
    }

    public static void setHomeMail(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("home_mail", value);
        editor.commit();
    }

    /**
     * Returns an empty string when no address has been stored.
     */
    public static String getHomeMail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("home_mail", "");
    }

    public static void setHomeMailText(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("home_mail_text", value);
        editor.commit();
    }

    /**
     * The fallback is rebuilt on each call from the created_with and app_name resources joined by
     * a space, so it follows the current locale until a text is stored. String concatenation keeps
     * only the plain text of those CharSequence values.
     */
    public static String getHomeMailText(Context context) {
        String defVal = context.getText(R.string.created_with) + " " + context.getText(R.string.app_name);
        return PreferenceManager.getDefaultSharedPreferences(context).getString("home_mail_text", defVal);
    }

    public static void setHomeMailDate(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("home_mail_date", v);
        editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean isHomeMailDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("home_mail_date", true);
    }

    public static String getDefaultFolder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("defaultfolder", "");
    }

    public static void setDefaultFolder(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("defaultfolder", value);
        editor.commit();
    }

    public static boolean isUseExportFolders(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_export_folders", false);
    }

    /**
     * Returns "Common" when no folder has been stored.
     */
    public static String getDefaultDocFolder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("defaultdocfolder", "Common");
    }

    public static void setDefaultOpenedFolder(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("default_opened_folder", value);
        editor.commit();
    }

    public static String getDefaultOpenedFolder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("default_opened_folder", "");
    }

    /**
     * String code parsed to int, "0" when unset; isDarkTheme reads it, and a non-numeric stored
     * string throws NumberFormatException.
     */
    public static int getUiTheme(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ui_theme", "0"));
    }


    /**
     * Only codes 1 and 3 return true; 0, 2 and any other value return false.
     */
    static boolean isDarkTheme(Context context) {

        int theme = getUiTheme(context);
        return theme == 1 || theme == 3;
    }

    public static void setDefaultJpegName(Context context, int jpeg_name) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("default_jpeg_name", jpeg_name);
        editor.apply();
    }

    /**
     * Returns false, whatever was stored, when AppUtils.isLatinScriptLocale() is false. The stored
     * flag, default false, counts only under a Latin-script locale.
     */
    public static boolean isAddTextToPdf(Context ctx) {

        if (!AppUtils.isLatinScriptLocale()) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("add_text_to_pdf", false);

    }

    /**
     * Defaults to true; the key is written by setRaltaTia with commit().
     */
    public static boolean isRaltaTia(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("raltatia", true);
    }

    public static void setRaltaTia(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("raltatia", value);
        editor.commit();
    }

    /**
     * Defaults to true; its setter uses apply().
     */
    public static boolean isScannerShowSelArea(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("scanner_show_sel_area", true);
    }

    public static void setScannerShowSelArea(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("scanner_show_sel_area", value);
        editor.apply();
    }

    /**
     * Returns 3 when unset; the int is returned without validation.
     */
    public static int getGoogleScannerMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("google_scanner_mode", 3);
    }

    public static void setGoogleScannerMode(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("google_scanner_mode", value);
        editor.apply();
    }

    /**
     * Uses apply(), so the flag is written to disk asynchronously.
     */
    public static void setShowNoPersonAds(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("show_no_person_ads", value);
        editor.apply();
    }

    public static boolean isVolToTake(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vol_to_take", false);
    }

    public static void setVolToTake(Context context, boolean enable) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("vol_to_take", enable);
        editor.commit();
    }

    public static void setMdscanDir(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("mdscandir", value);
        editor.commit();
    }

    /**
     * A stored path that no longer exists on disk yields "", and as a side effect commits
     * store_on_sd = false. The stale "mdscandir" entry itself is kept, so each later call repeats
     * the existence check and the write. An empty stored value is returned as is, without touching
     * store_on_sd.
     */
    public static String getMdscanDir(Context context) {
        String mdscan_dir = PreferenceManager.getDefaultSharedPreferences(context).getString("mdscandir", "");
        // Short-circuit: the File is built and checked only for a non-empty path.
        if ((mdscan_dir.length() != 0) && (!new File(mdscan_dir).exists())) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("store_on_sd", false);
            editor.commit();
            return "";
        }

        return mdscan_dir;
    }

    public static int getFolder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("folder", 0);
    }

    public static void setFolder(Context context, int i) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("folder", i);
        editor.commit();
    }

    public static void setFoldersCreated(Context context, boolean i) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("folderscreated", i);
        editor.commit();
    }

    public static boolean isFoldersCreated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("folderscreated", false);
    }

    /**
     * Defaults to true, unlike isFoldersCreated, which defaults to false until setFoldersCreated
     * stores true.
     */
    public static boolean isUseFolders(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_folders", true);
    }

    public static boolean isAutosaveJpegs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_jpegs", false);
    }

    /**
     * The WebDAV url, user and password accessors below use the separate private
     * "webdav" preferences file, not the default one.
     */
    public static void setAutosaveWebdav(Context context, boolean v) {
        // Unlike the accessors that follow, this flag lives in the default preferences, the same
        // file isAutosaveWebdav reads; apply() writes it asynchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("autosave_webdav", v);
        editor.apply();
    }

    /**
     * Returns null when no URL has been stored.
     */
    public static String getWebdavUrl(Context context) {

        return context.getSharedPreferences("webdav", Context.MODE_PRIVATE).getString("webdav_url", null);
    }

    public static void setWebdavUrl(Context context, String value) {
        // Context.MODE_PRIVATE limits the file to this app. apply() means a getWebdavUrl call
        // right after sees the new value, even before it reaches disk.
        SharedPreferences.Editor editor = context.getSharedPreferences("webdav", Context.MODE_PRIVATE).edit();
        editor.putString("webdav_url", value);
        editor.apply();
    }

    /**
     * Returns null when no user name has been stored.
     */
    public static String getWebdavUser(Context context) {
        return context.getSharedPreferences("webdav", Context.MODE_PRIVATE).getString("webdav_user", null);

    }

    public static void setWebdavUser(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("webdav", Context.MODE_PRIVATE).edit();
        editor.putString("webdav_user", value);
        editor.apply();
    }

    /**
     * Returns null when nothing has been stored.
     */
    public static String getWebdavPassword(Context context) {
        return context.getSharedPreferences("webdav", Context.MODE_PRIVATE).getString("webdav_password", null);
    }

    public static void setWebdavPassword(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("webdav", Context.MODE_PRIVATE).edit();
        editor.putString("webdav_password", value);
        editor.apply();
    }

    public static boolean isAutosaveDrive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_drive", false);
    }

    public static void setAutosaveDrive(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("autosave_drive", v);
        editor.commit();
    }

    /**
     * Service index from a string code, default "0". When
     * DriveBackupHelper.isPlayServicesAvailable reports false, a 0 is returned as 1. The stored
     * value is not changed, so 0 comes back once that check passes. Other codes pass through
     * unchanged.
     */
    public static int getSendLinkService(Context context) {
        int send_link_service = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("send_link_service", "0"));
        if (!DriveBackupHelper.isPlayServicesAvailable(context) && send_link_service == 0)
            send_link_service = 1;
        return send_link_service;
    }

    public static boolean isAutosaveOnedrive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_onedrive", false);
    }

    public static void setAutosaveOnedrive(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("autosave_onedrive", v);
        editor.commit();
    }

    public static boolean isAutosaveYandexDrive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_yandex_drive", false);
    }

    /** The Yandex Disk REST service the app's RestClient talks to (a local replacement may stand in). */
    public static String getYandexDiskUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("yandex_disk_url", "https://cloud-api.yandex.net");
    }

    /** The OneDrive service root the OneDrive SDK's client talks to (a local replacement may stand in). */
    public static String getOneDriveUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("onedrive_url", "https://api.onedrive.com/v1.0");
    }

    /** The address serving all of the Dropbox API (a local replacement may stand in), or null for Dropbox's own hosts. */
    public static String getDropboxUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox_url", null);
    }

    /** The Google Drive API root the app's Drive client talks to (a local replacement may stand in). */
    public static String getDriveUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("drive_url", "https://www.googleapis.com/");
    }

    public static boolean isAutosaveDev(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_dev", false);
    }

    public static void setAutosaveDev(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("autosave_dev", v);
        editor.commit();
    }

    public static boolean isAutosaveWifi(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_wifi", false);
    }

    public static boolean isAutosaveDropbox(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosave_dropbox", false);
    }

    public static void setAutosaveDropbox(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("autosave_dropbox", v);
        editor.commit();
    }

    /**
     * Defaults to true, as does isViewPdfPassword below.
     */
    public static boolean isSavePdfPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("savepdfpassword", true);
    }

    public static void setSavePdfPassword(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("savepdfpassword", v);
        editor.commit();
    }

    public static boolean isViewPdfPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("viewpdfpassword", true);
    }

    /**
     * The try/catch turns a ClassCastException from getBoolean, raised when the key holds a value
     * of another type, into false, so a wrongly typed entry reads as off.
     */
    public static boolean isPdfEncryption(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pdfencryption", false);
        } catch (Exception ex) {
            return false;
        }
    }

    public static void setViewPdfPassword(Context context, boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("viewpdfpassword", v);
        editor.commit();
    }

    /**
     * String codes "0", "1" and "2" map to BASIC, ADVANCED and SYSTEM. The "1" default, any other
     * code, and any exception while reading the key (such as a ClassCastException for a non-string
     * value) all yield PDF_WRITER_ADVANCED.
     */
    public static PdfExporter.PdfWriterMode getPdfWriter(Context context) {
        try {
            String v = PreferenceManager.getDefaultSharedPreferences(context).getString("pdf_writer", "1");
            switch (v) {
                case "0":
                    return PdfExporter.PdfWriterMode.PDF_WRITER_BASIC;
                case "1":
                    return PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED;
                case "2":
                    return PdfExporter.PdfWriterMode.PDF_WRITER_SYSTEM;
                default:
                    return PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED;
            }
        } catch (Exception ex) {
            return PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED;
        }
    }

    public static boolean isUseTessScript(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_tess_script", false);
    }

    public static void setUseTessScript(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("use_tess_script", value);
        editor.apply();
    }

    /**
     * Returns "en" when no language has been stored.
     */
    public static String getOcrLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ocrlanguage", "en");
    }

    public static void setOcrLanguage(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ocrlanguage", value);
        editor.commit();
    }

    public static void setOcrLanguageNames(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ocrlanguagenames", value);
        editor.commit();
    }

    /** The OCR language-pack server, StoreConfig.ocrServerUrl unless set (e.g. to a server on this machine). */
    public static String getOcrServerUrl(Context context) {
        // Returns the StoreConfig value whenever the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ocr_server_url", StoreConfig.ocrServerUrl);
    }

    public static String getOcrScript(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ocrscript", "");
    }

    public static void setOcrScript(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ocrscript", value);
        editor.commit();
    }

    /**
     * The four isOcrEngine methods all parse the string key "ocr_engine", default "0" and first
     * set by initOcrEngine. Codes 1 and 2 both count here, while each of the other three matches
     * one code. A non-numeric stored value throws NumberFormatException.
     */
    public static boolean isOcrEngineOneOrTwo(Context context) {
        int ocr_engine = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ocr_engine", "0"));
        if ((ocr_engine == 1) || (ocr_engine == 2))
            return true;
        return false;
    }

    public static boolean isOcrEngineTwo(Context context) {
        int ocr_engine = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ocr_engine", "0"));
        return (ocr_engine == 2);
    }

    public static boolean isOcrEngineThree(Context context) {
        int ocr_engine = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ocr_engine", "0"));
        return (ocr_engine == 3);
    }

    public static boolean isOcrEngineFour(Context context) {
        int ocr_engine = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ocr_engine", "0"));
        return (ocr_engine == 4);
    }

    /**
     * Runs its detection once. While "ocr_engine_first_start" is missing or true, it picks an
     * initial "ocr_engine" code from the locale's script code, as returned by
     * LocaleScript.getScript, and clears the flag in the same edit.
     */
    public static void initOcrEngine(Context ctx) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!sp.getBoolean("ocr_engine_first_start", true))
            return;


        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();

        // The flag reaches storage only through one of the commit() calls below. In the
        // ViewDefaults.isLocked() branch with a null script nothing is committed, so the flag
        // stays unset and the next call runs the detection again.
        ed.putBoolean("ocr_engine_first_start", false);
        String s = LocaleScript.getScript(ctx.getResources().getConfiguration().locale);

        // With ViewDefaults.isLocked() true, the scripts Latn, Jpan, Kore, Hant, Hans and Cyrl
        // store "3", and any other non-null script stores "0". Otherwise only Latn stores "1", and
        // everything else, a null script included, stores "0". Example: a Cyrl locale gets "3"
        // when locked and "0" when not.
        if (ViewDefaults.isLocked()) {
            if (s != null) {

                // compareTo(...) == 0 is a case-sensitive equality test, so a script code in
                // another letter case would not match.
                boolean supportsCyrillic = (s.compareTo("Latn") == 0) ||
                        (s.compareTo("Jpan") == 0) ||
                        (s.compareTo("Kore") == 0) ||
                        (s.compareTo("Hant") == 0) ||
                        (s.compareTo("Hans") == 0) ||
                        (s.compareTo("Cyrl") == 0);
                ed.putString("ocr_engine", supportsCyrillic ? "3" : "0");
                ed.commit();
            }

        } else {
            boolean supportsLatin = (s != null) && (s.compareTo("Latn") == 0);

            ed.putString("ocr_engine", supportsLatin ? "1" : "0");
            ed.commit();
        }
    }


    /**
     * Always returns false; the annotation silences the same-return-value inspection.
     */
    @SuppressWarnings("SameReturnValue")
    public static boolean isUnsupportedOcr(Context context) {
        return false;
    }

    /**
     * One-way flag: in this class it is written only as true, so isOldProjectsChecked keeps
     * returning true once marked.
     */
    public static void markOldProjectsChecked(Context context) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putBoolean("old_projects_checked", true);
        e.commit();
    }

    public static boolean isOldProjectsChecked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("old_projects_checked", false);
    }

    public static void setTranslateFrom(Context ctx, int lang) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putInt("translate_from", lang);
        ed.commit();
    }

    public static void setTranslateTo(Context ctx, int lang) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putInt("translate_to", lang);
        ed.commit();
    }

    /**
     * Both translation language indices return 0 when unset.
     */
    public static int getTranslateFrom(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("translate_from", 0);
    }

    public static int getTranslateTo(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("translate_to", 0);
    }

    public static void setCurSignature(Context ctx, String path) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putString("cursignature", path);
        ed.commit();
    }

    /**
     * Returns null when no signature path has been stored.
     */
    public static String getCurSignature(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cursignature", null);
    }

    public static void setDontShowBuyToast(Context context, boolean val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("dontshowbuytoast", val);
        editor.apply();
    }

    public static boolean isDontShowBuyToast(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dontshowbuytoast", false);
    }

    public static void setBatchAutocrop(Context context, boolean val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("batchautocrop", val);
        editor.commit();
    }

    public static boolean isBatchAutocrop(Context context) {
        // Defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batchautocrop", true);
    }

    /**
     * Writes the app_name resource plus " PDFs" only when the key is missing or empty, leaving any
     * name already set untouched. Calling it before getAutosaveFolderName makes that getter return
     * this app-name-based folder instead of its fixed fallback. apply() stores it asynchronously,
     * but the in-memory value is visible at once.
     */
    public static void ensureAutosaveFolderName(Context context) {
        String fn = PreferenceManager.getDefaultSharedPreferences(context).
                getString("autosave_folder_name", "");
        if ((fn == null) || (fn.length() == 0)) {
            String fn2 = context.getString(R.string.app_name) + " PDFs";
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("autosave_folder_name", fn2);
            editor.apply();

        }
    }

    /**
     * Falls back to a fixed literal, not the app-name-based name, when the key is missing or
     * empty, and does not write that literal back.
     */
    public static String getAutosaveFolderName(Context context) {
        String folder_name = PreferenceManager.getDefaultSharedPreferences(context).getString("autosave_folder_name", "");
        if ((folder_name == null) || (folder_name.length() == 0))
            folder_name = "MDScan PDFs";
        return folder_name;
    }

    public static void setMlAutoCrop(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("mlautocrop", value);
        editor.commit();
    }

    public static boolean isMlAutoCrop(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mlautocrop", false);
    }

    public static void setMlPreset(Context context, int preset) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("mlpreset", preset);
        editor.commit();
    }

    public static int getMlPreset(Context context) {
        // Returns 0 when unset; getMultLoadSort below defaults to 1 instead.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("mlpreset", 0);
    }

    public static int getMultLoadSort(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("multloadsort", 1);
    }

    public static void setMultLoadSort(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("multloadsort", value);
        editor.apply();
    }

    /**
     * The key is spelled "multloadsortrevers" in both this getter and its setter; the two must
     * keep matching.
     */
    public static boolean isMultLoadSortReverse(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("multloadsortrevers", false);
    }

    public static void setMultLoadSortReverse(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("multloadsortrevers", value);
        editor.apply();
    }

    public static int getMergePagesDpi(Context context) {
        // Returns 1 when unset, while getMergePagesImgs returns 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("merge_pages_dpi", 1);
    }

    public static void setMergePagesDpi(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("merge_pages_dpi", value);
        editor.commit();
    }

    public static int getMergePagesImgs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("merge_pages_imgs", 0);
    }

    public static void setMergePagesImgs(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("merge_pages_imgs", value);
        editor.commit();
    }

    /**
     * Stores a long with apply(), so the write reaches disk asynchronously.
     */
    public static void setRewardedTime(Context context, long time) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("rewarded_time", time);
        editor.apply();
    }

    public static boolean isUseSystemPdfReader(Context context) {

        // Defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usesystempdfreader", true);
    }

    /**
     * Int codes 0 to 4 map to NO, DATE, DATE_DES, NAME and NAME_DES, and an unknown code keeps the
     * initial NO. setFoldersSort writes the inverse mapping, so the two switches must change
     * together.
     */
    public static FoldersFragment2.SortMode getFoldersSort(Context context) {
        int v = PreferenceManager.getDefaultSharedPreferences(context).getInt("folders_sort", 0);
        FoldersFragment2.SortMode res = FoldersFragment2.SortMode.NO;
        switch (v) {
            case 0:
                res = FoldersFragment2.SortMode.NO;
                break;
            case 1:
                res = FoldersFragment2.SortMode.DATE;
                break;
            case 2:
                res = FoldersFragment2.SortMode.DATE_DES;
                break;
            case 3:
                res = FoldersFragment2.SortMode.NAME;
                break;
            case 4:
                res = FoldersFragment2.SortMode.NAME_DES;
                break;
        }
        return res;
    }

    public static void setFoldersSort(Context context, FoldersFragment2.SortMode value) {
        // Starting at 0 means any constant the switch does not list is stored as NO's code; a null
        // value throws NullPointerException at the switch.
        int v = 0;

        switch (value) {
            case NO:
                v = 0;
                break;
            case DATE:
                v = 1;
                break;
            case DATE_DES:
                v = 2;
                break;
            case NAME:
                v = 3;
                break;
            case NAME_DES:
                v = 4;
                break;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("folders_sort", v);
        editor.apply();
    }

    /**
     * Writes width into sz[0] and height into sz[1], in inches, for the stored "docsize" name; sz
     * must hold at least two elements and is filled in place. "0" writes 0 and 0, "-1" delegates
     * to loadCustomDocSize, and named sizes use their standard dimensions (Letter 8.5 by 11). Any
     * other name, "A4" included, falls to the A4 branch, 8.27 by 11.69. Unlike loadPaperSize,
     * there is no "Custom" name here; the custom case is "-1".
     */
    public static void loadDocSize(Context ctx, float[] sz) {

        String v = PreferenceManager.getDefaultSharedPreferences(ctx).getString("docsize", "0");


        // A zero pair is written for "0", so callers see 0 and not a paper size; the default "0"
        // also makes this the result when nothing is stored.
        if (v.equals("0")) {
            sz[0] = 0;
            sz[1] = 0;
        } else if (v.equals("-1")) {
            loadCustomDocSize(ctx, sz);
        } else if (v.equals("Folio")) {
            sz[0] = 8.0f;
            sz[1] = 13.0f;
        } else if (v.equals("Letter")) {
            sz[0] = 8.5f;
            sz[1] = 11.0f;
        } else if (v.equals("Legal")) {
            sz[0] = 8.5f;
            sz[1] = 14.0f;
        } else if (v.equals("Executive")) {
            sz[0] = 7.25f;
            sz[1] = 10.5f;
        } else if (v.equals("Tabloid")) {
            sz[0] = 11.0f;
            sz[1] = 17.0f;
        } else if (v.equals("A3")) {
            sz[0] = 11.69f;
            sz[1] = 16.54f;
        } else if (v.equals("A7")) {
            sz[0] = 2.913f;
            sz[1] = 4.134f;
        } else if (v.equals("B4")) {
            sz[0] = 10.12f;
            sz[1] = 14.33f;
        } else if (v.equals("B5")) {
            sz[0] = 7.17f;
            sz[1] = 10.12f;
        } else if (v.equals("B6")) {
            sz[0] = 4.9f;
            sz[1] = 6.9f;
        } else if (v.equals("B7")) {
            sz[0] = 3.5f;
            sz[1] = 4.9f;
        } else if (v.equals("Business card")) {
            sz[0] = 2.125f;
            sz[1] = 3.37f;
        } else if (v.equals("US Business card")) {
            sz[0] = 2.0f;
            sz[1] = 3.5f;
        } else if (v.equals("Envelope #10")) {
            sz[0] = 4.125f;
            sz[1] = 9.5f;
        } else if (v.equals("Envelope Monarch")) {
            sz[0] = 3.875f;
            sz[1] = 7.5f;
        } else { // default A4
            sz[0] = 8.27f;
            sz[1] = 11.69f;
        }
    }

    /**
     * Loads the current paper size first, so it serves as the fallback for any dimension not
     * stored under custdocsizeX or custdocsizeY. Example: with Letter paper and only custdocsizeX
     * = 6 stored, the result is 6 by 11. loadPaperSize may itself read custom paper values, so the
     * fallback chain can run from custom doc size to custom paper size to A4.
     */
    public static void loadCustomDocSize(Context ctx, float[] sz) {
        loadPaperSize(ctx, sz);
        sz[0] = PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("custdocsizeX", sz[0]);
        sz[1] = PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("custdocsizeY", sz[1]);
    }

    /**
     * Both dimensions are written in one commit, so a reader never sees one updated without the
     * other.
     */
    public static void setCustDocSize(Context ctx, float[] sz) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putFloat("custdocsizeX", sz[0]);
        editor.putFloat("custdocsizeY", sz[1]);
        editor.commit();
    }

    /**
     * Reads "papersize_metric" in the default region and "papersize_imperial" elsewhere, so each
     * region keeps its own choice, and a missing key means "A4". "Custom" reads the stored custom
     * paper size, and unknown names give A4.
     */
    public static void loadPaperSize(Context ctx, float[] sz) {
        boolean isMetric = RegionConfig.getCurrent() == RegionConfig.defaultRegion;
        String v = PreferenceManager.getDefaultSharedPreferences(ctx).getString(isMetric ? "papersize_metric" : "papersize_imperial", "A4");
        if (v.equals("A4")) {
            sz[0] = 8.27f;
            sz[1] = 11.69f;
        } else if (v.equals("Folio")) {
            sz[0] = 8.0f;
            sz[1] = 13.0f;
        } else if (v.equals("Letter")) {
            sz[0] = 8.5f;
            sz[1] = 11.0f;
        } else if (v.equals("Legal")) {
            sz[0] = 8.5f;
            sz[1] = 14.0f;
        } else if (v.equals("Executive")) {
            sz[0] = 7.25f;
            sz[1] = 10.5f;
        } else if (v.equals("Tabloid")) {
            sz[0] = 11.0f;
            sz[1] = 17.0f;
        } else if (v.equals("A3")) {
            sz[0] = 11.69f;
            sz[1] = 16.54f;
        } else if (v.equals("A7")) {
            sz[0] = 2.913f;
            sz[1] = 4.134f;
        } else if (v.equals("B4")) {
            sz[0] = 10.12f;
            sz[1] = 14.33f;
        } else if (v.equals("B5")) {
            sz[0] = 7.17f;
            sz[1] = 10.12f;
        } else if (v.equals("B6")) {
            sz[0] = 4.9f;
            sz[1] = 6.9f;
        } else if (v.equals("B7")) {
            sz[0] = 3.5f;
            sz[1] = 4.9f;
        } else if (v.equals("Business card")) {
            sz[0] = 2.125f;
            sz[1] = 3.37f;
        } else if (v.equals("US Business card")) {
            sz[0] = 2.0f;
            sz[1] = 3.5f;
        } else if (v.equals("Envelope #10")) {
            sz[0] = 4.125f;
            sz[1] = 9.5f;
        } else if (v.equals("Envelope Monarch")) {
            sz[0] = 3.875f;
            sz[1] = 7.5f;
        } else if (v.equals("Custom")) {
            loadCustomPaperSize(ctx, sz);
        } else { // default A4
            sz[0] = 8.27f;
            sz[1] = 11.69f;
        }
    }

    /**
     * Each dimension separately falls back to the A4 value, 8.27 or 11.69 inches, when not stored.
     */
    public static void loadCustomPaperSize(Context ctx, float[] sz) {
        sz[0] = PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("custpapersizeX", 8.27f);
        sz[1] = PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("custpapersizeY", 11.69f);
    }

    public static void setCustPaperSize(Context ctx, float[] sz) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putFloat("custpapersizeX", sz[0]);
        editor.putFloat("custpapersizeY", sz[1]);
        editor.commit();
    }

    public static void loadStampSize(Context ctx, float[] sz) {
        // Each dimension falls back to 1.5 separately when unset.
        sz[0] = PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("stampsizeX", 1.5f);
        sz[1] = PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("stampsizeY", 1.5f);
    }

    public static void setStampSize(Context ctx, float[] sz) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putFloat("stampsizeX", sz[0]);
        editor.putFloat("stampsizeY", sz[1]);
        editor.commit();
    }

    public static void setPdfsDir(Context ctx, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("pdfsdir", value);
        editor.commit();
    }

    public static String getPdfsDir(Context ctx) {
        // A stored path that no longer exists yields "", but unlike getMdscanDir nothing is
        // written, and the stale path stays stored.
        String pdfs_dir = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pdfsdir", "");
        if ((pdfs_dir.length() != 0) && (!new File(pdfs_dir).exists())) {
            return "";
        }
        return pdfs_dir;
    }

    public static void setPdfsUri(Context ctx, Uri value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // Stored as the Uri's string form, which getPdfsUri parses back with Uri.parse.
        editor.putString("pdfsuri", value.toString());
        editor.commit();
    }

    /**
     * With nothing stored, builds a file URI for a "PDFs" folder under the app-specific external
     * files directory. That fallback is neither created on disk nor saved, so it is recomputed on
     * each call.
     */
    public static Uri getPdfsUri(Context ctx) {
        String pdfs_uri = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pdfsuri", "");
        if (pdfs_uri.length() != 0) {
            return Uri.parse(pdfs_uri);
        } else {
            String path = ctx.getExternalFilesDir(null).getPath() + "/" + "PDFs";
            return Uri.fromFile(new File(path));
        }
    }

    public static void setPagesDir(Context ctx, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("pagesdir", value);
        editor.commit();
    }

    public static String getPagesDir(Context ctx) {
        // Same existence check as getPdfsDir: a missing directory yields "" and nothing is
        // written.
        String pages_dir = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pagesdir", "");
        if ((pages_dir.length() != 0) && (!new File(pages_dir).exists())) {
            return "";
        }
        return pages_dir;
    }

    public static void setPdfInitialDir(Context ctx, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("pdfinitialdir", value);
        editor.commit();
    }

    public static void setMidCorners(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("midcorners", value);
        editor.commit();
    }

    public static boolean isMidCorners(Context context) {
        // Defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("midcorners", true);
    }

    public static boolean isNotUseDefaultFolder(Context ctx) {
        // Defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("not_use_default_folder", false);
    }
}
