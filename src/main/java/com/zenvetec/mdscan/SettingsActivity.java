/*
 * Hosts the app's preference screens: a header list from cust_pref_headers leads to six preference
 * fragments, each of which loads its XML preferences and, depending on the screen, removes entries
 * the device, license or edition cannot use and attaches listeners that update summaries or start
 * follow-up actions. Callers open it through launch, which records the current layout mode in a
 * static field; their onActivityResult must pass the result to handleResult, which restarts the
 * caller if the layout mode changed in the meantime. The click listeners are inner classes of the
 * activity, so fragments cast getActivity() to SettingsActivity to create them.
 */
package com.zenvetec.mdscan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import androidx.appcompat.app.ActionBar;

import com.galdatec.FileSelector.FileSelectorDialog;
import com.galdatec.FileSelector.OnFileSelectedListener;
import com.galdatec.FileSelector.SelectionMode;
import com.zenvetec.mdscanlite.R;

import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity implements BillingProvider
{
    /**
     * getBillingHelper returns only the helper that matches LicenseManager.currentEdition; either
     * field may be null, so callers must check the result.
     */
    GoogleInAppHelper googleInAppHelper = null;
    SamsungInAppHelper samsungInAppHelper = null;
    /**
     * Layout mode recorded by launch before Settings opens; it is static so handleResult, running
     * in the caller, can still read it. It stays -1 until launch has run once.
     */
    static private int savedLayoutMode = -1;

    public static void launch( Activity caller )
    {
        // Read before the activity starts, so handleResult can later detect a layout change made
        // inside Settings.
        savedLayoutMode = AppPrefs.getLayoutMode( caller );

        Intent intent = new Intent( caller, SettingsActivity.class);
        // If a SettingsActivity is already in the task, the activities above it are closed instead
        // of another copy being stacked.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        // The SETTINGS_REQUEST code is what lets handleResult recognise this result when it
        // returns.
        caller.startActivityForResult( intent, ActivityRequests.SETTINGS_REQUEST );
    }

    public static void restart( Activity act )
    {
        // Relaunches the activity with its own intent: finishing it and starting it again rebuilds
        // its whole UI.
        Intent intent = act.getIntent();
        // Zero transitions around finish, plus the NO_ANIMATION flag, make the restart look
        // instant instead of animating out and back in.
        act.overridePendingTransition(0, 0);
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        act.finish();
        act.overridePendingTransition(0, 0);
        act.startActivity(intent);
    }

    /*
     * static function to process activity results
     */
    static boolean handleResult(Activity act, int requestCode, int resultCode, Intent data) {
        // Any SETTINGS_REQUEST returns true, whether or not a restart happened, so the caller
        // stops processing it; other request codes return false for the caller to handle.
        if (requestCode == ActivityRequests.SETTINGS_REQUEST) {
            int curLayoutMode = AppPrefs.getLayoutMode(act);
            // Example: launch saved mode 0 and the user chose mode 1, so the modes differ, pending
            // requests are reset and the caller is rebuilt; with an unchanged mode nothing else
            // happens.
            if (savedLayoutMode != curLayoutMode) {
                ActivityRequests.resetRequests(act);
                restart(act);
            }
            return true;
        }

        return false;
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Keeps only the screen-size bits; 4 is SCREENLAYOUT_SIZE_XLARGE, so only extra-large
        // screens qualify.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= 4;
    }

    /**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Any value type is turned into text first; a Boolean becomes "true" or "false".
			String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Maps the stored value to its display label. Example: entries {"Small","Large"}
                // with values {"0","1"} and value "1" give index 1 and summary "Large"; a value
                // not in the list gives -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.
                preference.setSummary( index >= 0 ? listPreference.getEntries()[index] : null );
            }else{
                // for other preference types, set the value as the summary
                preference.setSummary( stringValue );
            }
			// Returning true accepts the change, so the new value is saved.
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
	private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(summaryUpdater);
        
		// Trigger the listener immediately with the preference's current value.
		summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(
				preference.getContext()).getString(preference.getKey(), ""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds the Up arrow, which each fragment's onOptionsItemSelected then handles.
		setupActionBar();
	}

	/**
	 * Set up the action bar, if it is available.
	 */
	private void setupActionBar() {
		// getSupportActionBar returns null when the theme has no action bar, hence the check.
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

    @Override
    protected void onResume() {

        super.onResume();
    }


	@Override
	public boolean onIsMultiPane() {
		// The two-pane layout, with headers beside the open fragment, is used only on extra-large
		// screens.
		return isXLargeTablet(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(11)
	public void onBuildHeaders(List<Header> target) {
		// The header list is built from cust_pref_headers; a header whose fragment is not accepted
		// by isValidFragment cannot be opened.
		loadHeadersFromResource(R.xml.cust_pref_headers, target);
	}

	/**
	 * This method stops fragment injection in malicious applications.
	 * Make sure to deny any unknown fragments here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
        // Whitelist of exactly six fragment classes; a new preference fragment must be added here
        // or opening its header is refused with an exception.
        return
                FoldersPreferenceFragment.class.getName().equals(fragmentName) ||
                OcrPreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                InterfacePreferenceFragment.class.getName().equals(fragmentName) ||
                OutputPreferenceFragment.class.getName().equals(fragmentName) ||
                AutosavePreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // In-app purchase results go to googleInAppHelper only when it exists; every other request
        // code goes to the superclass.
        if( requestCode == ActivityRequests.GOOGLE_INAPP_REQUEST ) {
            if( googleInAppHelper != null ) {
                googleInAppHelper.handleActivityResult( this, requestCode, resultCode, data );
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * Returns the in-app billing helper of the current edition, or null
     */
    @Override
    public Object getBillingHelper(){
        if( LicenseManager.currentEdition == LicenseManager.Edition.GOOGLE_INAPP ){
           return googleInAppHelper;
        }else if(LicenseManager.currentEdition == LicenseManager.Edition.SAMSUNG_INAPP ){
           return samsungInAppHelper;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults)
    {
        // AppUtils gets the first chance at the permission result; only results it does not handle
        // reach the superclass.
        if( ! AppUtils.handlePermissionResult( this, requestCode, permissions, grantResults ) ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHeaderClick(PreferenceActivity.Header header, int position) {
        // The OCR screen is gated: while the OCR feature is locked, its header offers the feature
        // instead of opening the fragment. Class names are compared ignoring case.
        if (LicenseManager.isFeatureLocked(this, R.id.ocr_feature)
                && header.fragment.compareToIgnoreCase(OcrPreferenceFragment.class.getName()) == 0) {
            OcrSupport.offerFeature(this, R.id.ocr_feature);
            return;
        }
        // Every other header, and the OCR header once unlocked, opens normally.
        super.onHeaderClick(header, position);
    }

	/**
	 * This fragment shows general preferences only.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Holds the old-camera Preference so the system-camera listener can put it back after
         * removing it; re-adding needs the object itself, since findPreference no longer finds a
         * removed preference.
         */
        Preference useOldCameraPref = null;

        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

            Activity act = getActivity();
            // The listeners below are inner classes of SettingsActivity and cast the activity, so
            // all of this wiring is skipped when the fragment is hosted by another activity.
            if( act instanceof SettingsActivity ) {

                useOldCameraPref = findPreference("useoldcamera");
                // Removed from the screen when AppPrefs marks the old camera as hidden; the field
                // above still holds it.
                if (AppPrefs.isOldCameraHidden(getActivity())) {

                    PreferenceScreen prefScreen = getPreferenceScreen();
                    if( useOldCameraPref != null && prefScreen != null) {
                        prefScreen.removePreference(useOldCameraPref);
                    }
                }

                Preference promoCode = findPreference("promocode");
                if( promoCode != null ) {
                    // The promo code entry stays only in the PROMOCODE_PAYMENT edition while
                    // nothing is purchased; any other edition, or a completed purchase, removes
                    // it.
                    if( LicenseManager.currentEdition != LicenseManager.Edition.PROMOCODE_PAYMENT
                            || new PurchaseChecker().isPurchased( act, 0 ) ) {

                        PreferenceScreen prefScreen = getPreferenceScreen();
                        if( prefScreen != null ) {
                            prefScreen.removePreference(promoCode);
                        }
                    }else{
                        promoCode.setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        PromoCodeDialog.show( act, null );
                                        return true;
                                    }
                                });
                    }
                }

                // Below API 21 the old-camera switch and the system PDF reader option are both
                // removed, regardless of the hidden setting above.
                if( Build.VERSION.SDK_INT < 21 ) {
                    Preference camera2Pref = findPreference("useoldcamera");

                    PreferenceScreen prefScreen = getPreferenceScreen();
                    if( prefScreen != null ) {
                        if (camera2Pref != null) {
                            prefScreen.removePreference(camera2Pref);
                        }
                    }

                    Preference usePdfSysPref = findPreference("usesystempdfreader");

                    if( prefScreen != null && usePdfSysPref != null) {
                        prefScreen.removePreference(usePdfSysPref);
                    }
                }

                Preference usePenPref = findPreference("try_usespen");
                // The pen option needs both a license with pen support and a device that supports
                // it; failing either removes it.
                if( ! LicenseManager.hasPen() || ! PenSupport.isSupported(act) ) {
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    if( prefScreen != null ){
                        prefScreen.removePreference(usePenPref);
                    }
                }

                Preference homemailPref = findPreference("home_mail");
                if( homemailPref != null ) {
                    // The summary shows the stored value, and clicks go to the activity's
                    // HomeMailClickListener.
                    bindSummary(homemailPref);
                    homemailPref.setOnPreferenceClickListener(
                            ((SettingsActivity) this.getActivity()).new HomeMailClickListener());
                }

                Preference defaultNamePref = findPreference("default_name");
                if( defaultNamePref != null ) {
                    bindSummary(defaultNamePref);
                }

                Preference sendLinkServicePref = findPreference("send_link_service");
                if( sendLinkServicePref != null ) {
                    // Without Drive support the link-service choice is removed; otherwise its
                    // summary follows the selected value.
                    if( ! DriveSupport.isSupported(getActivity()) ) {
                        PreferenceScreen prefScreen = getPreferenceScreen();
                        if (prefScreen != null) {
                            prefScreen.removePreference(sendLinkServicePref);
                        }
                    }else{
                        bindSummary(sendLinkServicePref);
                    }
                }

                // the old camera option is hidden while the system camera is used
                Preference systemCameraPref = findPreference("systemcamera");
                // Turning the system camera on removes the old-camera option and turning it off
                // adds it back; returning true lets the switch value be saved.
                systemCameraPref.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {
                                // value is the switch's new Boolean state.
                                if( (Boolean)value ){
                                    useOldCameraPref = findPreference("useoldcamera");
                                    PreferenceScreen prefScreen = getPreferenceScreen();
                                    if( useOldCameraPref != null && prefScreen != null) {
                                        prefScreen.removePreference(useOldCameraPref);
                                    }
                                }else{
                                    PreferenceScreen prefScreen = getPreferenceScreen();
                                    if( useOldCameraPref != null && prefScreen != null ) {
                                        prefScreen.addPreference(useOldCameraPref);
                                    }
                                }
                                return true;
                            }
                        });

                Preference gdprDataPref = findPreference("gdprdata");
                if( gdprDataPref != null ) {
                    // The GDPR data entry exists only where AppPrefs says consent is required; a
                    // click opens the consent UI for the fragment's root view.
                    if( ! AppPrefs.isGdprRequired( act) ) {
                        PreferenceScreen prefScreen = getPreferenceScreen();
                        if (prefScreen != null) {
                            prefScreen.removePreference(gdprDataPref);
                        }
                    }else{
                        gdprDataPref.setOnPreferenceClickListener(
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        ConsentHelper.showConsent(act,
                                                    GeneralPreferenceFragment.this.getView());
                                        // Returning false leaves the click unhandled, so any
                                        // default action of the preference still runs.
                                        return false;
                                    }
                            });
                    }
                }

                // raltatia
                SwitchPreference raltaTiaPref = (SwitchPreference) findPreference("raltatia");
                if( raltaTiaPref != null ) {
                    // The raltatia switch is removed when RaltaTiaHelper reports it unavailable.
                    if( ! RaltaTiaHelper.isAvailable(getActivity()) ) {
                        PreferenceScreen prefScreen = getPreferenceScreen();
                        if (prefScreen != null) {
                            prefScreen.removePreference(raltaTiaPref);
                        }
                    }else{
                       raltaTiaPref.setOnPreferenceChangeListener(
                                new Preference.OnPreferenceChangeListener() {
                                    @Override
                                    public boolean onPreferenceChange(Preference preference, Object value) {
                                        // Switching on goes through AppUtils.enableRaltaTia;
                                        // switching off disables RaltaTiaHelper and stops
                                        // SignalTracker. Both directions accept the new value.
                                        if( (Boolean)value ) {
                                            AppUtils.enableRaltaTia(getActivity(), getView());
                                        }else{
                                            RaltaTiaHelper.disable(getActivity());
                                            SignalTracker.stop(getActivity());
                                        }
                                        return true;
                                    }
                                });
                    }
                }

            }
        }

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// Up opens SettingsActivity again instead of taking the default handling; every
			// fragment here repeats this.
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Click handler for the home mail entry: loads the MailConfig and builds a FeedbackMailer for
     * this activity. Returning true marks the click handled.
     */
    class HomeMailClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick( Preference preference )
        {
            MailConfig config = MailConfig.load();
            FeedbackMailer mailer = new FeedbackMailer( SettingsActivity.this, config, true );
            return true;
        }
    }

    /**
     * OCR screen: the install and uninstall entries are shown or removed according to license
     * support, the blocked flag, the installed version and the selected engine.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class OcrPreferenceFragment extends PreferenceFragment 
    {
        /**
         * Both entries are kept in fields so the engine listener can add them back after they were
         * removed from the screen.
         */
        Preference installOcrPref;
        Preference uninstallOcrPref;

        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_ocr);
			setHasOptionsMenu(true);

            Activity act = getActivity();

            // install ocr
            PreferenceScreen prefScreen;
            installOcrPref = findPreference( "install_ocr" );

            // Install is offered only when the license supports OCR and AppPrefs has not blocked
            // it.
            if (! LicenseManager.isOcrSupported() || AppPrefs.isOcrBlocked(act)) {
                prefScreen = getPreferenceScreen();
                if (prefScreen != null) {
                    prefScreen.removePreference(installOcrPref);
                }
            }else{
                installOcrPref.setOnPreferenceClickListener(
                        ((SettingsActivity)getActivity()).new InstallOcrClickListener() );
            }


            // uninstall ocr
            uninstallOcrPref = findPreference("uninstall_ocr");
            // Uninstall has the same conditions and also needs an installed version; a version of
            // 0 removes it.
            if( ! LicenseManager.isOcrSupported() ||
                    OcrManager.getInstalledVersion( getActivity() ) == 0 ||
                    AppPrefs.isOcrBlocked(act) ) {
                prefScreen = getPreferenceScreen();
                if( prefScreen != null ){
                    prefScreen.removePreference(uninstallOcrPref);
                }
            }else{
                uninstallOcrPref.setOnPreferenceClickListener(
                        ((SettingsActivity)getActivity()).new UninstallOcrClickListener());
            }


            // remove add text to pdf when it is not supported
            Preference textToPdf = findPreference("add_text_to_pdf");
            if( textToPdf != null) {
                // The text-to-PDF option is removed when OcrSupport lacks that capability.
                if( ! OcrSupport.hasTextToPdf() ) {
                    prefScreen = getPreferenceScreen();
                    if( prefScreen != null ) {
                        prefScreen.removePreference( textToPdf );
                    }
                }
            }

            Preference ocrEnginePref = findPreference("ocr_engine");
            // bindSummary sets the first summary and attaches summaryUpdater, but the listener set
            // next replaces it, so that listener must update the summary itself at its end.
            bindSummary(ocrEnginePref);

            findPreference("ocr_engine").setOnPreferenceChangeListener(
                                    new Preference.OnPreferenceChangeListener(){
                    @Override
                    public boolean onPreferenceChange( Preference preference, Object value )
                    {
                        String stringValue = (String) value;
                        // Engine values must be integer strings, because parseInt throws on
                        // anything else. Example: "0" takes the first branch when OCR is
                        // supported, while "2" removes both entries.
                        int ocrEngine = Integer.parseInt(stringValue);

                        PreferenceScreen prefScreen = getPreferenceScreen();

                        // Engine 0 with OCR support re-adds install, re-adds uninstall only if a
                        // version is installed, and attaches new click listeners to them.
                        if( ocrEngine == 0 && LicenseManager.isOcrSupported() ) {
                            if (prefScreen != null) {
                                if( installOcrPref != null )
                                    prefScreen.addPreference(installOcrPref);

                                if( uninstallOcrPref != null &&
                                        OcrManager.getInstalledVersion( getActivity() ) > 0 )
                                { prefScreen.addPreference(uninstallOcrPref); }
                            }
                            if( installOcrPref != null )
                                installOcrPref.setOnPreferenceClickListener(
                                        ((SettingsActivity)getActivity()).new InstallOcrClickListener());

                            if( uninstallOcrPref != null &&
                                    OcrManager.getInstalledVersion( getActivity() ) > 0 )
                            { uninstallOcrPref.setOnPreferenceClickListener(
                                    ((SettingsActivity)getActivity()).new UninstallOcrClickListener() ); }
                        }else{
                            // Any other engine, or no OCR support, removes both entries from the
                            // screen.
                            installOcrPref = findPreference("install_ocr");
                            uninstallOcrPref = findPreference("uninstall_ocr");
                            if( prefScreen != null ) {
                                if(installOcrPref != null) prefScreen.removePreference(installOcrPref);
                                if(uninstallOcrPref != null) prefScreen.removePreference(uninstallOcrPref);
                            }
                        }

                        // update summary
                        ListPreference listPreference = (ListPreference) preference;
                        // Same lookup as summaryUpdater: the value maps to its entry label, or the
                        // summary is cleared when the value is not among the list values.
                        int index = listPreference.findIndexOfValue(stringValue);
                        // Set the summary to reflect the new value.
                        preference.setSummary(
                                index >= 0 ? listPreference.getEntries()[index] : null);

                        return true;
                    }
                });
            }


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

    class InstallOcrClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick( Preference preference )
        {
            // Starts the OCR installer for this activity and passes it the activity's list view.
            AppUtils.showOcrInstaller( SettingsActivity.this, getListView() );
            return true;
        }
    }

    class UninstallOcrClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick( Preference preference )
        {
            // Uninstalls through OcrManager; returning true marks the click handled.
            OcrManager.uninstall( SettingsActivity.this );
            return true;
        }
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class FoldersPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_folders);
			setHasOptionsMenu(true);

            if( Build.VERSION.SDK_INT < 19 ){ // prior KitKat
                Preference useExports = (Preference)findPreference("use_export_folders");
                PreferenceScreen prefScreen = getPreferenceScreen();
                prefScreen.removePreference(useExports);
            }

            // Below API 19 folders are always usable; from API 19 on, AppPrefs decides, and a
            // false result removes the PDF and pages folder entries.
            boolean canUseFolders = (Build.VERSION.SDK_INT < 19) ?
                            true :
                    AppPrefs.canUseFolders(getActivity());

            PreferenceScreen prefScreen = getPreferenceScreen();
            Preference pdfsDirPref = (Preference)findPreference("pdfsdir");
            if( canUseFolders ) {
                bindSummary(pdfsDirPref);
            }else {
                prefScreen.removePreference(pdfsDirPref);
            }

            Preference pagesDirPref = (Preference)findPreference("pagesdir");
            bindSummary(pagesDirPref);
            if( canUseFolders ) {
                bindSummary(pagesDirPref);
            }else {
                prefScreen.removePreference(pagesDirPref);
            }

            // The data folder entry is kept in every case and always gets a summary and a click
            // listener.
            Preference mdscanDirPref = (Preference)findPreference("mdscandir");
            bindSummary(mdscanDirPref);

            // set clickListeners
            Activity act = getActivity();
            if( act instanceof SettingsActivity ) {
                // Listeners are attached only when the folder entries were kept, since
                // findPreference returns null for removed ones.
                if( canUseFolders ) {
                    findPreference("pdfsdir").setOnPreferenceClickListener(
                            ((SettingsActivity) act).new PdfsDirClickListener());

                    findPreference("pagesdir").setOnPreferenceClickListener(
                            ((SettingsActivity) act).new PagesDirClickListener());
                }

                findPreference("mdscandir").setOnPreferenceClickListener(
                        ((SettingsActivity) act).new MdscanDirClickListener());
            }
		}

        @Override
        public void onAttach( Activity activity )
        {
            super.onAttach( activity );
        }

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

    }

    /**
     * Lets the user pick the PDF output folder in a FileSelectorDialog. The chosen path goes into
     * an OcrSupport.PendingTask built with the sdCard flag, whose run saves it with
     * AppPrefs.setPdfsDir and shows it as the summary.
     */
    class PdfsDirClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick( Preference preference )
        {
            OnFileSelectedListener filesHandler = new OnFileSelectedListener()
            {
                @Override
                public void onFileSelected( String path, boolean sdCard )
                {
                    OcrSupport.PendingTask pendingTask = new OcrSupport.PendingTask( SettingsActivity.this, sdCard )
                    {
                        @Override
                        void run( Activity act )
                        {
                            AppPrefs.setPdfsDir( SettingsActivity.this, path );
                            preference.setSummary( path );
                        }
                    };
                }
            };

            // FOLDER_SAVE_PDF is the selection mode; the handler gets the chosen path and the
            // sdCard flag.
            FileSelectorDialog selector = new FileSelectorDialog( SettingsActivity.this,
                            SelectionMode.FOLDER_SAVE_PDF,
                            filesHandler, null);
            selector.show();

            // Returning true marks the click handled, so no default action follows.
            return true;
        }
    }

    /**
     * Same flow as PdfsDirClickListener, using FOLDER_SAVE_IMG and saving through
     * AppPrefs.setPagesDir.
     */
    class PagesDirClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick( Preference preference )
        {
            OnFileSelectedListener filesHandler = new OnFileSelectedListener() 
            {
                @Override
                public void onFileSelected( String path, boolean sdCard )
                {
                    OcrSupport.PendingTask pendingTask = new OcrSupport.PendingTask( SettingsActivity.this, sdCard )
                    {
                        @Override
                        void run( Activity act )
                        {
                            AppPrefs.setPagesDir( SettingsActivity.this, path );
                            preference.setSummary( path );
                        }
                    };
                }
            };

            FileSelectorDialog selector = new FileSelectorDialog( SettingsActivity.this,
                        SelectionMode.FOLDER_SAVE_IMG,
                        filesHandler, null);
            selector.show();
            
            return true;
        }
    }

    /**
     * Same flow for the app data folder, using FOLDER_SAVE_DATA and saving through
     * AppPrefs.setMdscanDir.
     */
    class MdscanDirClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick( Preference preference )
        {
            OnFileSelectedListener filesHandler = new OnFileSelectedListener()
            {
                @Override
                public void onFileSelected( String path, boolean sdCard )
                {
                    OcrSupport.PendingTask pendingTask = new OcrSupport.PendingTask( SettingsActivity.this, sdCard )
                    {
                        @Override
                        void run( Activity act )
                        {
                            AppPrefs.setMdscanDir( SettingsActivity.this, path );
                            preference.setSummary( path );
                            // Also requests a refresh through ActivityRequests, since the data
                            // folder has changed.
                            ActivityRequests.requestRefresh( SettingsActivity.this );
                        }
                    };
                }
            };

            FileSelectorDialog selector = new FileSelectorDialog( SettingsActivity.this,
                    SelectionMode.FOLDER_SAVE_DATA,
                    filesHandler, null);
            selector.show();

            return true;
        }
    }

	/**
	 * Autosave screen: device autosave summary, plus Drive and Dropbox switches whose listeners
	 * start linking when they are turned on.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AutosavePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs_autosave);
			setHasOptionsMenu(true);

			Preference pref = (Preference)findPreference("autosave_dev");
            if( pref != null ) {
                // The device autosave summary is computed by AppPrefs rather than bound to one
                // stored value.
                pref.setSummary(AppPrefs.getAutosaveSummary(getActivity()));
            }

            Preference drivePref = (Preference)findPreference("autosave_drive");
            if( drivePref != null ) {
                // The Drive switch is removed without Drive support; turning it on starts a
                // DriveLinker connection, and the new value is accepted either way.
                if( ! DriveSupport.isSupported( getActivity() ) ){
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    if( prefScreen != null ) {
                        prefScreen.removePreference(drivePref);
                    }
                }else{
                    drivePref.setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object value) {
                                    if((Boolean) value) {
                                        DriveLinker driveLinker = new DriveLinker();
                                        driveLinker.connect(getActivity());
                                    }
                                    return true;
                                }
                            });
                }
            }

            Preference dropboxPref = (Preference)findPreference("autosave_dropbox");
            if( dropboxPref != null ) {
                dropboxPref.setOnPreferenceChangeListener(
                                        new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object value) {
                            if((Boolean) value) {
                                DropboxAccountManager dropboxAuth = new DropboxAccountManager();
                                // If Dropbox authorization returns false, the listener rejects the
                                // change, so the switch stays off; turning it off needs no check.
                                if( ! dropboxAuth.authorize( getActivity() ) ) return false;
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
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

        @Override
        public void onResume(){
            super.onResume();
            // Passes this fragment to DropboxAccountManager each time the screen resumes.
            DropboxAccountManager.resume( this );
        }

        /**
         * Public so the switch can be resynced with the stored Dropbox state from outside;
         * setChecked updates the switch without calling its change listener.
         */
        public void refreshDropboxPref(){
            SwitchPreference dropboxPref = (SwitchPreference)findPreference("autosave_dropbox");
            if( dropboxPref != null ) {
                dropboxPref.setChecked( AppPrefs.isDropboxEnabled(getActivity()) );
            }
        }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class InterfacePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_interface);
			setHasOptionsMenu(true);
            // Both summaries are bound through bindSummary, which reads the current value with
            // getString, so these preferences must be stored as strings.
            bindSummary(findPreference("ui_layout"));
            bindSummary(findPreference("ui_theme"));

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class OutputPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource( R.xml.pref_output );
            setHasOptionsMenu(true);

            // Without a play_game entry nothing more is done; below API 21 it is removed, and
            // otherwise its click opens the game through OcrSupport.openGame.
            Preference playGame = (Preference)findPreference("play_game");
            if( playGame == null )
                return;

            if( Build.VERSION.SDK_INT < 21) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                if( prefScreen != null )
                    prefScreen.removePreference(playGame);
            }else{
                playGame.setOnPreferenceClickListener(
                        ((SettingsActivity) this.getActivity()).new PlayGameClickListener());
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    class PlayGameClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference p) {
            // Returning true marks the click handled.
            OcrSupport.openGame(SettingsActivity.this );
            return true;
        }
    }

}
