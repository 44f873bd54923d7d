/*
 * Holds app-wide static state: request codes, display and memory facts, the theme color, the last
 * error and two ScanProcessor instances. initialize runs once per process, guarded by initState.
 * It gathers device facts, applies the theme and records the camera's largest picture size, then
 * calls initFolders. initFolders resolves and creates the data, projects, PDF and page folders and
 * seeds the default project folders with titles and icons. A failed folder step sets lastError to
 * ERROR_FOLDERS and returns false; showError later turns lastError into a toast and clears it.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class AppEnvironment
{
    /**
     * These are plain public static ints rather than constants, and the letter and descriptive
     * names below copy their values when the class initializes, so a later assignment to one of
     * these does not reach the names that copied it.
     */
    public static int requestCode13106 = 13106;
    public static int requestCode13107 = 13107;
    public static int requestCode13110 = 13110;
    public static int requestCode13111 = 13111;
    public static int requestCode13112 = 13112;
    public static int requestCode13113 = 13113;
    public static int requestCode13114 = 13114;
    public static int requestCode13115 = 13115;
    public static int requestCode13090 = 13090;
    public static int requestCode13091 = 13091;
    public static int requestCode13092 = 13092;
    public static int requestCode13093 = 13093;
    public static int requestCode13094 = 13094;
    public static int requestCode13095 = 13095;
    public static int requestCode13096 = 13096;
    public static int requestCode13097 = 13097;
    public static int requestCode13098 = 13098;
    public static int requestCode13099 = 13099;
    public static int requestCode13100 = 13100;
    public static int requestCode13101 = 13101;
    public static int requestCode13102 = 13102;
    public static int requestCode13103 = 13103;
    public static int requestCode13104 = 13104;
    public static int requestCode13105 = 13105;
    // Letter names of the request codes above, one code per request. Two names that stand for
    // one request share a code: X and ImportPdf (PDF import), S and SavePdf (PDF export), N and
    // ocrLanguageRequestCode, E and REQUEST_DRAW_MARK, D and REQUEST_SIGNATURE (the pen app's
    // results, which PageActivity hands to its page fragment).
    public static int requestCodeA = requestCode13090;
    public static int requestCodeC = requestCode13091;
    public static int requestCodeD = requestCode13092;
    public static int requestCodeE = requestCode13093;
    public static int requestCodeL = requestCode13094;
    public static int requestCodeM = requestCode13095;
    public static int requestCodeN = requestCode13096;
    public static int requestCodeO = requestCode13097;
    public static int requestCodeP = requestCode13098;
    public static int requestCodeQ = requestCode13099;
    public static int requestCodeR = requestCode13100;
    public static int requestCodeS = requestCode13101;
    public static int requestCodeT = requestCode13102;
    public static int requestCodeV = requestCode13103;
    public static int requestCodeX = requestCode13104;
    public static int requestCodeY = requestCode13105;
    public static int requestCodeOpenBackup = requestCode13106;
    public static int requestCodeSaveBackup = requestCode13107;
    public static int requestCodeSettings = requestCode13110;
    public static int requestCodeOptOut = requestCode13111;
    public static int requestAccountPicker = requestCode13112;
    public static int requestAuthorization = requestCode13113;
    public static int requestSignIn = requestCode13114;
    public static int requestCodeImportPdf = requestCodeX;
    public static int requestCodeSavePdf = requestCodeS;
    public static int ocrLanguageRequestCode = requestCodeN;
    public static int REQUEST_DRAW_MARK = requestCodeE;
    public static int REQUEST_SIGNATURE = requestCodeD;
    public static int pageFragmentRequestCode = REQUEST_DRAW_MARK;
    public static int pageFragmentAltRequestCode = REQUEST_SIGNATURE;
    /**
     * Shown by showError for any error kind that has no message of its own, such as ERROR_LANG.
     */
    public static String errorMessage;

    /**
     * Starts as the theme 0 color and is replaced by applyTheme; an unknown theme value leaves
     * whatever color is current.
     */
    private static int themeColor = 0xFF444444;
    private static ScanProcessor primaryScanner;
    private static float displayDensity = 1.0F;
    private static boolean isLargeScreen;
    private static ScanProcessor secondaryScanner;
    /**
     * Recomputed by each initFolders run; it can only become true under scoped storage with a
     * stored data folder outside the app's storage dirs.
     */
    private static boolean storageOnSdCard;
    /**
     * The -1 defaults here mean not measured yet; initialize fills them in.
     */
    private static int largeMemoryClass = -1;
    private static int processorCount = -1;
    private static int memoryClass = -1;
    /**
     * Stays -1 until initFolders has the data folder in place; any other value makes initialize
     * return true at once.
     */
    private static int initState = -1;
    public static ErrorCode lastError = ErrorCode.ERROR_OK;
    /**
     * Loaded from a string resource by initialize, so it is null before that.
     */
    private static String watermarkText;

    public static int getThemeColor()
    {
        return themeColor;
    }

    /**
     * Stores the longest side of the largest picture the default camera supports as the image size
     * setting, but only while that setting is still 0, so an existing value is never overwritten.
     * For example, supported sizes 4032x3024 and 1920x1080 store 4032. When no camera opens or it
     * lists no sizes, 4000 is stored.
     */
    private static void storeMaxPictureSize(Context context)
    {
        if (SettingsPrefs.getImageSize(context) != 0) return;

        Camera camera = null;
        try
        {
            // Opening can throw when the camera is absent or busy; camera then stays null and the
            // 4000 default is kept.
            camera = Camera.open();
        } catch (Exception ignored)
        {
        }
        int maxPictureSize = 4000;

        if (camera != null)
        {
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPictureSizes();

            int sizeCount = sizes == null ? 0 : sizes.size();
            if (sizeCount > 0)
            {
                // Reset to 0 so the loop finds the real maximum instead of being floored at 4000.
                maxPictureSize = 0;

                for (int i = 0; i < sizeCount; i++)
                {
                    // Takes the larger of width and height, so portrait and landscape entries
                    // count the same.
                    maxPictureSize = Math.max(maxPictureSize, Math.max(sizes.get(i).width, sizes.get(i).height));
                }
            }
            // Released right after reading the sizes so other code can open the camera.
            camera.release();
        }

        SettingsPrefs.setImageSize(context, maxPictureSize);
    }

    /**
     * Ensures the Common project folder exists. On first setup only, it also creates Home, Office
     * and Trip, giving each a localized title and an icon, then saves the setup-done flag. Once
     * the flag is set, it only rewrites icon ids. A failed mkdirs sets ERROR_FOLDERS and returns
     * before the flag is saved, so the next call tries again.
     */
    private static boolean createProjectFolders(Activity activity)
    {
        String commonFolder = getProjectsDir(activity) + "/Common";
        File folderFile = new File(commonFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
            // The title is saved only when the folder is created here, so an existing folder keeps
            // whatever title it has.
            FolderUtils.saveFolderTitle(activity, "Common", activity.getString(R.string.common));
        }

        // Setup already done: refresh the icon ids only, without copying icon images again.
        if (SettingsPrefs.isFoldersCreated(activity))
        {
            createAllFolders(activity);
            return true;
        }

        copyIcon(activity, commonFolder, R.drawable.commonfolder);

        String homeFolder = getProjectsDir(activity) + "/Home";
        folderFile = new File(homeFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
            FolderUtils.saveFolderTitle(activity, "Home", activity.getString(R.string.home));
        }
        copyIcon(activity, homeFolder, R.drawable.homefolder);

        String officeFolder = getProjectsDir(activity) + "/Office";
        folderFile = new File(officeFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
            FolderUtils.saveFolderTitle(activity, "Office", activity.getString(R.string.office));
        }
        copyIcon(activity, officeFolder, R.drawable.officefolder);

        String tripFolder = getProjectsDir(activity) + "/Trip";
        folderFile = new File(tripFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
            FolderUtils.saveFolderTitle(activity, "Trip", activity.getString(R.string.trip));
        }
        copyIcon(activity, tripFolder, R.drawable.tripfolder);

        // Saved last, so the flag only records a run in which every default folder exists.
        SettingsPrefs.setFoldersCreated(activity, true);
        return true;
    }

    /**
     * Copies a raw image resource into the folder as icon.png in 1 KB chunks, then records the
     * resource id next to it. Copy errors are swallowed, so icon.id is written even when icon.png
     * is missing or incomplete.
     */
    private static void copyIcon(Activity activity, String folder, int icon)
    {
        String iconFile = folder + "/icon.png";
        File sdIconFile = new File(iconFile);
        InputStream in = activity.getResources().openRawResource(icon);
        // Both streams are closed when the block ends, including on an exception.
        try (InputStream source = in; OutputStream out = new FileOutputStream(sdIconFile))
        {
            byte[] buff = new byte[1024];
            int read;
            while ((read = source.read(buff)) > 0)
            {
                out.write(buff, 0, read);
            }
        } catch (Exception ignored)
        {
        }
        writeIconId(activity, folder, icon);
    }

    /**
     * Stores the drawable resource id as decimal text in the folder's icon.id file.
     */
    private static void writeIconId(Activity activity, String folder, int icon)
    {
        AppUtils.writeTextFile(Integer.toString(icon), folder + "/icon.id");
    }

    /**
     * Creates .Projects under the data folder only when it is missing, then adds the all-folders
     * icon and the default project folders. The setup-done flag is set whether the folder already
     * existed or was just made. It is not set when mkdirs fails, which leaves ERROR_FOLDERS for
     * showError.
     */
    public static void ensureProjectsFolder(Activity activity)
    {
        String projectsFolder = SettingsPrefs.getMdscanDir(activity) + "/.Projects";
        File folderFile = new File(projectsFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return;
            }
            copyIcon(activity, projectsFolder, R.drawable.allfolder);
            createProjectFolders(activity);
        }
        SettingsPrefs.setFoldersCreated(activity, true);
    }

    /**
     * Rewrites icon.id for the projects root and the four default folders without copying any icon
     * images.
     */
    private static void createAllFolders(Activity activity)
    {
        writeIconId(activity, getProjectsDir(activity), R.drawable.allfolder);
        writeIconId(activity, getProjectsDir(activity) + "/Common", R.drawable.commonfolder);
        writeIconId(activity, getProjectsDir(activity) + "/Home", R.drawable.homefolder);
        writeIconId(activity, getProjectsDir(activity) + "/Office", R.drawable.officefolder);
        writeIconId(activity, getProjectsDir(activity) + "/Trip", R.drawable.tripfolder);
    }

    /**
     * Rebuilt from the stored data folder on every call, so it follows a path that initFolders has
     * just changed.
     */
    static String getProjectsDir(Context context)
    {
        return SettingsPrefs.getMdscanDir(context) + "/.Projects";
    }

    public static ScanProcessor getSecondaryScanner()
    {
        return secondaryScanner;
    }

    public static float getDisplayDensity()
    {
        return displayDensity;
    }

    public static ScanProcessor getPrimaryScanner()
    {
        return primaryScanner;
    }

    public static String getWatermark()
    {
        return watermarkText;
    }

    /**
     * Gathers device facts once per process, applies the theme, records the camera picture size
     * and sets up the folders, returning what initFolders returns. If folder setup fails before
     * initState is set, the next call repeats the whole sequence.
     */
    static boolean initialize(Activity activity)
    {
        // already initialized
        if (initState != -1)
        {
            return true;
        }

        // The instance is not kept.
        new StoreConfig();
        watermarkText = activity.getString(R.string.watermark);

        displayDensity = activity.getResources().getDisplayMetrics().density;

        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = manager.getMemoryClass();
        try
        {
            // Platforms without getLargeMemoryClass throw NoSuchMethodError; 0 is stored instead.
            largeMemoryClass = manager.getLargeMemoryClass();
        } catch (NoSuchMethodError err)
        {
            largeMemoryClass = 0;
        }

        processorCount = Runtime.getRuntime().availableProcessors();

        // Masks the size bits of screenLayout; only the extra-large bucket counts as large.
        isLargeScreen = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

        // -1 means no layout has been chosen yet: extra-large screens get layout 1 and others 0. A
        // stored choice is never replaced.
        if (SettingsPrefs.getUiLayout(activity) == -1)
        {
            SettingsPrefs.setUiLayout(activity, isLargeScreen ? 1 : 0);
        }

        applyTheme(activity);
        storeMaxPictureSize(activity);

        return initFolders(activity);
    }

    /** Sets up the data, PDF and image folders; run again when the data folder changes. */
    static boolean initFolders(Activity activity)
    {
        String mdscanFolder = SettingsPrefs.getMdscanDir(activity);
        // Cleared on every run, so a data folder moved back into app storage no longer counts as
        // SD card.
        storageOnSdCard = false;

        // An empty setting means no folder has been chosen. A default is picked and saved so later
        // runs and getProjectsDir see the same path: the app's external files dir under scoped
        // storage, otherwise MDScan3 in the external storage root.
        if (mdscanFolder.length() == 0)
        {
            if (StorageHelper.isScopedStorageAvailable())
            {
                mdscanFolder = activity.getExternalFilesDir(null).getPath();
            }
            else
                mdscanFolder = Environment.getExternalStorageDirectory().toString() + "/MDScan3";
            SettingsPrefs.setMdscanDir(activity, mdscanFolder);
        } else
        {
            // the folder is on an SD card unless it lies under one of the app's external dirs
            if (StorageHelper.isScopedStorageAvailable())
                storageOnSdCard = !isInAppStorage(activity, mdscanFolder);
        }

        File folderFile = new File(mdscanFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }

        // Any value other than -1 marks the process as initialized. It is set as soon as the data
        // folder exists, so a failure further down still lets the next initialize call return true
        // at once.
        initState = 16777216;

        String projectsFolder = mdscanFolder + "/.Projects";
        folderFile = new File(projectsFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }
        // The projects icon is copied on every run, whereas ensureProjectsFolder copies it only
        // when the folder is new.
        copyIcon(activity, projectsFolder, R.drawable.allfolder);
        // Its result is not checked, so a failed default project folder does not make this method
        // return false; lastError still records it.
        createProjectFolders(activity);

        // An empty PDF setting gets a default. Under scoped storage, a stored path outside the
        // app's storage is replaced with the app's own PDFs folder and saved, e.g. a path under
        // the public Documents folder becomes <external files dir>/PDFs.
        String pdfsFolder = SettingsPrefs.getPdfsDir(activity);
        if (pdfsFolder.length() == 0)
        {
            if (StorageHelper.isScopedStorageAvailable())
                pdfsFolder = activity.getExternalFilesDir(null).getPath() + "/PDFs";
            else
            {
                pdfsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + activity.getString(R.string.app_name) + " PDFs";
            }
            SettingsPrefs.setPdfsDir(activity, pdfsFolder);
        } else if (!isInAppStorage(activity, pdfsFolder) && StorageHelper.isScopedStorageAvailable())
        {
            pdfsFolder = activity.getExternalFilesDir(null).getPath() + "/PDFs";
            SettingsPrefs.setPdfsDir(activity, pdfsFolder);
        }

        folderFile = new File(pdfsFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }


        // Same rules as for PDFs. The default is the app's Pages folder under scoped storage,
        // otherwise an "<app name> pages" folder in the storage root, and a stored path outside
        // app storage is pulled back to the app's Pages folder.
        String pagesFolder = SettingsPrefs.getPagesDir(activity);
        if (pagesFolder.length() == 0)
        {
            if (StorageHelper.isScopedStorageAvailable())
                pagesFolder = activity.getExternalFilesDir(null).getPath() + "/Pages";
            else
                pagesFolder = Environment.getExternalStorageDirectory().toString() + "/" + activity.getString(R.string.app_name) + " pages";
            SettingsPrefs.setPagesDir(activity, pagesFolder);
        } else if (!isInAppStorage(activity, pagesFolder) && StorageHelper.isScopedStorageAvailable())
        {
            pagesFolder = activity.getExternalFilesDir(null).getPath() + "/Pages";
            SettingsPrefs.setPagesDir(activity, pagesFolder);
        }

        folderFile = new File(pagesFolder);
        if (!folderFile.exists())
        {
            if (!folderFile.mkdirs())
            {
                lastError = ErrorCode.ERROR_FOLDERS;
                return false;
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return true;
    }

    /** True when the path lies in one of the app's storage volumes (internal or memory card). */
    private static boolean isInAppStorage(Activity activity, String path)
    {
        // getExternalFilesDirs returns one dir per storage volume and can hold null for a volume
        // that is not mounted, hence the null check. The test is a plain string-prefix match.
        for (File root : activity.getExternalFilesDirs(null))
            if (root != null && path.startsWith(root.getPath()))
                return true;
        return false;
    }

    public static boolean isOnSdCard()
    {
        return storageOnSdCard;
    }

    static int getProcessorCount()
    {
        return processorCount;
    }

    static String getPagesDir(Context context)
    {
        return SettingsPrefs.getPagesDir(context);
    }

    static String getPdfsDir(Context context)
    {
        return SettingsPrefs.getPdfsDir(context);
    }

    /**
     * Drops both scanner instances; their getters return null until the next start call.
     */
    public static void reset()
    {
        primaryScanner = null;
        secondaryScanner = null;
    }

    static void setThemeColor(int color)
    {
        themeColor = color;
    }

    /**
     * Maps the stored UI theme 0 to 4 to an opaque ARGB color; any other value leaves the current
     * color unchanged.
     */
    static void applyTheme(Activity activity)
    {
        int uiTheme = SettingsPrefs.getUiTheme(activity);

        switch (uiTheme)
        {
            case 0:
                setThemeColor(0xFF444444);
                break;
            case 1:
                setThemeColor(0xFFCCCCCC);
                break;
            case 2:
                setThemeColor(0xFF0D3A4F);
                break;
            case 3:
                setThemeColor(0xFF000000);
                break;
            case 4:
                setThemeColor(0xFFFFFFFF);
                break;
        }
    }

    /**
     * Shows a long toast for lastError and resets it to ERROR_OK, so each error is shown once;
     * ERROR_OK shows nothing. File and folder errors share one message, and any kind without a
     * case, such as ERROR_LANG, shows errorMessage.
     */
    public static void showError(Activity activity)
    {

        String msg;
        switch (lastError)
        {
            case ERROR_OK:
                return;
            case ERROR_FILE:
                msg = activity.getString(R.string.cantsdcard);
                break;
            case ERROR_MEMORY:
                msg = activity.getString(R.string.nomemory);
                break;
            case ERROR_FOLDERS:
                msg = activity.getString(R.string.cantsdcard);
                break;
            default:
                msg = "Error: " + errorMessage;
                break;
        }

        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        lastError = ErrorCode.ERROR_OK;
    }

    /**
     * A new processor replaces any earlier one. It is stored before startBatch runs, so
     * getSecondaryScanner already returns it during that call.
     */
    public static void startSecondaryScan(Context context, boolean makePdf, int imageSize, ScanProcessor.ProcessMode processMode)
    {
        secondaryScanner = new ScanProcessor();
        secondaryScanner.startBatch(context, makePdf, imageSize, processMode);
    }


    public static void startPrimaryScan(Context context, ScanProcessor.ProcessType processType, boolean makePdf, boolean closeAfterScan)
    {
        // Stored before processSingle runs, so getPrimaryScanner already returns the new instance
        // during that call.
        primaryScanner = new ScanProcessor();
        primaryScanner.processSingle(context, processType, makePdf, closeAfterScan);
    }

    /**
     * Kinds of failure kept in lastError; showError chooses the toast message from them.
     */
    enum ErrorCode
    {
        ERROR_OK, ERROR_FOLDERS, ERROR_FILE, ERROR_MEMORY, ERROR_LANG,
    }

}
