/*
 * The activity hosts the settings screens as a stack of preference fragments. The header list
 * opens one category fragment at a time through onPreferenceStartFragment and pushes it on the
 * back stack, and the window title follows the screen shown. Each category fragment inflates its
 * XML in onCreate and removes entries that the device, region, storage model or purchase state
 * cannot use. It then attaches listeners that pass changes on to SettingsPrefs, the cloud-account
 * helpers and backup scheduling. Summaries under string and list preferences are kept in step by a
 * shared static listener installed through bindSummary. Callers open the screen with
 * openForResult, which records the UI theme in a static field, and when the result comes back
 * handleResult compares that value with the current theme and reapplies the theme and restarts the
 * caller if it changed.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.zenvetec.mdscanlite.R;

import java.io.File;

/**
 * Every settings fragment is placed in R.id.settings of this activity. The activity is the
 * navigation callback that PreferenceFragmentCompat calls for preferences that name a fragment,
 * and as a ScanMarker it passes onScanResult calls on to the static handleResult.
 */
public class SettingsActivityX extends FragmentActivityMDScan
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, ScanMarker {
    @Override
    public void onScanResult(ComponentActivity a, int requestCode, int resultCode, Intent data) {
        // The boolean from handleResult, which tells whether the request code matched, is dropped
        // here.
        handleResult(a, requestCode, resultCode, data);
    }
    /**
     * Holds the theme value that openForResult captured just before the settings screen opened.
     * The value -1 means nothing has been captured in this process, so after a process restart any
     * theme value other than -1 compares as changed.
     */
    private static int savedValue = -1;
    /**
     * Returns true for AppEnvironment.requestCodeSettings whatever the result code is, so a caller
     * can stop dispatching, and returns false for every other code with no side effect. Example:
     * openForResult records theme 1 and the user picks 2 in settings. When the result comes back,
     * 1 != 2, so the theme is applied to a and a is restarted. If the user picks 1 again, nothing
     * is redrawn.
     */
    static boolean handleResult(Activity a, int requestCode, int resultCode, Intent   data) {
        if (requestCode == AppEnvironment.requestCodeSettings) {
            if(savedValue != SettingsPrefs.getUiTheme(a)) {
                // The theme is applied first and the activity restarted second, so the relaunched
                // instance is created after the change.
                AppEnvironment.applyTheme(a);
                restartActivity(a);
            }
            return true;
        }

        return false;
    }

    @Override
    protected Intent getParentIntent() {
        // No parent Intent is given to the base class for this screen.
        return null;
    }

    @Override
    protected String getHelpPage() { return "";}

    /**
     * Requests started with AppEnvironment.requestCodeOptOut go only to OcrActivityHooks and never
     * to super. Every other code takes the normal FragmentActivity dispatch, which also delivers
     * results to fragments that started their own requests.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AppEnvironment.requestCodeOptOut) {
            OcrActivityHooks.onActivityResultHook(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(bindListener);

        // Trigger the listener immediately with the preference's
        // current value.
        bindListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener bindListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value.toString() throws on a null value. bindSummary feeds in the stored string,
            // which is empty when the key is absent, so bindSummary suits only preferences stored
            // as strings: SharedPreferences.getString throws ClassCastException when the stored
            // value is a boolean or a number.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value that is not among the entry values, for
                // example the empty default, and the summary is then cleared to null rather than
                // showing the raw value. Example: entry values {"0","1"} with entries {"A","B"}
                // and value "1" give index 1 and the summary B.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value, so this listener never
            // rejects a change.
            return true;
        }
    };

    /**
     * Builds summaries the same way bindListener does: the entry label for a list preference, null
     * for a list value that is not found, and the plain string for other preferences. It always
     * accepts the change.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Relaunches the activity with its own current Intent, so the same target and extras come
     * back, while the transition animation is suppressed on both the closing and the opening side.
     */
    public static void restartActivity(Activity a) {
        Intent currint = a.getIntent();

        // Zero for both the enter and the exit animation. The call is repeated after finish so the
        // finishing transition also has no animation, and the Intent itself carries
        // FLAG_ACTIVITY_NO_ANIMATION for the new start.
        a.overridePendingTransition(0, 0);
        currint.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // finish runs before startActivity. The Intent is the object returned by getIntent, so
        // addFlags above also changes that object.
        a.finish();

        a.overridePendingTransition(0, 0);

        a.startActivity(currint);
    }

    /**
     * The theme check only works when settings are opened this way: the theme is recorded first,
     * and handleResult later compares against it when the result arrives with the same request
     * code.
     */
    public static void openForResult(Activity a) {
        savedValue = SettingsPrefs.getUiTheme(a);

        Intent intent = new Intent(a, SettingsActivityX.class);
        // With CLEAR_TOP and no SINGLE_TOP, if a SettingsActivityX is already in the task, the
        // activities above it and that instance itself are finished and a fresh one is started,
        // instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The launch uses AppEnvironment.requestCodeSettings, the code that handleResult matches
        // on.
        AppUtils.startActivityForResultCompat(a, intent, AppEnvironment.requestCodeSettings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.settings, the container that every fragment transaction in
        // this class targets.
        setContentView(R.layout.settings_activity);

        // A null bundle means first creation, so the header list is installed. On recreation the
        // FragmentManager restores the fragment stack by itself, and only the title has to be
        // restored, read under the same key that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            // Load the header fragment as the top-level settings screen
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new HeaderFragment())
                    .commit();
        } else {
            // Retrieve previous title if activity was recreated (e.g., config change)
            setTitle(savedInstanceState.getCharSequence("settingsActivityTitle"));
        }

        // Whenever the stack becomes empty the header list is showing again, so the title falls
        // back to settings_label. Titles for deeper screens are set in onPreferenceStartFragment.
        getSupportFragmentManager()
                .addOnBackStackChangedListener(
                        new FragmentManager.OnBackStackChangedListener() {
                            @Override
                            public void onBackStackChanged() {
                                // On back stack change, update title to the settings label if stack is empty
                                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                                    setTitle(R.string.settings_label);
                                }
                            }
                        });

        // getSupportActionBar returns null when the theme has no action bar, which is why the
        // result is checked.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable Up button (back arrow) in toolbar for navigation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Hands this activity to YandexDriveUtils2 during every onCreate. The Yandex switch in
        // AutosavePreferenceFragment later calls startLogin on a new YandexDriveUtils2 instance.
        YandexDriveUtils2.registerAuthLauncher(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow behaves like Back: it pops one stacked settings screen if there is
        // one, and otherwise leaves the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A PreferenceFragmentCompat calls this when a preference with a fragment class name is
     * clicked, and returning true tells it that the navigation was done here. Example: tapping a
     * header whose fragment is OcrPreferenceFragment creates that fragment, puts it in
     * R.id.settings in place of the headers, pushes the step so Back returns to the headers, and
     * sets the title to the header's title.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        // The fragment is built from its class name through the FragmentFactory, so
        // pref.getFragment() must name a fragment class the class loader can find. The
        // preference's extras become the new fragment's arguments.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        // The calling fragment is recorded as the target, with request code 0.
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        // The title set here survives recreation through onSaveInstanceState and is reset to
        // settings_label when the stack empties.
        setTitle(pref.getTitle());
        return true;
    }

    /**
     * This fragment shows memory preferences.
     */
    public static class MemoryPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Left empty because the screen is inflated in onCreate with addPreferencesFromResource.
         * PreferenceFragmentCompat calls this method from within super.onCreate, before that
         * inflation happens.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before any findPreference call below. Each lookup
            // is null-checked, so a key missing from pref_memory is simply skipped.
            addPreferencesFromResource(R.xml.pref_memory);
            setHasOptionsMenu(true);
            Preference originalPref = findPreference("notstoreoriginal");
            if (originalPref != null) {
                originalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turning the option on asks for confirmation, but the switch is accepted
                        // as on either way: Yes also deletes the cached originals through
                        // ScanDocument.deleteCacheFiles, and No keeps the files with the switch
                        // still on. Turning the option off deletes nothing.
                        if ((Boolean) newValue) {
                            new AlertDialog.Builder(MemoryPreferenceFragment.this.getActivity()).setMessage(R.string.confirm_del_org)
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing.
                                        }
                                    })
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ScanDocument.deleteCacheFiles(MemoryPreferenceFragment.this.getActivity());
                                        }
                                    }).show();
                        }
                        return true;
                    }
                });
            }
            Preference nobackupPref = findPreference("nobackup");
            if (nobackupPref != null) {
                // With scoped storage the backup switch is removed from the screen. With older
                // storage it cancels or schedules the BackupWorker job.
                if(StorageHelper.isScopedStorageAvailable()) {
                    PreferenceScreen prefscreen = this.getPreferenceScreen();
                    if (prefscreen != null) {
                        prefscreen.removePreference(nobackupPref);
                    }
                } else {

                    nobackupPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The key means "no backup": true cancels the backup job, false
                            // schedules it, and the change is always accepted.
                            if ((Boolean) newValue) {
                                BackupWorker.cancelBackup(MemoryPreferenceFragment.this.getActivity());
                            } else {
                                BackupWorker.scheduleBackup(MemoryPreferenceFragment.this.getActivity());
                            }
                            return true;
                        }
                    });
                }
            }
            Preference sdPref = findPreference("store_on_sd");

            if (sdPref != null) {
                // With scoped storage, getExternalFilesDirs returns one app directory per storage
                // volume with the primary one first. A length below 2 therefore means there is no
                // secondary volume, and the SD option is hidden. Without scoped storage the option
                // is hidden in every case.
                if(StorageHelper.isScopedStorageAvailable()) {
                    File[] list = getActivity().getExternalFilesDirs(null);
                    if(list.length < 2) {
                        PreferenceScreen prefscreen = this.getPreferenceScreen();
                        if (prefscreen != null) {
                            prefscreen.removePreference(sdPref);
                        }
                    } else {
                        sdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // The volumes are listed again each time the switch is turned on,
                                // because a card that was present when the screen opened may be
                                // gone now. Example: a list of 1 entry, or a list[1] whose state
                                // is not MEDIA_MOUNTED, shows cantsdcard and returns false, so the
                                // switch stays off and no setting changes.
                                if ((Boolean) newValue) {
                                    File[] list = getActivity().getExternalFilesDirs(null);
                                    if(list.length < 2) {
                                        Toast.makeText(getContext(), R.string.cantsdcard, Toast.LENGTH_LONG).show();
                                        return false;
                                    }
                                    // list[1], the first secondary volume, is taken as the SD card
                                    // directory.
                                    File dir = list[1];
                                    String state = Environment.getExternalStorageState(dir);
                                    if(state.compareTo(Environment.MEDIA_MOUNTED) != 0) {
                                        Toast.makeText(getContext(), R.string.cantsdcard, Toast.LENGTH_LONG).show();
                                        return false;
                                    }
                                    // Order: store the new data root, reset the folders-created
                                    // flag, then call ensureProjectsFolder. The switch-off branch
                                    // follows the same three steps with the primary app directory.
                                    SettingsPrefs.setMdscanDir(MemoryPreferenceFragment.this.getActivity(), dir.getPath());
                                    SettingsPrefs.setFoldersCreated(MemoryPreferenceFragment.this.getActivity(), false);
                                    AppEnvironment.ensureProjectsFolder(MemoryPreferenceFragment.this.getActivity());
                                } else {
                                    // Switching off moves the data root back to the primary
                                    // volume's app directory.
                                    String path = getActivity().getExternalFilesDir(null).getPath();
                                    SettingsPrefs.setMdscanDir(MemoryPreferenceFragment.this.getActivity(), path);
                                    SettingsPrefs.setFoldersCreated(MemoryPreferenceFragment.this.getActivity(), false);
                                    AppEnvironment.ensureProjectsFolder(MemoryPreferenceFragment.this.getActivity());
                                }
                                return true;
                            }
                        });
                    }
                } else {
                    PreferenceScreen prefscreen = this.getPreferenceScreen();
                    if (prefscreen != null) {
                        prefscreen.removePreference(sdPref);
                    }
                }
            }

