/*
 * Shows the app's settings, either as one scrolling list built from several preference XML
 * resources on small or pre-Honeycomb devices, or as a header list with one fragment per section
 * on extra-large screens. In both layouts, entries are removed or given click listeners depending
 * on the store flavor, the OS version and feature support, and text summaries are tied to stored
 * values through one shared static listener. open records the current theme id in a static field
 * before launching, and handleResult compares it when the screen returns, restarting the caller if
 * the theme changed. Billing helpers are attached in onCreate, detached in onDestroy, and Google
 * billing results are routed through onActivityResult.
 */
package com.zenvetec.mdscanlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.galdatec.folderchooser.FolderChooserDialog;
import com.galdatec.folderchooser.FolderSelectedListener;
import com.galdatec.folderchooser.FolderType;

import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements BillingHost {

    /**
     * Theme id captured by open just before the screen is launched; it stays -1 until open first
     * runs. Being static, it is shared by every instance and read back in handleResult after the
     * screen closes.
     */
    private static int savedState = -1;
    /**
     * Created in onCreate only when Store.billing selects Google in-app billing; otherwise it
     * stays null, which onDestroy, onActivityResult and getInAppHelper all check for.
     */
    GoogleBilling googleBilling = null;
    /**
     * Created in onCreate only for Samsung in-app billing; null otherwise.
     */
    SamsungBilling samsungBilling = null;

    /**
     * Callers should open settings through this method rather than a plain startActivity, so that
     * savedState holds the theme in use at launch and the SETTINGS request code brings the result
     * back to handleResult.
     */
    public static void open(Activity activity) {
        savedState = Preferences.getThemeId(activity);
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, RequestCodes.SETTINGS);
    }

    /**
     * Recreates the given activity from its own launching intent. Calling
     * overridePendingTransition(0, 0) both before and after finish, together with
     * FLAG_ACTIVITY_NO_ANIMATION, suppresses the close and open animations, so the theme switch is
     * not animated.
     */
    public static void restart(Activity activity) {
        final Intent intent = activity.getIntent();
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    /**
     * Meant to be called from a caller's onActivityResult. It returns true for every SETTINGS
     * result, whether or not the theme changed, so the caller can skip its own handling. Example:
     * savedState is 2 and the stored theme is now 3, so notifyChanged runs, then the caller
     * restarts; if both are 2, nothing else happens.
     */
    static boolean handleResult(Activity activity, int requestCode, int result, Intent data) {
        boolean handled = false;
        if (requestCode == RequestCodes.SETTINGS) {
            if (savedState != Preferences.getThemeId(activity)) {
                RequestCodes.notifyChanged(activity);
                restart(activity);
            }
            handled = true;
        }
        return handled;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On Amazon builds, the default camera is set only when no preferences are stored yet or
        // the "systemcamera" key is missing, so a value the user already chose is not overwritten
        // on later visits.
        if (Store.store == Store.Market.AMAZON) {
            Map map = PreferenceManager.getDefaultSharedPreferences(this).getAll();
            if (map == null || map.size() == 0 || map.get("systemcamera") == null) {
                Preferences.setDefaultCamera(this, true);
            }
        }

        // Each helper is attached to this activity, and onDestroy detaches it again.
        if (Store.billing == Store.StoreType.GOOGLE_INAPP) {
            googleBilling = new GoogleBilling();
            googleBilling.attach(this);
        }

        if (Store.billing == Store.StoreType.SAMSUNG_INAPP) {
            samsungBilling = new SamsungBilling();
            samsungBilling.attach(this);
        }
    }

    @Override
    public void onDestroy() {
        // Both helpers are detached before super.onDestroy, while the activity is still intact.
        if (googleBilling != null)
            googleBilling.detach(this);
        if (samsungBilling != null)
            samsungBilling.detach(this);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after super.onPostCreate. It does work only in the single-pane layout; the
        // multi-pane layout builds its sections through the fragments below.
        initPreferences();
    }

    private void initPreferences() {
        // Single-pane layout: the general, interface, folders and output resources are inflated
        // one after another into the same screen, so this block repeats the per-fragment setup in
        // one place.
        if (useLegacyLayout(this)) {
            PreferenceCategory fakeHeader = new PreferenceCategory(this);
            fakeHeader.setTitle(R.string.pref_general);
            addPreferencesFromResource(R.xml.pref_general);
            Preference pref = findPreference("promocode");
            if (pref != null) {
                // The promo code entry is removed when billing is not promo-code based or when
                // PromoCodeChecker.check returns true; only otherwise does tapping it open
                // PromoCodeDialog.
                if (Store.billing != Store.StoreType.PROMOCODE_PAYMENT || new PromoCodeChecker().check(this, 0)) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(pref);
                } else {
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            PromoCodeDialog.show(SettingsActivity.this, null);
                            return true;
                        }
                    });
                }
            }
            // Below Lollipop, the old-camera and system-PDF-reader switches are removed from the
            // screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final Preference prefOldCamera = findPreference("useoldcamera");

                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null)
                    preferenceScreen.removePreference(prefOldCamera);

                Preference prefSystemPdfReader = findPreference("usesystempdfreader");
                if (preferenceScreen != null)
                    preferenceScreen.removePreference(prefSystemPdfReader);

            }
            final Preference installOcr = findPreference("install_ocr");
            // Install OCR stays only when Store.isOcrSupported; it is then given its click
            // listener.
            if (!Store.isOcrSupported()) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null)
                    preferenceScreen.removePreference(installOcr);
            } else
                installOcr.setOnPreferenceClickListener(new InstallOcrClickListener());

            final Preference uninstallOcr = findPreference("uninstall_ocr");
            // Uninstall OCR also needs AdHelper.getOcrStatus to be nonzero; a status of 0 removes
            // it even when OCR is supported.
            if (!Store.isOcrSupported() || AdHelper.getOcrStatus(this)==0) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null)
                    preferenceScreen.removePreference(uninstallOcr);
            } else
                uninstallOcr.setOnPreferenceClickListener(new UninstallOcrClickListener());

            final Preference trySpen = findPreference("try_usespen");
            // The pen trial entry needs both the store flag and PainterEngine support; failing
            // either one removes it.
            if (!Store.isPenSupported() || !PainterEngine.isSupported(this)) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null)
                    preferenceScreen.removePreference(trySpen);
            }


            final Preference emailPref = findPreference("home_mail");
            if (emailPref != null) {
                // Shows the stored mail address as the summary; tapping the entry starts the
                // feedback mail.
                bindSummary(emailPref);
                emailPref.setOnPreferenceClickListener(new HomeMailClickListener());
            }

            final Preference defaultNamePref = findPreference("default_name");
            if (defaultNamePref != null) {
                bindSummary(defaultNamePref);
            }

            final Preference sendLinkServicePref = findPreference("send_link_service");
            if (sendLinkServicePref != null) {
                // The link service choice is removed when ActivityResultRouter is not available;
                // otherwise its summary shows the stored value.
                if (!ActivityResultRouter.isAvailable(this)) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(sendLinkServicePref);
                } else
                    bindSummary(sendLinkServicePref);
            }

            // Each later section gets a PreferenceCategory added first, so the items inflated next
            // appear after that heading in the single list.
            PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
            fakeHeader2.setTitle(R.string.pref_interface);
            getPreferenceScreen().addPreference(fakeHeader2);
            addPreferencesFromResource(R.xml.pref_interface);

            PreferenceCategory fakeHeader3 = new PreferenceCategory(this);
            fakeHeader3.setTitle(R.string.pref_folders);
            getPreferenceScreen().addPreference(fakeHeader3);
            addPreferencesFromResource(R.xml.pref_folders);

            PreferenceCategory fakeHeader4 = new PreferenceCategory(this);
            fakeHeader4.setTitle(R.string.output);
            getPreferenceScreen().addPreference(fakeHeader4);
            addPreferencesFromResource(R.xml.pref_output);


            Preference prefAddTextLayerToPdf = findPreference("add_text_to_pdf");
            if (prefAddTextLayerToPdf != null) {
                // The text layer option needs OCR support, a non-null and non-empty OCR language
                // list, and BackupManager.isAvailable; failing any one of them removes it.
                if (!Store.isOcrSupported() || AdHelper.getOcrLanguages() == null || AdHelper.getOcrLanguages().length == 0 || !BackupManager.isAvailable()) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(prefAddTextLayerToPdf);
                }
            }


            bindSummary(findPreference("ui_layout"));
            bindSummary(findPreference("ui_theme"));

            // Below KitKat, the export-folders switch is removed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Preference prefUseExportFolders = findPreference("use_export_folders");
                getPreferenceScreen().removePreference(prefUseExportFolders);
            }
            // Export folder entries are always shown below KitKat, and from KitKat on only while
            // usesExportFolders is set. Example: on API 21 with export folders off, pdfsdir and
            // pagesdir are both removed, while mdscandir stays.
            boolean showExportFolders = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Preferences.usesExportFolders(this);

            // pref is reused here for the folder entries, one after another.
            pref = findPreference("pdfsdir");
            PreferenceScreen preferenceScreen1 = getPreferenceScreen();
            if (showExportFolders) {
                bindSummary(pref);
                pref.setOnPreferenceClickListener(new PdfDirClickListener());
            } else
                preferenceScreen1.removePreference(pref);

            pref = findPreference("pagesdir");
            if (showExportFolders) {
                bindSummary(pref);
                pref.setOnPreferenceClickListener(new PagesDirClickListener());
            } else
                preferenceScreen1.removePreference(pref);

            // The main data folder entry is kept in every case, with its summary and a chooser
            // listener.
            pref = findPreference("mdscandir");
            bindSummary(pref);
            pref.setOnPreferenceClickListener(new MdscanDirClickListener());

            final Preference pref2 = findPreference("play_game");
            if (pref2 != null) {
                // The game entry is removed below Lollipop and opens BackupManager.openGame
                // otherwise.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    preferenceScreen1.removePreference(pref2);
                else
                    pref2.setOnPreferenceClickListener(new PlayGameClickListener());
            }
        }
    }

    /**
     * This listener and the ones below are inner classes, so they are bound to a SettingsActivity
     * instance; the fragments create them with activity.new, which needs their host to be a
     * SettingsActivity.
     */
    class PlayGameClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            BackupManager.openGame(SettingsActivity.this);
            return true;
        }
    }

    class HomeMailClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Building the FeedbackMailer, with the default document folder, is the action itself;
            // the object is not kept.
            new FeedbackMailer(SettingsActivity.this, DocumentManager.getDefaultFolder(), true);
            return true;
        }
    }

    /**
     * Opens a folder chooser of type FOLDER_SAVE_DATA. When a folder is chosen, a
     * BackupManager.FolderPickerTask is started with the chooser's canCancel flag, and its
     * onFolderPicked callback stores the path, shows it as the summary and calls
     * RequestCodes.refreshAll.
     */
    class MdscanDirClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference arg0) {
            FolderSelectedListener listener = new FolderSelectedListener() {
                @Override
                public void onFolderSelected(final String path, boolean canCancel) {
                    new BackupManager.FolderPickerTask(SettingsActivity.this, canCancel) {
                        @Override
                        void onFolderPicked(Activity activity) {
                            Preferences.setMdscanDir(SettingsActivity.this, path);
                            arg0.setSummary(path);
                            RequestCodes.refreshAll(SettingsActivity.this);
                        }
                    };
                }
            };
            FolderChooserDialog l = new FolderChooserDialog(SettingsActivity.this, FolderType.FOLDER_SAVE_DATA, listener, null);
            l.show();
            // Returning true marks the click as handled.
            return true;
        }
    }

    /**
     * Same flow as the data folder listener but with FOLDER_SAVE_IMG; it stores the pages folder
     * and, unlike the data folder, triggers no refreshAll.
     */
    class PagesDirClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference arg0) {
            FolderSelectedListener listener = new FolderSelectedListener() {
                @Override
                public void onFolderSelected(final String path, boolean canCancel) {
                    new BackupManager.FolderPickerTask(SettingsActivity.this, canCancel) {
                        @Override
                        void onFolderPicked(Activity activity) {
                            Preferences.setPagesDir(SettingsActivity.this, path);
                            arg0.setSummary(path);
                        }
                    };
                }
            };
            FolderChooserDialog l = new FolderChooserDialog(SettingsActivity.this, FolderType.FOLDER_SAVE_IMG, listener, null);
            l.show();
            return true;
        }
    }

    /**
     * Same flow with FOLDER_SAVE_PDF, storing the PDF output folder and updating the summary.
     */
    class PdfDirClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference arg0) {
            FolderSelectedListener listener = new FolderSelectedListener() {
                @Override
                public void onFolderSelected(final String path, boolean canCancel) {
                    new BackupManager.FolderPickerTask(SettingsActivity.this, canCancel) {
                        @Override
                        void onFolderPicked(Activity activity) {
                            Preferences.setPdfDir(SettingsActivity.this, path);
                            arg0.setSummary(path);
                        }
                    };
                }
            };
            FolderChooserDialog l = new FolderChooserDialog(SettingsActivity.this, FolderType.FOLDER_SAVE_PDF, listener, null);
            l.show();

            return true;
        }
    }

    class UninstallOcrClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AdHelper.uninstall(SettingsActivity.this);
            return true;
        }
    }

    class InstallOcrClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The settings list view is passed to showOcrInstall along with the activity.
            CameraHelper.showOcrInstall(SettingsActivity.this, SettingsActivity.this.getListView());
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on an extra-large screen where the legacy layout is not chosen;
        // this is exactly the opposite of useLegacyLayout, so the two layouts never both apply.
        return isLargeScreen(this) && !useLegacyLayout(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. XLARGE is the largest size constant,
        // so >= is true only for extra-large screens; a large 7-inch layout gives SIZE_LARGE,
        // which is smaller, so the result is false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device runs a version older than Honeycomb, or the device
     * doesn't have an extra-large screen. In these cases, a single-pane
     * "simplified" settings UI should be shown.
     */
    private static boolean useLegacyLayout(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isLargeScreen(context);
    }

    /** {@inheritDoc} */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In single-pane mode target is left empty, so the activity shows the screen built by
        // initPreferences instead of a header list.
        if (!useLegacyLayout(this)) {
            loadHeadersFromResource(R.xml.cust_pref_headers, target);
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must not be null, since toString is called on it directly.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Example: entry values ["0", "1"] and a new value "1" give index 1, so the
                // summary becomes entries[1]; a value not in the list gives -1 and clears the
                // summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // A non-empty value is parsed as a ringtone URI; if no ringtone can be loaded
                    // from it, the summary is cleared.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; this listener only updates the summary
            // and never rejects a value.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdater
     */
    private static void bindSummary(Preference p) {
        // Set the listener to watch for value changes.
        p.setOnPreferenceChangeListener(summaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        Context context = p.getContext();
        // The current value is read as a String with "" as the default. Precondition: p is
        // non-null and its key holds a String or nothing; an absent key goes through the listener
        // as an empty value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(p.getKey(), "");
        summaryUpdater.onPreferenceChange(p, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these four fragment classes may be loaded through the headers; a new settings
        // fragment needs an entry here as well.
        return FoldersPreferenceFragment.class.getName().equals( fragmentName) ||
               GeneralPreferenceFragment.class.getName().equals( fragmentName) ||
               InterfacePreferenceFragment.class.getName().equals( fragmentName) ||
               OutputPreferenceFragment.class.getName().equals( fragmentName);
    }

    /**
     * Output section for the multi-pane layout, with the same text layer and game checks as the
     * single-pane code.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class OutputPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_output);

            Preference prefAddTextLayerToPdf = findPreference("add_text_to_pdf");
            if (prefAddTextLayerToPdf != null) {
                if (!Store.isOcrSupported() || AdHelper.getOcrLanguages() == null || AdHelper.getOcrLanguages().length == 0 || !BackupManager.isAvailable()) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(prefAddTextLayerToPdf);
                }
            }
            final Preference pref2 = findPreference("play_game");
            if (pref2 != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    PreferenceScreen preferenceScreen1 = getPreferenceScreen();
                    if (preferenceScreen1 != null)
                        preferenceScreen1.removePreference(pref2);
                }
                else {
                    // Assumes the host activity is a SettingsActivity, because the inner listener
                    // needs an instance of it.
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    pref2.setOnPreferenceClickListener(activity.new PlayGameClickListener());
                }
            }
        }
    }

    /**
     * Folders section for the multi-pane layout; summaries are bound here, and click listeners are
     * added below only when the host is a SettingsActivity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class FoldersPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_folders);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Preference pref = findPreference("use_export_folders");
                getPreferenceScreen().removePreference(pref);
            }
            // Same rule as in single-pane mode: export folder entries are always shown below
            // KitKat, and from KitKat on only while usesExportFolders is set.
            boolean showExportFolders = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Preferences.usesExportFolders(getActivity());

            PreferenceScreen preferenceScreen1 = getPreferenceScreen();
            Preference pref = findPreference("pdfsdir");
            if (showExportFolders)
                bindSummary(pref);
            else
                preferenceScreen1.removePreference(pref);

            pref = findPreference("pagesdir");
            bindSummary(pref);
            if (showExportFolders)
                bindSummary(pref);
            else
                preferenceScreen1.removePreference(pref);


            pref = findPreference("mdscandir");
            bindSummary(pref);

            final Activity activity = getActivity();
            // The inner listener classes need a SettingsActivity instance, so with any other host
            // the folder entries keep their summaries but get no chooser.
            if (activity instanceof SettingsActivity) {
                if (showExportFolders) {
                    // These entries are looked up again because the ones removed above are
                    // attached only when showExportFolders is true.
                    findPreference("pdfsdir").setOnPreferenceClickListener(((SettingsActivity) activity).new PdfDirClickListener());
                    findPreference("pagesdir").setOnPreferenceClickListener(((SettingsActivity) activity).new PagesDirClickListener());
                }
                findPreference("mdscandir").setOnPreferenceClickListener(((SettingsActivity) activity).new MdscanDirClickListener());
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    /**
     * Interface section: it only inflates its resource and binds the layout and theme summaries.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class InterfacePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_interface);
            bindSummary(findPreference("ui_layout"));
            bindSummary(findPreference("ui_theme"));
        }
    }

    /**
     * General section for the multi-pane layout, applying the same entry removal and listener
     * rules as initPreferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            Activity tmpActivity = getActivity();
            // All setup below is skipped when the host is not a SettingsActivity, leaving every
            // entry from the XML in place without listeners.
            if (tmpActivity instanceof SettingsActivity) {
                final Activity activity = tmpActivity;

                final Preference prefPromoCode = findPreference("promocode");
                if (prefPromoCode != null) {
                    if (Store.billing != Store.StoreType.PROMOCODE_PAYMENT || new PromoCodeChecker().check(activity, 0)) {
                        PreferenceScreen preferenceScreen = getPreferenceScreen();
                        if (preferenceScreen != null)
                            preferenceScreen.removePreference(prefPromoCode);
                    } else {
                        prefPromoCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                PromoCodeDialog.show(activity, null);
                                return true;
                            }
                        });
                    }
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    final Preference prefOldCamera = findPreference("useoldcamera");

                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(prefOldCamera);

                    Preference prefSystemPdfReader = findPreference("usesystempdfreader");
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(prefSystemPdfReader);
                }

                final Preference installOcr = findPreference("install_ocr");
                if (!Store.isOcrSupported()) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(installOcr);
                } else
                    installOcr.setOnPreferenceClickListener(((SettingsActivity) activity).new InstallOcrClickListener());

                final Preference uninstallOcr = findPreference("uninstall_ocr");
                if (!Store.isOcrSupported() || AdHelper.getOcrStatus(getActivity()) == 0) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(uninstallOcr);
                } else
                    uninstallOcr.setOnPreferenceClickListener(((SettingsActivity) activity).new UninstallOcrClickListener());

                final Preference trySpen = findPreference("try_usespen");
                if (!Store.isPenSupported() || !PainterEngine.isSupported(activity)) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null)
                        preferenceScreen.removePreference(trySpen);
                }


                final Preference emailPref = findPreference("home_mail");
                if (emailPref != null) {
                    bindSummary(emailPref);
                    emailPref.setOnPreferenceClickListener(((SettingsActivity) activity).new HomeMailClickListener());
                }

                Preference defaultNamePref = findPreference("default_name");
                if (defaultNamePref != null) {
                    bindSummary(defaultNamePref);
                }

                Preference sendLinkServicePref = findPreference("send_link_service");
                if (sendLinkServicePref != null) {
                    if (!ActivityResultRouter.isAvailable(getActivity())) {
                        PreferenceScreen preferenceScreen = getPreferenceScreen();
                        if (preferenceScreen != null)
                            preferenceScreen.removePreference(sendLinkServicePref);
                    } else
                        bindSummary(sendLinkServicePref);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only BILLING results go to the Google helper, and only when it exists; with Samsung or
        // no in-app billing, such a result is dropped. Every other request code goes to the
        // superclass.
        if (requestCode == RequestCodes.BILLING) {
            if (googleBilling != null)
                googleBilling.handleResult(this, requestCode, resultCode, data);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object getInAppHelper(){
        // Returns the helper for the active billing type, or null for any other store type.
        if (Store.billing == Store.StoreType.GOOGLE_INAPP)
            return googleBilling;
        if (Store.billing == Store.StoreType.SAMSUNG_INAPP)
            return samsungBilling;
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission results are first offered to CameraHelper; the superclass sees them only when
        // CameraHelper returns false.
        if (!CameraHelper.handlePermissionResult(this, requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
