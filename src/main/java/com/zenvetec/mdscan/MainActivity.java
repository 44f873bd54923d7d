/*
 * Runs the home screen. It picks a layout by paid-feature state and sends button taps and menu
 * picks through onOptionsItemSelected2 into permission requests. onActivityResult chains the
 * results of camera, scanner, picker, PDF, backup and activation screens. Intents shared from
 * other apps become permission requests whose onGranted callbacks import images or PDFs and then
 * open the page screens. A chosen page template is kept in docTemplate, saved across recreation
 * and passed to the scanner and camera result handlers.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.ArrayList;

public class MainActivity
        extends ActivityMDScan
        implements View.OnClickListener,
        ScanProcessor.ProcessListener,
        ImagePickerUtils.ImportCallback,
        LicenseVerifier.OnFinishedListener,
        ScanMarker
{
    /**
     * Title, message and button labels of the dialog that onFinished builds; they are plain
     * strings, not string resources.
     */
    private String  licenseTitle   = "Application not licensed";
    private String  licenseMessage = "This application is not licensed. Please purchase it from Android Market.";
    private String  buyButtonLabel = "Buy app";
    private String  exitButtonLabel = "Exit";

    /**
     * Created in onCreate with this activity as context and listener, and destroyed in onDestroy,
     * so onDestroy depends on onCreate having reached that assignment.
     */
    LicenseVerifier billingHelper;

    /**
     * Template passed to the next scanner or camera result. It stays null until the user picks an
     * entry from the template popup. It is saved under DOC_TEMPLATE so it survives recreation.
     */
    private PageTemplate  docTemplate = null;

    // -----------------------------------------------------------

    /**
     * Обрабатывает входящие интенты из внешних приложений
     */
    private void handleIncomingIntent() {
        // Reads only the intent that started the activity. onCreate calls this only when there is
        // no saved state, and onNewIntent does not call it, so an intent delivered later is not
        // imported here.
        Intent intent = this.getIntent();

        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        String type = intent.getType();

        // Обработка SEND intent
        if (Intent.ACTION_SEND.equals(action)) {
            if (extras == null)
                return;

            // A shared stream is imported as a PDF when the MIME type is application/pdf and as an
            // image otherwise. A share that carries only text returns without importing.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    final Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    // The comparison ignores case, so APPLICATION/PDF takes the PDF branch, while
                    // a null type takes the image branch.
                    if (!"application/pdf".equalsIgnoreCase(type)) {
                        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"};
                        final View view = this.findViewById(R.id.myscans_button);
                        // Builds a request with code 6, the myscans_button view and the storage
                        // rationale string, and stores it in the static
                        // PermissionHelper.permissionRequest. The import runs only when onGranted
                        // is called on that object.
                        PermissionHelper.permissionRequest = new PermissionHelper.PermissionRequest(this,
                                permissions,
                                6, view, R.string.permission_storage) {
                            @Override
                            public void onGranted(Activity activity) {
                                // After the image import, onImportFinished may start bound
                                // calculation and then opens SelectAreaActivity.
                                ImagePickerUtils.importImage(uri, MainActivity.this, true, "");
                                onImportFinished();
                            }

                            @Override
                            public void onGrantedFragment(Fragment fragment) {
                            }
                        };
                    } else {
                        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"};

                        final View view = this.findViewById(R.id.myscans_button);
                        PermissionHelper.permissionRequest = new PermissionHelper.PermissionRequest(this,
                                permissions,
                                6, view, R.string.permission_storage) {
                            @Override
                            public void onGranted(Activity activity) {
                                // The pages list opens only when importPdfFromUri reports true.
                                if (PdfExporter.importPdfFromUri(uri, MainActivity.this, true, ""))
                                    onImportStarted();
                            }

                            @Override
                            public void onGrantedFragment(Fragment fragment) {
                            }
                        };
                    }
                } catch (Exception e) {
                }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                return;
            }
        }

        // Обработка VIEW/EDIT intent для PDF файлов
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action))
                && type != null) {
            // VIEW and EDIT are handled only for PDFs with a non-null type; any other type falls
            // through with no import. Unlike the SEND branch, onGranted here ignores the boolean
            // from importPdfFromUri and opens no screen.
            try {
                Uri uri = intent.getData();
                if (type.equalsIgnoreCase("application/pdf")) {
                    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE"};
                    final View view = this.findViewById(R.id.myscans_button);
                    PermissionHelper.permissionRequest = new PermissionHelper.PermissionRequest(this,
                            permissions,
                            6, view, R.string.permission_storage) {
                        @Override
                        public void onGranted(Activity activity) {
                            PdfExporter.importPdfFromUri(uri, MainActivity.this, true, "");
                        }

                        @Override
                        public void onGrantedFragment(Fragment fragment) {
                        }
                    };
                }
            } catch (Exception e) {
            }
        }

        // Обработка SEND_MULTIPLE intent
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // All shared streams are imported as images in a single importImages call; a null or
            // empty list starts no request.
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if ((streams != null) && (streams.size() > 0)) {
                try {
                    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE"};
                    final View view = this.findViewById(R.id.myscans_button);
                    PermissionHelper.permissionRequest = new PermissionHelper.PermissionRequest(this,
                            permissions,
                            6, view, R.string.permission_storage) {
                        @Override
                        public void onGranted(Activity activity) {
                            ImagePickerUtils.importImages(MainActivity.this, streams, true, "");
                        }

                        @Override
                        public void onGrantedFragment(Fragment fragment) {
                        }
                    };
                } catch (Exception e) {
                    // nothing to do
                }
            } else if (extras != null) {
                extras.containsKey(Intent.EXTRA_TEXT);
            }
        }
    }

    /**
     * Показывает предложение о покупке
     */
    private void startPurchase() {
        // Shows the buy prompt, passing the buy button view.
        BuyPrompt.show(this, this.findViewById(R.id.buy_button));
    }

     // Abstract methods implementation

     @Override
     public int getMenuId()
    { return R.menu.main_tbar; }

     @Override
     public int getIconId()
     { return R.menu.main_abar; }

    @Override
    public int getTitleId()
    { return R.menu.main; }

    @Override
    protected String getHelpUrl()
    { return "index.html"; }

    /**
     * A null parent intent gives the home screen no parent to navigate up to.
     */
    @Override
    protected Intent getParentIntent()
    { return null; }


     /**
      * Forwards results that reach the base class into this class's own onActivityResult chain.
      */
     @Override
     public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
         onActivityResult(requestCode, resultCode, data);
     }

     /**
      * Uses the lite layout when paid feature 0 is allowed and the full layout otherwise, then
      * attaches the three home buttons to onClick. onCreate calls this, and so does a successful
      * activation in onActivityResult, which rebuilds the layout and its listeners.
      */
     protected void setupViews() {
         if (StoreConfig.isPaidFeatureAllowed(this, 0))
            setContentView(R.layout.cust_activity_main_lite);
        else
            setContentView(R.layout.cust_activity_main);

        findViewById(R.id.myscans_button).setOnClickListener(this);
        findViewById(R.id.template_button).setOnClickListener(this);
        findViewById(R.id.batchmode_button).setOnClickListener(this);

        // The buy button is hidden when the OCR feature is not allowed, and it gets a click
        // listener only when that feature is allowed.
        if (! StoreConfig.isPaidFeatureAllowed(this, R.id.ocr_feature))
            findViewById(R.id.buy_button).setVisibility(View.GONE);
        else
            findViewById(R.id.buy_button).setOnClickListener(this);


        // A tap requests scan permissions, using the batch mode button view.
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
       public void onClick(View view) {
         PermissionHelper.requestScanPermissions(MainActivity.this, MainActivity.this.findViewById(R.id.batchmode_button));
       }
     });

     fab.setOnLongClickListener(new View.OnLongClickListener() {
       @Override
       public boolean onLongClick(View view) {
         // A long press opens the camera scanner only when the camera API setting is
         // CAMERA_SCANNER; otherwise it does nothing.
         if (SettingsPrefs.getCameraApi(MainActivity.this) == SettingsPrefs.CameraApi.CAMERA_SCANNER)
             CameraUtils.startCameraScanner(MainActivity.this, false);
         // Returning false leaves the long press unconsumed.
         return false;
       }
     });

     }

    /**
     * Вызывает дефолтный обработчик нажатия кнопки Назад
     */
    public void defaultBackPressed() { super.onBackPressed(); }

    /**
     * Opens the pages list with dontAskProcessExtra set to true. FLAG_ACTIVITY_CLEAR_TOP closes
     * any activities above an existing pages list in the task.
     */
    @Override
    public void onImportStarted() {
        Intent intent = new Intent(MainActivity.this, PagesListActivity.class);
        intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Закрывает приложение
     * Завершает текущую activity, запускает финализаторы и закрывает приложение
     */
    public void exitApp() {
        // Finishes this activity, runs pending finalizers and then ends the whole process with
        // status 0.
        MainActivity.this.finish();
        System.runFinalization();
        System.exit(0);
    }

    /**
     * Обрабатывает выбор пункта меню
     * @param id идентификатор выбранного пункта меню
     * @return true, если событие обработано
     */
    @Override
    public boolean onOptionsItemSelected2(int id) {
        // Serves both the options menu and the home buttons, because onClick passes the view id
        // here. Cases that return true are fully handled. Cases that break (promo code, move
        // scans, template, buy) reach the final return false, so onOptionsItemSelected also passes
        // them to the base class.
        switch (id) {
            case R.id.batchmode_button:
                // Most cases only start a PermissionHelper request and pass a layout view, mostly
                // batchmode_button.
                PermissionHelper.requestCameraPermission(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.myscans_button:
                PermissionHelper.requestStoragePermissionForHome(this, findViewById(R.id.myscans_button));
                return true;

            case R.id.action_load:
                PermissionHelper.requestExportPermission(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.action_load_pdf:
                PermissionHelper.requestStoragePermissionForFile(this, this.findViewById(R.id.batchmode_button), "");
                return true;

            case R.id.action_promo_code:
                // After the activation dialog opens, the menu is filtered again through
                // onCreateOptionsMenu2 when the base class holds a menu.
                ActivationDialogs.showActivationDialog(this, null);
                if (menu != null) onCreateOptionsMenu2(menu);
                break;

            case R.id.action_settings:
                SettingsActivityX.openForResult(this);
                return true;

            case R.id.action_support:
                AppUtils.sendSupportEmail(this);
                return true;



            case R.id.backup_restore_fromsd:
                PermissionHelper.requestExportBackup(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_store_onsd:
                PermissionHelper.requestStoreBackupPermission(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_restore_google_drive:
                PermissionHelper.requestRestoreBackup(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_store_google_drive:
                PermissionHelper.requestGoogleDriveBackupPermission(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_restore_one_drive:
                PermissionHelper.requestImportBackup(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_store_one_drive:
                PermissionHelper.requestOneDriveBackupPermission(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_restore_dropbox:
                PermissionHelper.requestSettingsBackup(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_store_dropbox:
                PermissionHelper.requestDropboxBackupPermission(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_restore_yandex_drive:
                PermissionHelper.requestCloudSync(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_store_yandex_drive:
                PermissionHelper.requestYandexBackup(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.backup_store_send:
                PermissionHelper.requestStoreSendBackupPermission(this, findViewById(R.id.batchmode_button));
                return true;

            case R.id.move_scans:
                StorageHelper.showSelectFolderDialog(this);
                break;

            case R.id.template_button:
                 // Each size entry stores its template in docTemplate before it asks for scan
                 // permissions, so the scanner and camera result handlers receive that template.
                 PopupMenuHelper.showPopupMenu(this,
                        this.findViewById(R.id.template_button),
                        R.menu.doc_template, new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.docsize_passport1:
                                        docTemplate = PaperSizes.getCompactSize(MainActivity.this);
                                        PermissionHelper.requestScanPermissions(MainActivity.this,
                                                MainActivity.this.findViewById(R.id.template_button));
                                        break;

                                    case R.id.docsize_passport2:
                                        docTemplate = PaperSizes.getWideSize(MainActivity.this);
                                        PermissionHelper.requestScanPermissions(MainActivity.this,
                                                MainActivity.this.findViewById(R.id.template_button));
                                        break;

                                    case R.id.docsize_idcart:
                                        docTemplate = PaperSizes.getCardSize(MainActivity.this);
                                        PermissionHelper.requestScanPermissions(MainActivity.this,
                                                MainActivity.this.findViewById(R.id.template_button));
                                        break;

                                    case R.id.docsize_drivercart_rus:
                                        docTemplate = PaperSizes.getPhotoSize(MainActivity.this);
                                        PermissionHelper.requestScanPermissions(MainActivity.this,
                                                MainActivity.this.findViewById(R.id.template_button));
                                        break;

                                    case R.id.docsize_custom:
                                        // For a custom size, docTemplate changes only when the
                                        // size dialog invokes this listener; until then the
                                        // previous template stays.
                                        PageSizeDialogs.showSizeDialog(MainActivity.this, null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                docTemplate = PaperSizes.getCustomSize(MainActivity.this);
                                                PermissionHelper.requestScanPermissions(MainActivity.this,
                                                        MainActivity.this.findViewById(R.id.template_button));
                                            }
                                        });
                                        break;
                                }
                                return false;
                            }
                        });
                 break;

            case R.id.buy_button:
                 startPurchase();
                 break;

            default:
                return false;
        }

        return false;
    }

    /**
     * Удаляет недоступные пункты меню
     * @param menu объект меню Android
     */
    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        // google drive backup/restore
        if (!AppUtils.isPlayServicesAvailable(this))
        {
            // Without Play services, the Google Drive entries are removed from the store and
            // restore submenus. Each step checks for null, because the menu may lack the parent
            // item or its submenu.
            MenuItem menuItem = menu.findItem (R.id.action_backup_store);
            if (menuItem != null) {
                Menu menu2 = menuItem.getSubMenu ();
                if (menu2 != null)
                    menu2.removeItem (R.id.backup_store_google_drive);
            }

            menuItem = menu.findItem (R.id.action_backup_restore);
            if (menuItem != null) {
                Menu menu2 = menuItem.getSubMenu ();
                if (menu2 != null)
                    menu2.removeItem (R.id.backup_restore_google_drive);
            }
        }

        // using "move scans dir" functionality
        if (!StorageHelper.isScopedStorageAvailable()) {
            // Move scans is offered only where scoped storage is available.
            if (menu.findItem (R.id.move_scans) != null)
                menu.removeItem (R.id.move_scans);
        }

        // remove activate
        if (!((StoreConfig.paymentType ==
                StoreConfig.PaymentType.PROMOCODE_PAYMENT)
                &&
                (!new LicenseFile().checkLicense(this, 0)))) {
            // The promo code item stays only under PROMOCODE_PAYMENT when the license file check
            // fails. For example, a promo build with a valid license loses the item, and so does
            // any other payment type.
            if (menu.findItem(R.id.action_promo_code) != null)
                menu.removeItem(R.id.action_promo_code);
        }
    }

    /**
     * The state argument is not read: any batch state opens the pages list and then resets
     * AppEnvironment.
     */
    @Override
    public void onBatchState(ScanProcessor.ProcessState pagesNum) {
        startActivity(new Intent(this, PagesListActivity.class));
        AppEnvironment.reset();
    }

    @Override
    public void onSingleState(ScanProcessor.ProcessState event) {}

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Offers the result to handlers in a fixed order and stops at the first that claims it, so
        // an earlier handler shadows a later one for the same request code. The OCR hook sees
        // every result first and never stops the chain.
        Log.d("MDScan", "onActivityResult");

        // Обработка OCR Activity
        OcrActivityHooks.onActivityResultHook(requestCode, resultCode, data);

        // Обработка Y-request
        if (requestCode == AppEnvironment.requestCodeY) {
            // requestCodeY results go to DriveBackupHelper whatever the result code is.
            DriveBackupHelper.onActivityResult(this, requestCode, resultCode, data);
            return;
        }

        // Обработка PDF
        if ((resultCode == Activity.RESULT_OK) &&
                (requestCode == AppEnvironment.requestCodeX)) {
            // PDF results are taken only when the code is RESULT_OK; a cancelled requestCodeX
            // result continues down the chain.
            PdfExporter.onActivityResult(this, requestCode, resultCode, data,
                    true, "");
            return;
        }

        // Обработка OCR Languages
        if (OcrLanguageManager.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        // Обработка Settings
        if (SettingsActivityX.handleResult(this, requestCode, resultCode, data)) {
            return;
        }
        // Results other than RESULT_OK reach handleCameraResult only in batch mode, and then with
        // no template; outside batch mode they skip this step.
        if (resultCode != Activity.RESULT_OK &&
                CameraUtils.getBatchMode() &&
                CameraUtils.handleCameraResult(this, requestCode, resultCode, data,
                        CameraUtils.ScanAction.NEW_DOC, "", null)) {
            return;
        }

        // Обработка Scanner result
        if (resultCode == Activity.RESULT_OK &&
                CameraUtils.handleScannerResult(this, requestCode, resultCode, data,
                        CameraUtils.ScanAction.NEW_DOC, "", docTemplate) &&
                !CameraUtils.getBatchMode() &&
                ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()) != null) {
            // Reached only for an OK scanner result that handleScannerResult accepted outside
            // batch mode with a current page present. If the selection-area setting is on,
            // SelectAreaActivity opens. Otherwise UI layout 0 opens PageActivity and any other
            // value opens PagesListActivity, with start_expanded added only for layout 1. For
            // example, layout 2 opens the list without that extra.
            if (SettingsPrefs.isScannerShowSelArea(this)) {
                startActivity(new Intent(this, SelectAreaActivity.class));
            } else {
                Class<?> pageClass = (SettingsPrefs.getUiLayout(this) == 0) ? PageActivity.class : PagesListActivity.class;
                Intent intent = new Intent(this, pageClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (SettingsPrefs.getUiLayout(this) == 1)
                    intent.putExtra("start_expanded", true);

                startActivity(intent);
            }

           return;
        }

        // Обработка Camera result
        // A camera that answers OK without a shot file gets only the error message.
        boolean shotTaken = new File(AppUtils.getJpgPath(this, "shot")).exists();
        // shotTaken was read before this call, so it reflects the shot file as the camera left it.
        // Once handleCameraResult accepts the result the chain stops, even when batch mode or a
        // missing shot means no screen opens.
        if (resultCode == Activity.RESULT_OK &&
                CameraUtils.handleCameraResult(this, requestCode, resultCode, data,
                        CameraUtils.ScanAction.NEW_DOC, "", docTemplate)) {
            if (!CameraUtils.getBatchMode() && shotTaken) {
                Page page = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());

                // A current page with valid scan metadata goes straight to the page screens, using
                // the same layout rule as scanner results. Otherwise bound calculation may start
                // and SelectAreaActivity opens.
                if (page != null && new ScanMetadata (page.pagePath ()).isValid())
                {
                    Class<?> pageClass = (SettingsPrefs.getUiLayout(this) == 0) ? PageActivity.class : PagesListActivity.class;
                    Intent intent = new Intent(MainActivity.this, pageClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (SettingsPrefs.getUiLayout(this) == 1)
                        intent.putExtra("start_expanded", true);

                    startActivity(intent);
                   return;
                }

                if (SettingsPrefs.isAutoSelect(this))
                    AppEnvironment.startPrimaryScan (this, ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
                startActivity(new Intent(this, SelectAreaActivity.class));
            }

            return;
        }

        // Обработка Image picker result
        if ((resultCode == Activity.RESULT_OK) &&
                ImagePickerUtils.handlePickerResult(this, requestCode, resultCode, data, true, "")) {
            return;
        }

        // Обработка активации
        if (ActivationDialogs.handleActivityResult(this, requestCode, resultCode, data)) {
            // An accepted activation saves the license, refreshes payment state and reruns
            // setupViews, so the layout and buy button reflect the new state.
            new LicenseFile().saveLicense(this);
            StoreConfig.refreshPaymentState(this);

            // re-init setupviews
            setupViews();
            return;
        }

        // Обработка Backup
        if ((resultCode == Activity.RESULT_OK) &&
                BackupManager2.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        // Обработка Storage результата
        if (StorageHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        // Results that no handler claimed go to the base class.
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    @Override
    public void onBackPressed()
    {
        // Back is not passed to super here; defaultBackPressed gives other code the default
        // behaviour. This override shows the prompt and clears the external cache.
        MoreSoftPrompt.maybeShowPrompt (this, false);
        AppUtils.clearExternalCache(this);
    }

    @Override
    public void onClick(View v) {
        // Every registered button goes through the menu dispatcher by its view id, so a button id
        // must match a case label there to do anything.
        onOptionsItemSelected2(v.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViews must run before handleIncomingIntent, because the import requests look up
        // myscans_button, which exists only after the layout is set.
        super.onCreate(savedInstanceState);

        AppEnvironment.initialize(this);

        setupViews();

        LegacyProject.convertOldProjects(this);

        // A recreated screen (rotation) has imported its intent already.
        if (savedInstanceState == null)
            handleIncomingIntent();

        OcrLanguageManager.refreshInstalledLanguages(this);
        // A failed license check is reported back through onFinished, since this activity is the
        // listener.
        billingHelper = new LicenseVerifier (this, this);
        OcrActivityHooks.onActivityCreatedHook(this, savedInstanceState);

        // The rating prompt is skipped whenever the cleaner warning should be shown.
        if (! CleanMasterWarning.shouldShowCleanMasterWarning(this)) {
            AppRater.showRateIfNeeded(this);
        }

        AdsManager.initAds(this);

        RaltaTiaPrompt.showRaltaTiaPrompt(this, this.findViewById(R.id.batchmode_button));

        ActivityUtils.prepareActivity(this);

        // Cache files are deleted only on a fresh start, and only when the setting says originals
        // are not stored.
        if ((savedInstanceState == null) &&
                SettingsPrefs.isNotStoreOriginal(this))
            ScanDocument.deleteCacheFiles(this);
        // Without scoped storage, the restore prompt is shown and the backup worker is scheduled
        // or cancelled according to the no-backup setting.
        if (!StorageHelper.isScopedStorageAvailable()) {
            BackupManager2.showRestorePrompt(this);

            if (! SettingsPrefs.isNoBackup(getApplicationContext()))
                BackupWorker.scheduleBackup(this);
            else
                BackupWorker.cancelBackup(this);
       }

        SettingsPrefs.ensureAutosaveFolderName(this);

        // The move-folder dialog appears only on a fresh start when AppEnvironment reports the app
        // on an SD card.
        if (AppEnvironment.isOnSdCard () && (savedInstanceState == null)) {
            StorageHelper.showMoveFolderDialog(this);
        }

        StorageHelper.checkPdfAccess(this);
        AppUtils.cleanTempFiles(this);

        SettingsPrefs.initCameraApi(this);
        SettingsPrefs.setDefaultOpenedFolder(this, "");

        YandexDiskBackup.registerAuth(this);

        AdOptOutUtils.setupAdOptOut(this);

        // With payments enabled, a missing OCR feature switches to the pro alias; otherwise the
        // main activity entry is enabled.
        if (StoreConfig.paymentsEnabled) {
            if (! StoreConfig.isPaidFeatureAllowed(this, R.id.ocr_feature))
               AppUtils.switchToProAlias(this);
            else
               AppUtils.enableMainActivity(this);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        inflateMenus(menu);
        return true;
    }

    @Override
    public void onDestroy() {

        billingHelper.destroy();
        OcrActivityHooks.onStopHook(this);
        super.onDestroy();
    }

    @Override
    // license check failed
    public void onFinished() {
        // The dialog cannot be cancelled, and both buttons finish the activity. The buy button
        // first opens the store page built from this package name.
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(licenseTitle);
        builder.setMessage(licenseMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(buyButtonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent marketIntent = new Intent ("android.intent.action.VIEW", Uri.parse ("http://market.android.com/details?id=" + MainActivity.this.getPackageName ()));
                MainActivity.this.startActivity(marketIntent);
                MainActivity.this.finish();
            }
        });

        builder.setNegativeButton(exitButtonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.finish();
            }
        });
        builder.show ();

    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        OcrActivityHooks.onNewIntentHook(this, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids handled by onOptionsItemSelected2 stop here. All others, including the cases that
        // break there, go to the base class.
        if (onOptionsItemSelected2(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permission, final int[] grantResult) {
        // PermissionHelper gets the first chance at the result; results it does not claim go to
        // the base class.
        if (PermissionHelper.handleActivityPermissionResult(this, requestCode, permission, grantResult))
            return;
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        // Reads back what onSaveInstanceState wrote; a missing DOC_TEMPLATE key gives a null
        // template.
        CameraUtils.restoreBatchMode(savedInstanceState);
        docTemplate =  (PageTemplate) savedInstanceState.getSerializable("DOC_TEMPLATE");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DropboxSendLink.resumePending();
        // Every resume retries a pending link share and processes any pending camera shot.
        CameraUtils.processPendingShot(this);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        CameraUtils.saveBatchMode(savedInstanceState);
        // putSerializable requires PageTemplate to be Serializable; a null template is stored as
        // null.
        savedInstanceState.putSerializable("DOC_TEMPLATE", docTemplate);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Anonymous sign-in happens only when OCR storage is ready and the second OCR engine is
        // selected.
        if ((OcrLanguageManager.isStorageReady(this)) &&
                (SettingsPrefs.isOcrEngineTwo(this)))
            AppUtils.signInAnonymously(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onImportFinished() {
        // Called after a shared image import. With auto-select on, bound calculation starts before
        // SelectAreaActivity opens.
        if (SettingsPrefs.isAutoSelect(this))
            AppEnvironment.startPrimaryScan(this, ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);

        startActivity(new Intent(this, SelectAreaActivity.class));
    }

}
