/*
 * Reads and writes the app's settings in the default SharedPreferences through static accessors,
 * each tied to one key and its default. As an activity, it builds the settings screen from the
 * settings XML and removes entries the static flags or the locale state hide. It also fills the
 * image-size list from the largest picture size the camera reports. It passes backup streams to
 * BackupManager for restore, and rebuilds the whole screen when the language key changes.
 */
package com.zenvetec.mdscanlite;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,StreamCallback {

    /**
     * The value is stored as a string, as the ListPreference entry values built in
     * setupPreferences are. "0" is the "not limited" entry, and non-numeric text makes parseInt
     * throw.
     */
    public static int getImageSize(Context ctx) {
        return Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(ctx).getString("imagesize", "0"));
    }

    /**
     * Each setter writes one key and uses commit, so the value is on disk before the method
     * returns and a following getter sees it.
     */
    public static void setPreset(Context ctx, int val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putInt("preset", val);
        ed.commit();
    }

    public static void setFlashMode(Context ctx, String val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putString("flashmode", val);
        ed.commit();
    }

    public static void setBatchAutoCrop(Context ctx, boolean val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putBoolean("batchautocrop", val);
        ed.commit();
    }

    /**
     * Writes width into data[0] and height into data[1] in inches, so the array needs at least two
     * slots. For example "Legal" gives 8.5 and 14.0, and any name not listed falls back to the A4
     * values.
     */
    public static void fillPaperSize(Context ctx, float[] data) {
        String val = PreferenceManager.getDefaultSharedPreferences(ctx).getString("papersize", "A4");
        if (val.equals("A4")) {
                data[0] = 8.27f; data[1] = 11.69f;
        } else if (val.equals("Letter")) {
            data[0] = 8.5f; data[1] = 11.0f;
        } else if (val.equals("Legal")) {
            data[0] = 8.5f; data[1] = 14.0f;
        } else if (val.equals("Executive")) {
            data[0] = 7.25f; data[1] = 10.5f;
        } else if (val.equals("Tabloid")) {
            data[0] = 11.0f; data[1] = 17.0f;
        } else if (val.equals("A3")) {
                data[0] = 11.69f; data[1] = 16.54f;
        } else if (val.equals("B4")) {
            data[0] = 10.12f; data[1] = 14.33f;
        } else if (val.equals("B5")) {
            data[0] = 7.17f; data[1] = 10.12f;
        } else if (val.equals("Business card")) {
            data[0] = 2.125f; data[1] = 3.370f;
        } else if (val.equals("US Business card")) {
            data[0] = 2.0f; data[1] = 3.5f;
        } else if (val.equals("Envelope #10")) {
            data[0] = 4.125f; data[1] = 9.5f;
        } else if (val.equals("Envelope Monarch")) {
            data[0] = 3.875f; data[1] = 7.5f;
        } else {
            data[0] = 8.27f; data[1] = 11.69f;
        }
    }

    /**
     * Maps the stored choice to a JPEG quality: "1" gives 50, "2" gives 30, and "0" or any other
     * number keeps 85.
     */
    public static int getJpegQuality(Context wrapper) {
        int res = 85;
        final int MIN_JPEG_QUALITY = 30;
        final int MED_JPEG_QUALITY = 50;
        int i = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(wrapper).getString("quality", "0"));
        switch(i){
        case 1: res = MED_JPEG_QUALITY; break;
        case 2: res = MIN_JPEG_QUALITY; break;
        }
        return res;
    }

    public static void setBatchPreset(Context ctx, int val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putInt("batchpreset", val);
        ed.commit();
    }

    public static void setBatchSpyMode(Context ctx, boolean val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putBoolean("batchspymode", val);
        ed.commit();
    }

    public static void setSystemCamera(Context ctx, boolean val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putBoolean("systemcamera", val);
        ed.commit();
    }

    public static boolean getAutoSelect(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("autoselect", true);
    }

    public static void setUseExternSd(Context ctx, boolean val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putBoolean("useexternsd", val);
        ed.commit();
    }

    public static boolean getSwipeToDel(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("swipe_to_del", true);
    }

    public static int getPreset(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("preset", 1);
    }

    public static void setShowCameraZoomTip(Context ctx, boolean val) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putBoolean("showcamerazoomtip", val);
        ed.commit();
    }

    /**
     * With no stored value, the default depends on MDScanActivity.cpuCount: 0 for one CPU or
     * fewer, else 1. A stored value always wins.
     */
    public static int getBatchPreset(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("batchpreset", (MDScanActivity.cpuCount <= 1) ? 0 : 1);
    }

    public static boolean getBatchAutoCrop(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("batchautocrop", true);
    }

    public static boolean getReeditAutoCrop(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("reeditautocrop", true);
    }

    public static int getReeditPreset(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("reeditpreset", (MDScanActivity.cpuCount <= 1) ? 0 : 1);
    }

    public static int getBackground(Context ctx) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("background", Integer.toString(1)));
    }

    public static boolean getClassicStart(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("classic_start", true);
    }

    public static boolean getVibration(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("vibration", false);
    }

    public static boolean getBatchSpyMode(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("batchspymode", false);
    }

    public static boolean getSystemCamera(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("systemcamera", false);
    }

    /**
     * "xx" marks an unset language; the default locale's language code is then returned, but
     * nothing is written back.
     */
    public static String getLanguage2(Context ctx) {
        String val = PreferenceManager.getDefaultSharedPreferences(ctx).getString("language", "xx");
        if (val.equals("xx")) {
            // language not set: use the default locale's language.
            Locale loc = Locale.getDefault();
            val = loc.getLanguage();
        }
        return val;
    }

    public static String getFlashMode(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("flashmode", "");
    }

    public static boolean getUseExternSd(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("useexternsd", false);
    }

    /**
     * These static flags are read on each setupPreferences call; while true, the classic-start
     * checkbox and the restore entry are removed from the screen.
     */
    public static boolean hideClassicStart = true;
    public static boolean hideRestoreBackup = true;

    /**
     * Returns the position of the stored name in the backup_serv array. An unset value and a value
     * not in the array both give 0, the same as the first entry.
     */
    public static int getBackupServIndex(Context ctx) {
        String val = PreferenceManager.getDefaultSharedPreferences(ctx).getString("backup_serv", "");
        if (val.length() != 0) {
            String options[] = ctx.getResources().getStringArray(R.array.backup_serv);
            int i = 0;
            for (String x : options) {
                if (x.equals(val)) return i;
                ++i;
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * The default is read from MDScanActivity.enabledFlag at call time, so it only matters until
     * the key has been written.
     */
    public static boolean getShowCameraZoomTip(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showcamerazoomtip", MDScanActivity.enabledFlag);
    }

    /**
     * The locale is applied before the XML is loaded so resource strings use it. Clearing the
     * screen first keeps repeated calls, such as after a language change, from adding entries
     * twice.
     */
    protected void setupPreferences() {
        MDScanActivity.applyLocale(this);

        if (getPreferenceScreen() != null) getPreferenceScreen().removeAll();
        addPreferencesFromResource(R.xml.settings);

        Preference pref;
        pref = (Preference) findPreference("storebackup");
        if (pref != null) pref.setOnPreferenceClickListener(new PrefsClickListenerOne(this));
        // The restore entry gets its listener before hideRestoreBackup may remove it, so the
        // listener only takes effect when the flag is false.
        pref = (Preference) findPreference("restorebackup");
        if (pref != null) pref.setOnPreferenceClickListener(new PrefsClickListenerTwo(this));
        if (hideClassicStart) {
            // remove "classic_start" checkbox
            CheckBoxPreference box = (CheckBoxPreference) findPreference("classic_start");
            if (box != null) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("interface");
                cat.removePreference(box);
            }
        }
        if (hideRestoreBackup) {
            pref = (Preference) findPreference("restorebackup");
            if (pref != null) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("backup");
                cat.removePreference(pref);
            }
        }
        {
            // backup_serv is removed whenever present, without a flag, so getBackupServIndex only
            // sees values written elsewhere.
            Preference list = findPreference("backup_serv");
            if (list != null) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("backup");
                cat.removePreference(list);
            }
        }

        // The language choice is hidden once MDScanActivity.localeReady is true.
        if (MDScanActivity.localeReady) {
            // remove the language setting
            ListPreference list = (ListPreference) findPreference("language");
            if (list != null) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("interface");
                cat.removePreference(list);
            }
        }
        {
            // Both a thrown exception and a null result from Camera.open leave cam null, and the
            // else branch then offers the full fixed list.
            Camera cam = null;
            try {
                cam = Camera.open();
            } catch (Exception e) {
                // Error occured.
            }

            if (cam != null) {

                int max_res = 0;
                // max_res becomes the largest single side across all supported sizes. For
                // 3264x2448 and 1920x1080 it is 3264, which adds every option from 3000 down but
                // not 4000.
                List<Camera.Size> size_list = cam.getParameters().getSupportedPictureSizes();

                int n_size = (size_list == null) ? 0 : size_list.size();
                if (n_size > 0) {
                    for (int i = 0; i < n_size; ++i) {
                        max_res = Math.max(max_res, Math.max(size_list.get(i).width ,size_list.get(i).height));
                    }
                } else {
                    max_res = 0;
                }

                // txt_val holds the shown labels and txt_list the stored values. Each step adds to
                // both, so index i in one matches index i in the other.
                ArrayList<CharSequence> txt_val = new ArrayList<CharSequence>();
                ArrayList<CharSequence> txt_list = new ArrayList<CharSequence>();
                txt_val.add(getString(R.string.notlimitted));
                txt_list.add("0");
                // The tests are strict: a camera whose largest side is exactly 2048 is not offered
                // 2048, only the smaller sizes.
                if (4000 < max_res) {
                    txt_val.add("4000x4000 (~400DPI)");
                    txt_list.add(Integer.toString(4000));
                }
                if (3000 < max_res) {
                    txt_val.add("3000x3000 (~300DPI)");
                    txt_list.add(Integer.toString(3000));
                }
                if (2048 < max_res) {
                    txt_val.add("2048x2048 (~200DPI)");
                    txt_list.add(Integer.toString(2048));
                }
                if (1600 < max_res) {
                    txt_val.add("1600x1600 (~150DPI)");
                    txt_list.add(Integer.toString(1600));
                }
                if ( 1024 < max_res) {
                    txt_val.add("1024x1024 (~100DPI)");
                    txt_list.add(Integer.toString(1024));
                }
                if ( 800 < max_res) {
                    txt_val.add("800x800 (~75DPI)");
                    txt_list.add(Integer.toString(800));
                }
                ListPreference compression = (ListPreference) findPreference("imagesize");
                CharSequence txt[] = new CharSequence[txt_val.size()];
                CharSequence val[] = new CharSequence[txt_list.size()];
                // Copying both arrays with one loop over txt.length relies on the two lists having
                // the same length.
                for (int i = 0; i < txt.length; ++i) {
                    txt[i] = txt_val.get(i);
                    val[i] = txt_list.get(i);
                }
                compression.setEntries(txt);
                compression.setEntryValues(val);
                compression.setDefaultValue(Integer.toString(MDScanActivity.prefLayoutMode));

                // The camera is released once its sizes are read, so later Camera.open calls
                // elsewhere in the app can get it.
                cam.release();
            } else {
                // can't open camera. defaults...

                ArrayList<CharSequence> txt_val = new ArrayList<CharSequence>();
                ArrayList<CharSequence> txt_list = new ArrayList<CharSequence>();
                txt_val.add(getString(R.string.notlimitted));
                txt_list.add("0");
                txt_val.add("4000x4000 (~400DPI)");
                txt_list.add(Integer.toString(4000));
                txt_val.add("3000x3000 (~300DPI)");
                txt_list.add(Integer.toString(3000));
                txt_val.add("2048x2048 (~200DPI)");
                txt_list.add(Integer.toString(2048));
                txt_val.add("1600x1600 (~150DPI)");
                txt_list.add(Integer.toString(1600));
                txt_val.add("1024x1024 (~100DPI)");
                txt_list.add(Integer.toString(1024));
                txt_val.add("800x800 (~75DPI)");
                txt_list.add(Integer.toString(800));

                ListPreference compression = (ListPreference) findPreference("imagesize");
                CharSequence txt[] = new CharSequence[txt_val.size()];
                CharSequence val[] = new CharSequence[txt_list.size()];
                for (int i = 0; i < txt.length; ++i) {
                    txt[i] = txt_val.get(i);
                    val[i] = txt_list.get(i);
                }
                compression.setEntries(txt);
                compression.setEntryValues(val);
                compression.setDefaultValue(Integer.toString(MDScanActivity.prefLayoutMode));
            }
        }
    }

    @Override
    public void onStreamReady(InputStream stream) {
        // Hands the supplied stream directly to the restore routine.
        BackupManager.startRestore(this, stream);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only request code 1 with RESULT_OK is handled: the returned content Uri is opened
        // through the ContentResolver. Any exception from opening or restoring is swallowed, so a
        // failed restore shows nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                Uri uri = result.getData();
                ContentResolver resolver = getContentResolver();
                try {
                    BackupManager.startRestore(this, resolver.openInputStream(uri));
                } catch(Exception e) {}
                break;
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupPreferences must run first, because getPreferenceScreen is only filled after
        // addPreferencesFromResource.
        setupPreferences();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls DropboxAuth.resumeAuth each time this screen comes back to the foreground.
        DropboxAuth.resumeAuth();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "language" key triggers work. The getLanguage2 result is discarded; the rebuild
        // re-applies the locale so labels follow the new language, and onContentChanged tells the
        // activity its content was replaced.
        if (key.equals("language")) {
            getLanguage2(this);
            setupPreferences();
            onContentChanged();
        }
    }
}