// show memory manager
            Preference memoryManagerPref = findPreference("memory_manager");
            if (memoryManagerPref != null) {
                memoryManagerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MemoryManagerKt.showMemoryManager(MemoryPreferenceFragment.this.getActivity());
                        // Returning false leaves the click unconsumed, so any default click
                        // handling that the preference carries from XML still runs after the
                        // memory manager opens.
                        return false;
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // For the home item this starts a new SettingsActivityX with a plain Intent and
            // reports the item as handled. Other items go to the default handling.
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Turns autosave targets on and off: a device folder chosen through the system tree picker,
     * and cloud services whose switches start sign-in or sign-out. A switch that needs an outside
     * step is either rejected until the step succeeds (Dropbox, OneDrive) or accepted at once and
     * turned back off when the step fails (device folder, WebDAV).
     */
    public static class AutosavePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Registered during onCreate, since the Activity Result API requires registration before
         * the fragment is started. It is launched later from launchTreePicker.
         */
        private ActivityResultLauncher folderPickerLauncher;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_autosave);
            setHasOptionsMenu(true);
            Preference devPref = findPreference("autosave_dev");
            if (devPref != null) {
                // Under scoped storage the switch drives the tree-picker flow. Otherwise it only
                // shows the current PDF folder path as its summary.
                if(StorageHelper.isScopedStorageAvailable()) {
                    devPref.setOnPreferenceChangeListener( (pref, newValue) -> onDevToggle(pref, newValue) );
                } else {
                    String str = SettingsPrefs.getPdfsDir(getActivity());
                    devPref.setSummary(str);
                }
            }
            Preference driveSwitch = findPreference("autosave_drive");

            if (driveSwitch != null) {
                // The Google Drive switch is removed when Play services are not available.
                if(!AppUtils.isPlayServicesAvailable(getActivity())) {
                    PreferenceScreen prefscreen = this.getPreferenceScreen();
                    if (prefscreen != null) {
                        prefscreen.removePreference(driveSwitch);
                    }
                } else {
                    driveSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Sign-in or sign-out is started and the change is accepted at once.
                            // The switch does not wait for the account result.
                            if ((Boolean) newValue) {
                                new GoogleDriveHelper().requestSignIn(AutosavePreferenceFragment.this.getActivity());
                            } else {
                                new GoogleDriveHelper().signOut(AutosavePreferenceFragment.this.getActivity());
                            }
                            return true;
                        }
                    });
                }
            }

            Preference driveSwitchYa = findPreference("autosave_yandex_drive");
            if(driveSwitchYa != null) {
                // The Yandex switch stays on screen only when AppUtils.isFeatureEnabled is true
                // for this activity.
                if(!AppUtils.isFeatureEnabled(getActivity())) {
                    PreferenceScreen prefscreen = this.getPreferenceScreen();
                    if (prefscreen != null) {
                        prefscreen.removePreference(driveSwitchYa);
                    }
                } else {
                    driveSwitchYa.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if ((Boolean) newValue) {
                                new YandexDriveUtils2().startLogin(AutosavePreferenceFragment.this.getActivity());
                            } else {
                                new YandexDriveUtils2().signOut(AutosavePreferenceFragment.this.getActivity());
                            }
                            return true;
                        }
                    });
                }
            }

            Preference dropboxPref = findPreference("autosave_dropbox");
            if (dropboxPref != null) {
                dropboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            // Switching on is rejected when ensureLinked returns false, which
                            // leaves the switch off. Switching off unlinks the account and is
                            // accepted.
                            if(!new DropboxAccountManager().ensureLinked(AutosavePreferenceFragment.this.getActivity())) {
                                return false;
                            }
                        } else {
                            new DropboxAccountManager().unlinkAccount(AutosavePreferenceFragment.this.getActivity());
                        }
                        return true;
                    }
                });
            }

            Preference onedrivePref = findPreference("autosave_onedrive");
            if (onedrivePref != null) {
                onedrivePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            // The preference is handed over so the switch can follow the outcome
                            // of sign-in: it is turned on only once signing in succeeds.
                            new OneDriveManager().connectAndUpdatePreference(AutosavePreferenceFragment.this.getActivity(), preference);
                            return false;
                        } else {
                            // Switching off signs out and is accepted at once.
                            new OneDriveManager().signOut(AutosavePreferenceFragment.this.getActivity());
                        }
                        return true;
                    }
                });
            }

            Preference webdavPref = findPreference("autosave_webdav");
            if (webdavPref != null) {
                webdavPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The switch turns on at once, and SwitchCallback turns it off again if
                        // the connection dialog is cancelled. Switching off only stores the new
                        // value and does not touch any WebDAV connection data.
                        if ((Boolean) newValue) {
                            SwitchCallback callback = new SwitchCallback(preference);
                            WebDavBackup.showConnectionDialog(getActivity(), callback);
                        }
                        return true;
                    }
                });
            }


            Preference jpegsPref = findPreference("autosave_jpegs");

            if (jpegsPref != null) {
                jpegsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turning JPEG autosave on opens the default-name dialog, and the change
                        // is accepted whatever the dialog does.
                        if ((Boolean) newValue) {
                            ScanStorageKt.showDefaultNameDialog(AutosavePreferenceFragment.this.getActivity());
                        }
                        return true;
                    }
                });
            }

            Preference folderNamePref = findPreference("autosave_folder_name");
            if (folderNamePref != null) {
                // The summary from SettingsPrefs is set first, but bindSummary at once overwrites
                // it with the raw stored string for this key, which is empty when nothing is
                // stored. From then on bindSummary keeps the summary in step with edits.
                String currentFolderName = SettingsPrefs.getAutosaveFolderName(getActivity());
                folderNamePref.setSummary(currentFolderName);
                bindSummary(folderNamePref);
            }

            // Result of the tree picker. On OK, takePersistableUriPermission keeps read and write
            // access to the chosen tree across restarts, and the URI is stored. Any other result,
            // such as backing out of the picker, turns the device autosave setting off and
            // re-syncs the switch, because the switch was already accepted as on.
            folderPickerLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if(result.getResultCode() == Activity.RESULT_OK) {
                                Intent treeUri = result.getData();
                                Uri uri = treeUri.getData();
                                getActivity().getContentResolver().takePersistableUriPermission(
                                        uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                SettingsPrefs.setPdfsUri(getActivity(), uri);
                            } else {
                                SettingsPrefs.setAutosaveDev(getActivity(), false);
                                refreshDevSwitch();
                            }
                        }
                    });
        }

        /**
         * Sets the Dropbox switch from the state stored in SettingsPrefs. setChecked does not call
         * the change listener, so no link or unlink starts from here.
         */
        public void refreshDropboxSwitch() {
            SwitchPreference swpref = (SwitchPreference) findPreference("autosave_dropbox");

            if (swpref != null) {
                swpref.setChecked(SettingsPrefs.isAutosaveDropbox(getActivity()));
            }
        }

        /**
         * Sets the device-folder switch from SettingsPrefs.isAutosaveDev without calling its
         * change listener. The two failure paths of the picker flow use it after storing false.
         */
        public void refreshDevSwitch() {
            SwitchPreference swpref = (SwitchPreference) findPreference("autosave_dev");

            if (swpref != null) {
                swpref.setChecked(SettingsPrefs.isAutosaveDev(getActivity()));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // On every resume this fragment is passed to DropboxAccountManager.syncAccountState.
            DropboxAccountManager.syncAccountState(this);
        }


        /**
         * Explains the folder choice first. OK moves on to the system picker, while cancelling the
         * dialog by Back or by tapping outside it counts as declining and turns device autosave
         * off; the positive button does not fire the cancel listener.
         */
        private void showFolderPicker() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.select_pdfs_uri);
            dialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> launchTreePicker(dialogInterface, i) );
            dialog.setOnCancelListener( (dialogInterface) -> { onPickerCancelled(dialogInterface); } );
            dialog.show();
        }



        private void launchTreePicker(DialogInterface dialogInterface, int i) {
            // ACTION_OPEN_DOCUMENT_TREE lets the user pick a directory. The grant flags ask for
            // read and write access, and the current PDF folder is passed as the initial location.
            Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            tree.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            tree.putExtra(DocumentsContract.EXTRA_INITIAL_URI, SettingsPrefs.getPdfsDir(getActivity()));

            folderPickerLauncher.launch(tree);
        }


        /**
         * Follows the same path as a failed picker result: the stored setting goes back to false
         * and the switch on screen follows it.
         */
        private void onPickerCancelled(DialogInterface dialogInterface) {
            SettingsPrefs.setAutosaveDev(getActivity(), false);
            refreshDevSwitch();
        }

        /**
         * Only switching on starts the folder flow; switching off is simply stored. Returning true
         * accepts the on state before any folder is chosen, so every later failure path has to
         * switch it back off.
         */
        private boolean onDevToggle(Preference pref, Object newValue) {
            if ((Boolean) newValue) {
                showFolderPicker();
            }
            return true;
        }





        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results that come through the request-code path with code 13116 are handled exactly
            // as in the folderPickerLauncher callback, and super runs for every code afterwards.
            if (requestCode == 13116) {
                if(resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    getActivity().getContentResolver().takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    SettingsPrefs.setPdfsUri(getActivity(), uri);
                } else {
                    SettingsPrefs.setAutosaveDev(getActivity(), false);
                    refreshDevSwitch();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Callback for the WebDAV connection dialog. Its only effect is to switch its preference off
     * on cancel. A preference that is not a SwitchPreference leaves the field null, and cancel
     * then does nothing.
     */
    public static class SwitchCallback implements WebDavBackup.DialogCallback {
        private SwitchPreference switchPreference = null;

        SwitchCallback(Preference pref) {
            if (pref instanceof SwitchPreference) {
                switchPreference = (SwitchPreference) pref;
            }
        }

        /**
         * Success leaves the switch on, as it was already accepted when the dialog opened.
         */
        @Override
        public void onSuccess() {
                // do nothing
        }

        @Override
        public void onCancel() {
            if (switchPreference != null) {
                switchPreference.setChecked(false);
            }
        }
    }
    /**
     * This fragment shows output preferences
     */
    public static class OutputPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Empty because the preferences are inflated in onCreate after super.onCreate.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_output);
            setHasOptionsMenu(true);
            // Hide "Play Game" unconditionally
            Preference playGamePref = findPreference("play_game");
            if (playGamePref != null) {
                PreferenceScreen prefscreen = this.getPreferenceScreen();
                if (prefscreen != null) {
                    prefscreen.removePreference(playGamePref);
                }
            }

            Preference writer1Pref = findPreference("pdf_writer");
            if (writer1Pref != null) {
                // pdf_writer is stored as a string, so bindSummary shows the label of its current
                // entry.
                bindSummary(writer1Pref);
            }
            // Exactly one paper-size list stays on screen. The default region keeps
            // papersize_metric and drops papersize_imperial, and every other region does the
            // reverse. The key captured below names the list that is kept.
            boolean isDefaultRegion = RegionConfig.getCurrent() == RegionConfig.defaultRegion;

            Preference removePref = findPreference(isDefaultRegion ? "papersize_imperial" : "papersize_metric");
            if (removePref != null) {
                PreferenceScreen prefscreen = this.getPreferenceScreen();
                if (prefscreen != null) {
                    prefscreen.removePreference(removePref);
                }
            }

            Preference paperPref = findPreference(isDefaultRegion ? "papersize_metric" : "papersize_imperial");
            if (paperPref != null) {
                // The summary is filled once here from the stored value. Later changes update it
                // through the listener below or the custom-size dialog.
                updateSizeSummary(paperPref);

                final String key = isDefaultRegion ? "papersize_metric" : "papersize_imperial";
                paperPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Choosing Custom opens the size dialog and returns false, so the list
                        // value is not stored now. Only the dialog's OK stores it, through
                        // setValue, which does not call this listener again. Any other value is
                        // stored and shown by its entry label.
                        String stringValue = newValue.toString();

                        if (stringValue.equals("Custom")) {
                            showCustomSizeDialog(findPreference(key));
                            return false;
                        } else {
                            ListPreference listPreference = (ListPreference) preference;
                            int index = listPreference.findIndexOfValue(stringValue);
                            String summary = index >= 0 ? listPreference.getEntries()[index].toString() : "";
                            preference.setSummary(index < 0 ? null : summary);
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Edits the custom paper size, which SettingsPrefs stores in inches. Units index 0 is
         * shown as millimetres and any other index as inches, matching the suffixes used below,
         * and the spinner converts both text fields in place when the unit is switched.
         */
        private void showCustomSizeDialog(final Preference pref) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View alertView = inflater.inflate(R.layout.setsize, null);
            dialog.setView(alertView);

            final Spinner units  = (Spinner) alertView.findViewById(R.id.units_val);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.units, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            units.setAdapter(adapter);
            units.setSelection(SettingsPrefs.getUnits(getActivity()));
            // loadCustomPaperSize fills custSize with the width first and the height second.
            final float[] custSize = new float[2];
            final EditText width  = (EditText) alertView.findViewById(R.id.width_val);
            final EditText height = (EditText) alertView.findViewById(R.id.height_val);
            SettingsPrefs.loadCustomPaperSize(getActivity(), custSize);
            // In millimetre mode the stored inches are multiplied by 25.4 and cut, not rounded, to
            // one decimal. Example: 8.27 in gives 210.058 mm; times 10 is 2100.58, the cast gives
            // 2100, and the field shows 210.0.
            if(SettingsPrefs.getUnits(getActivity()) == 0) {
                custSize[0] *= 25.4;
                custSize[1] *= 25.4;

                int  w = (int)  (custSize[0] * 10);
                custSize[0] = (float ) w / 10.0f;

                int  h = (int)  (custSize[1] * 10);
                custSize[1] = (float ) h / 10.0f;
            }
            width.setText(Float.toString(custSize[0]));
            height.setText(Float.toString(custSize[1]));
            // Fields are converted only when the picked position differs from the stored units, so
            // a callback for the unchanged selection leaves the text as it is. The picked position
            // is then stored as the new units in every case.
            units.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onNothingSelected(AdapterView<?> parent) {

                }
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (SettingsPrefs.getUnits(getActivity()) == 0) {
                        if (position == 1) {
                            float w,h;

                            // If either field does not parse as a float, both fields are left
                            // unchanged, but the new units are still stored below.
                            try {
                            // Millimetres to inches, rounded to two decimals by adding half a
                            // hundredth before truncating. Example: 210 / 25.4 = 8.2677; plus
                            // 0.005 is 8.2727; times 100 and cast gives 827, so the field shows
                            // 8.27.
                            w  = Float.parseFloat(width.getText().toString());
                            w = w / 25.4f;
                            w += 0.005f;
                            int  wi  = (int)  (w * 100);
                            w   = (float)   wi / 100.0f;

                            h = Float.parseFloat(height.getText().toString());
                            h = h / 25.4f;
                            h += 0.005f;
                            int  hi  = (int)  (h * 100);
                            h  = (float)    hi / 100.0f;

                            width.setText(Float.toString(w));
                            height.setText(Float.toString(h));
                            } catch (NumberFormatException e) {
                            }
                        }
                    } else {
                        float w,h;

                        if (position == 0) {
                            try {
                            // Inches to millimetres, rounded to one decimal by adding 0.05 before
                            // truncating. Example: 8.27 × 25.4 = 210.058; plus 0.05 is 210.108;
                            // times 10 and cast gives 2101, so the field shows 210.1.
                            w = Float.parseFloat(width.getText().toString());
                            w = w * 25.4f;
                            w += 0.05f;
                            int wi = (int) (w * 10);
                            w = (float) wi / 10.0f;

                            h = Float.parseFloat(height.getText().toString());
                            h = h * 25.4f;
                            h += 0.05f;
                            int hi = (int) (h * 10);
                            h = (float) hi / 10.0f;

                            width.setText(Float.toString(w));
                            height.setText(Float.toString(h));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    // The stored units change as soon as the spinner moves, before OK is pressed,
                    // so the OK handler and the summaries read the unit currently shown.
                    // Cancelling the dialog does not undo this.
                    SettingsPrefs.setUnits(getActivity(), position);
                }
            });

            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String wstr = width.getText().toString();
                            String hstr = height.getText().toString();

                            float w, h;
                            // If either field is not a number, the click just returns: nothing is
                            // stored, and the dialog closes as it does for any positive button.
                            try {
                                w = Float.parseFloat(wstr);
                                h = Float.parseFloat(hstr);
                            } catch (NumberFormatException e) {
                                return;
                            }

                            // Millimetres are converted back to inches so storage stays in inches.
                            // Inch values are stored as typed.
                            if(SettingsPrefs.getUnits(getActivity()) == 0) {
                                w /= 25.4f;
                                h /= 25.4f;
                            }

                            SettingsPrefs.setCustPaperSize(getActivity(), new float[]{w, h});
                            ListPreference listPreference = (ListPreference) pref;
                            // The list value is set to Custom directly, and setValue stores it
                            // without calling the change listener. The summary uses the field text
                            // exactly as typed plus the unit suffix, for example the Custom
                            // entry's label followed by (210.0x297.0mm).
                            int index = listPreference.findIndexOfValue("Custom");
                            listPreference.setValue("Custom");

                            String summary = "";
                            if (index >= 0) {
                                summary =listPreference.getEntries()[index].toString() +
                                        " (" + wstr + "x" + hstr + (SettingsPrefs.getUnits(getActivity()) == 0 ? "mm)" : "\")");
                            }
                            pref.setSummary(index < 0 ? null : summary);
                        }
                    });

            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            dialog.show();
        }

        /**
         * Builds the paper-list summary when the screen opens: the entry label, plus the stored
         * custom size when the value is Custom. The millimetre size here is only multiplied by
         * 25.4, without the one-decimal cut the dialog applies; for example 10 in shows as 254.0.
         * A value not found among the entries gives a null summary.
         */
        private void updateSizeSummary(Preference paperPref) {
            String summary = "";
            ListPreference listPreference = (ListPreference) paperPref;
            String stringValue = listPreference.getValue();
            int index = listPreference.findIndexOfValue(stringValue);
            if (index >= 0) {
                summary = listPreference.getEntries()[index].toString();
            }
            if (stringValue.equals("Custom")) {
                float[] custSize = new float[2];
                SettingsPrefs.loadCustomPaperSize(getActivity(), custSize);
                if (SettingsPrefs.getUnits(getActivity()) == 0) {
                    custSize[0] *= 25.4;
                    custSize[1] *= 25.4;
                }
                String w = Float.toString(custSize[0]);
                String h = Float.toString(custSize[1]);
                summary += " (" + w + "x" + h + (SettingsPrefs.getUnits(getActivity()) == 0 ? "mm)" : "\")");
            }
            paperPref.setSummary(index < 0 ? null : summary);
        }
    }
    /**
     * This fragment shows interface preferences
     */
    public static class InterfacePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both interface keys are list values stored as strings. A theme picked here takes
            // effect only when the settings result reaches handleResult, which compares it with
            // the value saved by openForResult.
            addPreferencesFromResource(R.xml.pref_interface);
            setHasOptionsMenu(true);
            bindSummary(findPreference("ui_layout"));
            bindSummary(findPreference("ui_theme"));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows OCR preferences.
     */
    public static class OcrPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
        /**
         * Install click: calls PermissionHelper.requestSyncPermission with the activity and this
         * fragment's list view, and consumes the click.
         */
        class InstallOcrClickListener implements  Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PermissionHelper.requestSyncPermission(OcrPreferenceFragment.this.getActivity(), OcrPreferenceFragment.this.getListView());
                return true;
            }
        }
        /**
         * Uninstall click: opens the OcrLanguageManager uninstall dialog and consumes the click.
         */
        class UninstallOcrClickListener implements  Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                OcrLanguageManager.showUninstallDialog(OcrPreferenceFragment.this.getActivity());
                return true;
            }
        }
        /**
         * Kept as fields because the engine listener removes these preferences from the screen and
         * later adds the same objects back; once a preference is removed, findPreference can no
         * longer find it.
         */
        Preference installPreference, uninstallPreference;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_ocr);
            setHasOptionsMenu(true);
            Activity a = getActivity();

            installPreference = findPreference("install_ocr");
            // Install is offered only when StoreConfig.getShowWatermarks is true and
            // SettingsPrefs.isOcrEngineOneOrTwo is false. Uninstall also needs at least one
            // installed language or script. Example: 2 languages and 0 scripts installed give a
            // sum of 2, so uninstall is shown.
            if(StoreConfig.getShowWatermarks() && !SettingsPrefs.isOcrEngineOneOrTwo(a)) {
                installPreference.setOnPreferenceClickListener(new InstallOcrClickListener());
            } else {
                PreferenceScreen prefscreen = this.getPreferenceScreen();
                if(prefscreen != null) {
                    prefscreen.removePreference(installPreference);
                }
            }

            uninstallPreference = findPreference("uninstall_ocr");
            if(StoreConfig.getShowWatermarks() && OcrLanguageManager.getInstalledLanguageCount(this.getActivity()) + OcrLanguageManager.getInstalledScriptCount(this.getActivity()) != 0 && !SettingsPrefs.isOcrEngineOneOrTwo(a)) {
                uninstallPreference.setOnPreferenceClickListener(new UninstallOcrClickListener());
            } else {
                PreferenceScreen prefscreen = this.getPreferenceScreen();
                if(prefscreen != null) {
                    prefscreen.removePreference(uninstallPreference);
                }
            }

            Preference addtextPref = findPreference("add_text_to_pdf");
            // The add-text option is removed when AppUtils.isLatinScriptLocale returns false.
            if (addtextPref != null && !AppUtils.isLatinScriptLocale()) {
                PreferenceScreen prefscreen = this.getPreferenceScreen();
                if(prefscreen != null) {
                    prefscreen.removePreference(addtextPref);
                }
            }

            // bindSummary runs before the entries are filtered below, and its listener is then
            // replaced by the engine listener, which also sets the summary.
            bindSummary(findPreference("ocr_engine"));

            ListPreference lpref = (ListPreference) findPreference("ocr_engine");
            CharSequence[] allValues = lpref.getEntries();
            CharSequence[] allKeys = lpref.getEntryValues();

            // Builds a filtered list whose size is counted first, from the same conditions that
            // fill it: index 0 always, 1 and 2 with Play services, 3 when ViewDefaults.isLocked, 4
            // when ViewDefaults.isSubscribed. Example: Play services, not locked, subscribed gives
            // 4 slots, filled from source indices 0, 1, 2 and 4. The source list needs index 4
            // whenever the subscribed branch runs.
            int entriesCount;
            if(AppUtils.isPlayServicesAvailable(getActivity())) {
                entriesCount = 3;
            } else {
                entriesCount = 1;
            }
            if(ViewDefaults.isLocked())
                entriesCount += 1;
            if(ViewDefaults.isSubscribed())
                entriesCount += 1;
            CharSequence[] entriesAdd = new CharSequence[entriesCount];
            CharSequence[] entryValuesAdd = new CharSequence[entriesCount];
            int i = 0;
            entriesAdd[i] = allValues[0];
            entryValuesAdd[i] = allKeys[0];
            i += 1;
            if(AppUtils.isPlayServicesAvailable(getActivity())) {
                entriesAdd[i] = allValues[1];
                entryValuesAdd[i] = allKeys[1];
                i += 1;
                entriesAdd[i] = allValues[2];
                entryValuesAdd[i] = allKeys[2];
                i += 1;
            }
            if(ViewDefaults.isLocked()) {
                entriesAdd[i] = allValues[3];
                entryValuesAdd[i] = allKeys[3];
                i += 1;
            }
            if(ViewDefaults.isSubscribed()) {
                entriesAdd[i] = allValues[4];
                entryValuesAdd[i] = allKeys[4];
            }
            // Entries and values are replaced together, so labels and values stay paired by index.
            lpref.setEntries(entriesAdd);
            lpref.setEntryValues(entryValuesAdd);

            lpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Entry values must be integer strings, because Integer.parseInt throws
                    // NumberFormatException for anything else.
                    String stringValue = (String) newValue;
                    int val = Integer.parseInt(stringValue);
                    PreferenceScreen prefscreen = OcrPreferenceFragment.this.getPreferenceScreen();
                    // Value 0 with watermarks shown adds install back, and uninstall as well when
                    // at least one language or script is installed, and gives both their click
                    // listeners. Any other value, or no watermarks, removes both from the screen.
                    if(val == 0 && StoreConfig.getShowWatermarks()) {
                        if(prefscreen != null) {
                            if (installPreference != null) {
                                prefscreen.addPreference(installPreference);
                            }
                            if (uninstallPreference != null && OcrLanguageManager.getInstalledLanguageCount(OcrPreferenceFragment.this.getActivity()) + OcrLanguageManager.getInstalledScriptCount(OcrPreferenceFragment.this.getActivity()) > 0) {
                                prefscreen.addPreference(uninstallPreference);
                            }
                        }
                        if (installPreference != null) {
                            installPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    PermissionHelper.requestSyncPermission(OcrPreferenceFragment.this.getActivity(), OcrPreferenceFragment.this.getListView());
                                    return true;
                                }
                            });
                        }
                        if (uninstallPreference != null && OcrLanguageManager.getInstalledLanguageCount(OcrPreferenceFragment.this.getActivity()) + OcrLanguageManager.getInstalledScriptCount(OcrPreferenceFragment.this.getActivity()) > 0) {
                            uninstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    OcrLanguageManager.showUninstallDialog(OcrPreferenceFragment.this.getActivity());
                                    return true;
                                }
                            });
                        }
                    } else {
                        if(prefscreen != null) {
                            if (installPreference != null) {
                                prefscreen.removePreference(installPreference);
                            }
                            if (uninstallPreference != null) {
                                prefscreen.removePreference(uninstallPreference);
                            }
                        }
                    }

                    // Value 2 also calls AppUtils.signInAnonymously with true.
                    if(val == 2) {
                        AppUtils.signInAnonymously(OcrPreferenceFragment.this.getActivity(), true);
                    }

                    // The summary is the label of the chosen entry in the filtered list, and the
                    // change is always accepted.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                    return true;
                }
            });
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows general preferences
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
        /**
         * Holds useoldcamera after the system-camera switch removes it, so switching back off can
         * add the same object again. It stays null until the switch has been turned on once in
         * this fragment.
         */
        Preference cameraOldPreference = null;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            Activity a = getActivity();

            // Every step below runs only when the host is SettingsActivityX. Under any other host
            // the inflated screen is shown with no listeners and no removals.
            if(a  instanceof  SettingsActivityX) {
                Preference contactPref = findPreference("promocode");
                if (contactPref != null) {
                    // The promo-code entry stays only for PROMOCODE_PAYMENT builds whose license
                    // check with argument 0 fails. Its click opens the activation dialog on the
                    // host activity.
                    if(StoreConfig.paymentType == StoreConfig.PaymentType.PROMOCODE_PAYMENT && !new LicenseFile().checkLicense(a, 0)) {
                        contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                ActivationDialogs.showActivationDialog(a, null);
                                return true;
                            }
                        });
                    } else {
                        PreferenceScreen prefscreen = this.getPreferenceScreen();
                        if(prefscreen != null) {
                            prefscreen.removePreference(contactPref);
                        }
                    }
                }

                Preference adsPref = findPreference("opt_out_ads_watermarks");
                if (adsPref != null) {
                    // The ads and watermarks entry stays only while OCR is enabled and not
                    // unlocked. Its click runs OcrActivityHooks.onResumeHook and returns false, so
                    // the default click handling still runs.
                    if(OcrActivityHooks.isOcrEnabled(getActivity()) && !OcrActivityHooks.isUnlocked(getActivity())) {
                        adsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                OcrActivityHooks.onResumeHook(getActivity());
                                return false;
                            }
                        });
                    } else {
                        PreferenceScreen prefscreen = this.getPreferenceScreen();
                        if(prefscreen != null) {
                            prefscreen.removePreference(adsPref);
                        }
                    }
                }

                // The privacy entry is removed whenever it is present.
                Preference privacyPref = findPreference("privacy");
                if (privacyPref != null) {
                    PreferenceScreen prefscreen = this.getPreferenceScreen();
                    if(prefscreen != null) {
                        prefscreen.removePreference(privacyPref);
                    }
                }

                Preference homemailPref = findPreference("home_mail");
                if (homemailPref != null) {
                    // bindSummary shows the stored address, and the click listener binds it again
                    // after the email setup finishes.
                    bindSummary(homemailPref);
                    homemailPref.setOnPreferenceClickListener(new MailClickListener());
                }

                Preference namePref = findPreference("default_name");
                if (namePref != null) {
                    bindSummary(namePref);
                }

                Preference linksPref = findPreference("send_link_service");
                if (linksPref != null) {
                    // Without Play services the link-service list keeps only its source entries 1
                    // and 2 and drops entry 0. With them the full list is kept. Either way
                    // bindSummary then shows the stored value's label, or nothing if the stored
                    // value was one of the dropped entries.
                    if(!AppUtils.isPlayServicesAvailable(this.getActivity())) {
                        if(linksPref instanceof ListPreference) {
                            ListPreference lpref = (ListPreference) linksPref;
                            CharSequence[] allValues = lpref.getEntries();
                            CharSequence[] allKeys = lpref.getEntryValues();

                            CharSequence[] entriesAdd = new CharSequence[2];
                            CharSequence[] entryValuesAdd = new CharSequence[2];

                            entriesAdd[0] = allValues[1];
                            entryValuesAdd[0] = allKeys[1];

                            entriesAdd[1] = allValues[2];
                            entryValuesAdd[1] = allKeys[2];

                            lpref.setEntries(entriesAdd);
                            lpref.setEntryValues(entryValuesAdd);
                        }
                        bindSummary(linksPref);
                    } else {
                        bindSummary(linksPref);
                    }
                }

                Preference cameraApiPref = findPreference("camera_api");
                if(cameraApiPref != null) {
                    ListPreference lpref = (ListPreference) cameraApiPref;
                    // Without all camera permissions the camera API list keeps source indices 0
                    // and 2 and drops 1. bindSummary then labels the stored value from whichever
                    // list remains.
                    if(!CameraUtils.hasAllPermissions(getActivity())) {
                        CharSequence[] allValues = lpref.getEntries();
                        CharSequence[] allKeys = lpref.getEntryValues();

                        CharSequence[] entriesAdd = new CharSequence[2];
                        CharSequence[] entryValuesAdd = new CharSequence[2];

                        entriesAdd[0] = allValues[0];
                        entryValuesAdd[0] = allKeys[0];

                        entriesAdd[1] = allValues[2];
                        entryValuesAdd[1] = allKeys[2];

                        lpref.setEntries(entriesAdd);
                        lpref.setEntryValues(entryValuesAdd);
                    }
                    bindSummary(cameraApiPref);
                }

                Preference cameraSystemPref = findPreference("systemcamera");
                if(cameraSystemPref != null) {
                    cameraSystemPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Turning on looks up useoldcamera, keeps it in cameraOldPreference
                            // and removes it from the screen. Turning off adds the kept object
                            // back, or does nothing if nothing was removed here. The change is
                            // accepted in both cases.
                            if ((Boolean) newValue) {
                                cameraOldPreference = findPreference("useoldcamera");
                                PreferenceScreen prefscreen = GeneralPreferenceFragment.this.getPreferenceScreen();
                                if (cameraOldPreference != null) {
                                    if (prefscreen != null) {
                                        prefscreen.removePreference(cameraOldPreference);
                                    }
                                }
                            } else {
                                PreferenceScreen prefscreen = GeneralPreferenceFragment.this.getPreferenceScreen();
                                if (cameraOldPreference != null) {
                                    if (prefscreen != null) {
                                        prefscreen.addPreference(cameraOldPreference);
                                    }
                                }
                            }
                            return true;
                        }
                    });
                }

                Preference gdprPref = findPreference("gdprdata");
                if (gdprPref != null) {
                    // The data-consent entry stays only when SettingsPrefs.isGdpr is true. Its
                    // click calls AdsManager.requestConsent with true and returns false.
                    if(SettingsPrefs.isGdpr(a)) {
                        gdprPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                AdsManager.requestConsent(a, getView(), true);
                                return false;
                            }
                        });
                    } else {
                        PreferenceScreen prefscreen = this.getPreferenceScreen();
                        if(prefscreen != null) {
                            prefscreen.removePreference(gdprPref);
                        }
                    }
                }
                // The cast requires raltatia to be a SwitchPreference; any other type throws
                // ClassCastException here.
                Preference raltatiaPref = (SwitchPreference) findPreference("raltatia");
                if (raltatiaPref != null) {
                    // The switch is shown only while RaltaTiaPrompt still wants to ask.
                    if(RaltaTiaPrompt.shouldAskRaltaTia(getActivity())) {
                        raltatiaPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // On: PermissionHelper.requestBootPermissions with this fragment's
                                // view. Off: RaltaTiaPrompt.onRaltaTiaDenied, then
                                // ActivityHooks.onActivityStop, in that order. The change is
                                // accepted either way.
                                if ((Boolean) newValue) {
                                    PermissionHelper.requestBootPermissions(getActivity(), getView());
                                } else {
                                    RaltaTiaPrompt.onRaltaTiaDenied(getActivity());
                                    ActivityHooks.onActivityStop(getActivity());
                                }
                                return true;
                            }
                        });
                    } else {
                        PreferenceScreen prefscreen = this.getPreferenceScreen();
                        if(prefscreen != null) {
                            prefscreen.removePreference(raltatiaPref);
                        }
                    }
                }

            }
        }
        /**
         * Click handler for home_mail. afterSetup is assigned after the constructor returns, and
         * returning true consumes the click.
         */
        class MailClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Constructing the helper shows the setup dialog; its OK shows the saved address.
                new EmailShareHelper(GeneralPreferenceFragment.this.getActivity(),
                        ScanDocument.getInstance(), true).afterSetup = new Runnable() {
                    @Override
                    public void run() {
                        // bindSummary reads the stored string again, so the summary shows the
                        // address that setup saved.
                        bindSummary(preference);
                    }
                };
                return true;
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows folder preferences only.
     */
    public static class FoldersPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The three folder preferences are used below without null checks, so pref_folders
            // must define pdfsdir, pagesdir and mdscandir.
            addPreferencesFromResource(R.xml.pref_folders);
            setHasOptionsMenu(true);

            boolean override = SettingsPrefs.isUseExportFolders(this.getActivity());

            PreferenceScreen prefscreen = this.getPreferenceScreen();
            Preference pdfsdirPref = findPreference("pdfsdir");

            // bindSummary reads each folder key as a stored string and shows it as the path
            // summary.
            bindSummary(pdfsdirPref);
            Preference pagesdirPref = findPreference("pagesdir");
            bindSummary(pagesdirPref);
            bindSummary(pagesdirPref);

            Preference mdscandirPref = findPreference("mdscandir");
            bindSummary(mdscandirPref);

            // Folder pickers are attached only inside SettingsActivityX. Under any other host the
            // summaries still show, but clicks do nothing extra.
            if(getActivity() instanceof SettingsActivityX) {
                pdfsdirPref.setOnPreferenceClickListener(new FoldersPreferenceFragment.PdfFolderClickListener());
                pagesdirPref.setOnPreferenceClickListener(new FoldersPreferenceFragment.ImageFolderClickListener());
                mdscandirPref.setOnPreferenceClickListener(new FoldersPreferenceFragment.DataFolderClickListener());

            }
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivityX.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        /**
         * All three folder listeners follow one pattern: open FileSelectorDialog in the mode for
         * their folder kind, and on selection pass the folder and its valid flag to an
         * AppUtils.OwnedAlertBase whose onAccepted stores the path in SettingsPrefs and updates
         * the summary.
         */
        class PdfFolderClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick( final Preference pref) {
                fileselector.FileSelectionListener listener = new fileselector.FileSelectionListener() {
                    @Override
                    public void onFileSelected(String folder, boolean valid) {
                        new AppUtils.OwnedAlertBase(FoldersPreferenceFragment.this.getActivity(), valid) {
                            @Override
                            void onAccepted(Activity a) {
                                SettingsPrefs.setPdfsDir(FoldersPreferenceFragment.this.getActivity(), folder);
                                // Writing through SettingsPrefs does not pass through the
                                // preference's change listener, so the summary is updated by hand.
                                pref.setSummary(folder);
                            }
                        };
                    }
                };
                fileselector.FileSelectorDialog dialog = new fileselector.FileSelectorDialog(FoldersPreferenceFragment.this.getActivity(), fileselector.FileSelectorMode.FOLDER_SAVE_PDF, listener, null);
                dialog.show2();
                return true;
            }
        }
        class ImageFolderClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick( final Preference pref) {
                fileselector.FileSelectionListener listener = new fileselector.FileSelectionListener() {
                    @Override
                    public void onFileSelected(String folder, boolean valid) {
                        new AppUtils.OwnedAlertBase(FoldersPreferenceFragment.this.getActivity(), valid) {
                            @Override
                            void onAccepted(Activity a) {
                                SettingsPrefs.setPagesDir(FoldersPreferenceFragment.this.getActivity(), folder);
                                // The summary is set by hand for the same reason as for the PDF
                                // folder.
                                pref.setSummary(folder);
                            }
                        };
                    }
                };
                // FOLDER_SAVE_IMG picks the folder for page images. The click is consumed once the
                // dialog is shown.
                fileselector.FileSelectorDialog dialog = new fileselector.FileSelectorDialog(FoldersPreferenceFragment.this.getActivity(), fileselector.FileSelectorMode.FOLDER_SAVE_IMG, listener, null);
                dialog.show2();
                return true;
            }
        }
        class DataFolderClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick( final Preference pref) {
                fileselector.FileSelectionListener listener = new fileselector.FileSelectionListener() {
                    @Override
                    public void onFileSelected(String folder, boolean valid) {
                        new AppUtils.OwnedAlertBase(FoldersPreferenceFragment.this.getActivity(), valid) {
                            @Override
                            void onAccepted(Activity a) {
                                SettingsPrefs.setMdscanDir(FoldersPreferenceFragment.this.getActivity(), folder);
                                pref.setSummary(folder);
                                // Sets up the new data root's folders so later paths use it.
                                AppEnvironment.initFolders(FoldersPreferenceFragment.this.getActivity());
                            }
                        };
                    }
                };
                // FOLDER_SAVE_DATA picks the data root that setMdscanDir stores.
                fileselector.FileSelectorDialog dialog = new fileselector.FileSelectorDialog(FoldersPreferenceFragment.this.getActivity(), fileselector.FileSelectorMode.FOLDER_SAVE_DATA, listener, null);
                dialog.show2();
                return true;
            }
        }
    }
    /**
     * This fragment shows the settings headers.
     */
    public static class HeaderFragment extends PreferenceFragmentCompat  {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Unlike the category fragments, the headers are set here with rootKey. Under scoped
            // storage the folder category is removed when both the screen and the entry exist.
            setPreferencesFromResource(R.xml.cust_pref_headers, rootKey);
            if(StorageHelper.isScopedStorageAvailable()) {
                Preference removePref = findPreference("set_folder");
                PreferenceScreen prefscreen = this.getPreferenceScreen();
                if(prefscreen != null && removePref != null) {
                    prefscreen.removePreference(removePref);
                }
            }
        }
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            boolean result = false;
            // A set_ocr click is stopped when StoreConfig.isPaidFeatureAllowed returns true for
            // the OCR feature: the feature-lock dialog is shown and false is returned without
            // calling super, so no OCR screen opens. Other clicks go to the default handling,
            // which sends headers with a fragment to onPreferenceStartFragment.
            if(preference.getKey().compareTo("set_ocr") == 0) {
                if (StoreConfig.isPaidFeatureAllowed(getActivity(), R.id.ocr_feature)) {
                    AppUtils.showFeatureLockDialog(getActivity(), R.id.ocr_feature);
                    return false;
                }
            }

            result = super.onPreferenceTreeClick(preference);

            return result;
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        // popBackStackImmediate returns true only if a category screen was popped. With only the
        // headers left, Up falls through to the default behaviour.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back on recreation.
        outState.putCharSequence("settingsActivityTitle", getTitle());
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper sees the result first, and only results it reports as unhandled reach
        // super, which passes them on to fragments.
        if (!PermissionHelper.handleActivityPermissionResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
