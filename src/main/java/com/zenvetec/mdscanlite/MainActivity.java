/*
 * Hosts the app's start screen: it picks one of two layouts, wires the my-scans, batch, buy and
 * floating buttons, and routes button clicks and menu ids through onMenuItemAction to
 * CameraHelper, BackupManager or SettingsActivity. onCreate registers request codes, builds the
 * views, and queues a storage-permission import for a shared or opened file. It then starts only
 * the billing client that matches Store.paymentType and runs the license check when the app is
 * unlicensed. Results come back through onActivityResult, which tries a fixed chain of helpers so
 * that the first one to claim a result handles it. Each billing field stays null unless its store
 * type is active, and getBillingHelper and onDestroy rely on that.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

public class MainActivity extends BaseActivity
    implements View.OnClickListener,
    BillingHelper.BillingListener,
    BillingHost,
    ImageProcessor.PageEventListener,
    LifecycleHelper.LifecycleListener
{
    /**
     * Created in onCreate only when Store.paymentType is GOOGLE_INAPP and null otherwise, so
     * onDestroy and onActivityResult null-check it and getBillingHelper switches on the store type
     * before returning it.
     */
    GoogleBilling googleBilling = null;
    /**
     * Created in onCreate only when Store.paymentType is SAMSUNG_INAPP and null otherwise.
     */
    SamsungBilling samsungBilling = null;
    LifecycleHelper lifecycleHelper;

    /**
     * Texts used by showUnlicensedDialog: the first two are its title and message, and the last
     * two label its buy and exit buttons.
     */
    private String licenseTitle = "Application not licensed";
    private String licenseMessage = "This application is not licensed. Please purchase it from Android Market.";
    private String buyButtonText = "Buy app";
    private String exitButtonText = "Exit";

    static {
        android.support.v7.a.g.a(true);
    }

    /**
     * Also called again after a promo code is accepted in onActivityResult, so it must be able to
     * run twice: it replaces the whole content view and attaches every listener again.
     */
    protected void setupViews() {
        if (Store.isLegacyLayout(this, 0)) {
            setContentView(R.layout.cust_activity_main_lite);
        } else {
            setContentView(R.layout.cust_activity_main);
        }

        findViewById(R.id.myscans_button).setOnClickListener(this);
        findViewById(R.id.batchmode_button).setOnClickListener(this);

        // The buy button stays visible when a payment URL is set or when any payment type other
        // than NO_PAYMENT is configured; for example, NO_PAYMENT with an empty URL hides it. Both
        // branches null-check because a layout may not contain buy_button.
        if ((Store.paymentUrl != null && Store.paymentUrl.length() != 0) ||
                (Store.paymentType != Store.StoreType.NO_PAYMENT)) {
            if (findViewById(R.id.buy_button) != null) {
                findViewById(R.id.buy_button).setOnClickListener(this);
            }
        } else {
            if (findViewById(R.id.buy_button) != null) {
                findViewById(R.id.buy_button).setVisibility(View.GONE);
            }
        }

        // The cast expects both layouts to contain the fab id. The fab starts capture through
        // CameraHelper.startBatch, not through onMenuItemAction like the other buttons.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraHelper.startBatch(MainActivity.this, findViewById(R.id.batchmode_button));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestCodes.init(this);
        setupViews();

        StartupHelper.run(this);

        // Runs after setupViews because the queued permission requests pass
        // findViewById(R.id.myscans_button), which would be null before the content view is set.
        handleIncomingIntent();

        AdHelper.init(this);
        lifecycleHelper = new LifecycleHelper(this, this);
        PromoCodeDialog.show(this);

        // At most one billing client is started, since paymentType holds a single store type.
        if (Store.paymentType == Store.StoreType.GOOGLE_INAPP) {
            googleBilling = new GoogleBilling();
            googleBilling.start(this);
        }

        if (Store.paymentType == Store.StoreType.SAMSUNG_INAPP) {
            samsungBilling = new SamsungBilling();
            samsungBilling.start(this);
        }

        // Licensing.check is reached only when LicenseChecker reports the app as unlicensed.
        if (! LicenseChecker.isLicensed(this)) {
            Licensing.check(this);
        }

        if (Store.cloudEnabled) {
            new OnboardingHelper().show(this, findViewById(R.id.batchmode_button));
        }
    }

    @Override
    public void onDestroy()
    {
        // Only the billing client that onCreate created is non-null, so the null checks skip the
        // other one.
        lifecycleHelper.release();

        if (googleBilling != null) {
            googleBilling.stop(this);
        }

        if (samsungBilling != null) {
            samsungBilling.stop(this);
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as consumed. Ids that onMenuItemAction does not claim go
        // on to the base class, and so does the buy button, which it reports as false.
        if (onMenuItemAction(item.getItemId())) {
            // handled locally
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // click called from widget
    @Override
    public void onClick(View view) {
        // Widget clicks ignore the returned flag. A view id is treated exactly like a menu id, so
        // a button and a menu item that share an id do the same thing.
        onMenuItemAction(view.getId());
    }


    // click called from menu or widget
    @Override
    public boolean onMenuItemAction(int menuId) {
        // Returns true when the id was acted on. The buy button shows its menu yet still returns
        // false, and unknown ids also return false. Most actions pass the batch-mode button view
        // to CameraHelper.
        boolean res = true;
        switch (menuId) {
            case R.id.action_load:
                CameraHelper.loadImages(this, findViewById(R.id.batchmode_button));
                break;

            case R.id.myscans_button:
                CameraHelper.openMyScans(this, findViewById(R.id.myscans_button));
                break;

            case R.id.batchmode_button:
                CameraHelper.startBatchMode(this, findViewById(R.id.batchmode_button));
                break;

            case R.id.buy_button:
                showBuyMenu();
                // Reported as unhandled even though showBuyMenu has already run, so
                // onOptionsItemSelected also passes this id on to the base class.
                res = false;
                break;

            case R.id.action_load_pdf:
                CameraHelper.loadPdf(this, findViewById(R.id.batchmode_button), "");
                break;

            case R.id.action_settings:
                SettingsActivity.open(this);
                break;

            case R.id.backup_store_google_drive:
                // With cloud support on, the Drive store item and the Drive restore item make the
                // same connectGoogleDrive(this, 0) call, so this call does not say whether a
                // backup or a restore was picked.
                if (Store.cloudEnabled) {
                    BackupManager.connectGoogleDrive(this, 0);
                } else {
                    CameraHelper.backupToGoogleDrive(this, findViewById(R.id.batchmode_button));
                }
                break;

            case R.id.backup_store_dropbox:
                CameraHelper.backupToDropbox(this, findViewById(R.id.batchmode_button));
                break;

            case R.id.backup_store_onsd:
                CameraHelper.backupToSd(this, findViewById(R.id.batchmode_button));
                break;

            case R.id.backup_store_send:
                CameraHelper.backupToSend(this, findViewById(R.id.batchmode_button));
                break;

            case R.id.backup_restore_google_drive:
                if (Store.cloudEnabled) {
                    BackupManager.connectGoogleDrive(this, 0);
                } else {
                    CameraHelper.restoreFromGoogleDrive(this, findViewById(R.id.batchmode_button));
                }
                break;

            case R.id.backup_restore_dropbox:
                CameraHelper.restoreFromDropbox(this, findViewById(R.id.batchmode_button));
                break;

            case R.id.backup_restore_fromsd:
                CameraHelper.restoreFromSd(this, findViewById(R.id.batchmode_button));
                break;

            case R.id.action_support:
                BackupManager.openSupport(this);
                break;

            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Opens Store.paymentUrl in any app that handles VIEW. If starting it throws, for example when
     * no app can open the URL, the error is ignored and nothing is shown.
     */
    private void openPurchasePage() {
        Intent in = new Intent("android.intent.action.VIEW");
        in.setData(Uri.parse(Store.paymentUrl));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(in);
        } catch (Exception ignored) { }
    }

    /**
     * Chooses a purchase path by store type. NO_PAYMENT and PROMOCODE_PAYMENT open the payment URL
     * only when it is non-empty. The two in-app stores build a feature list from the in_app menu.
     * Any other type shows the promo-code dialog.
     */
    private void showBuyMenu() {
        if(Store.paymentType == Store.StoreType.NO_PAYMENT ||
                Store.paymentType == Store.StoreType.PROMOCODE_PAYMENT) {
            if ((Store.paymentUrl != null && Store.paymentUrl.length() != 0)) {
                Intent in = new Intent("android.intent.action.VIEW");
                in.setData(Uri.parse(Store.paymentUrl));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(in);
                } catch (Exception ignored) { }
            }
        } else switch (Store.paymentType) {
            case GOOGLE_INAPP:
                // Kept in a final local so the listener below can reach it. It must be non-null
                // here, which holds because onCreate creates it for this store type. If billing is
                // unavailable, the payment page opens instead.
                final GoogleBilling billing = googleBilling;
                if(! billing.isAvailable(this)){
                    openPurchasePage();
                    break;
                }

                android.support.v7.widget.ab popupMenu = new android.support.v7.widget.ab(this,
                        findViewById(R.id.buy_button));
                MenuInflater inflater = popupMenu.b();
                // Each entry starts one purchase on the Google billing object, and the full
                // purchase opens the payment page. Any other id returns false.
                popupMenu.a(new android.support.v7.widget.ab.b_2() {
                    @Override
                    public boolean a_(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.purchase_full:
                                openPurchasePage();
                                break;

                            case R.id.opt_out_ads_watermarks:
                                googleBilling.buyAdsOptOut(MainActivity.this);
                                break;

                            case R.id.read_pdf_feature:
                                billing.buyPdfReading(MainActivity.this);
                                break;

                            case R.id.ocr_feature:
                                billing.buyOcr(MainActivity.this);
                                break;

                            default:
                                return false;
                        }
                        return true;
                    }
                });

                inflater.inflate(R.menu.in_app, popupMenu.a());

                // Entries for features the user already owns are removed from the menu returned by
                // a().
                if(billing.hasAdsOptOut(this)){
                    popupMenu.a().removeItem(R.id.opt_out_ads_watermarks);
                }
                if(billing.hasPdfReading(this)){
                    popupMenu.a().removeItem(R.id.read_pdf_feature);
                }
                if(billing.hasOcr(this)){
                    popupMenu.a().removeItem(R.id.ocr_feature);
                }

                // If at most one entry remains, the list is skipped and the payment page opens
                // directly. For example, owning ads opt-out, PDF reading and OCR removes those
                // three entries.
                if(popupMenu.a().size() <= 1) {
                    openPurchasePage();
                    break;
                }

                popupMenu.c();
                break;

            case SAMSUNG_INAPP:
                final SamsungBilling billing1 = samsungBilling;
                // Unlike the Google branch, an unavailable Samsung billing service shows nothing
                // and does not fall back to the payment page.
                if(! billing1.isAvailable(this)){
                    break;
                }

                // Uses the same menu resource, entry mapping and removal rules as the Google
                // branch, but purchases go through billing1.
                android.support.v7.widget.ab popupMenu1 = new android.support.v7.widget.ab(this,
                        findViewById(R.id.buy_button));
                MenuInflater inflater1 = popupMenu1.b();
                popupMenu1.a(new android.support.v7.widget.ab.b_2() {
                    @Override
                    public boolean a_(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.purchase_full:
                                openPurchasePage();
                                break;

                            case R.id.opt_out_ads_watermarks:
                                billing1.buyAdsOptOut(MainActivity.this);
                                break;

                            case R.id.read_pdf_feature:
                                billing1.buyPdfReading(MainActivity.this);
                                break;

                            case R.id.ocr_feature:
                                billing1.buyOcr(MainActivity.this);
                                break;

                            default:
                                return false;
                        }
                        return true;
                    }
                });

                inflater1.inflate(R.menu.in_app, popupMenu1.a());

                if(billing1.hasAdsOptOut(this)){
                    popupMenu1.a().removeItem(R.id.opt_out_ads_watermarks);
                }
                if(billing1.hasPdfReading(this)){
                    popupMenu1.a().removeItem(R.id.read_pdf_feature);
                }
                if(billing1.hasOcr(this)){
                    popupMenu1.a().removeItem(R.id.ocr_feature);
                }

                if(popupMenu1.a().size() <= 1) {
                    openPurchasePage();
                    break;
                }

                popupMenu1.c();
                break;

            default:
                // Reached for store types other than the two in-app ones, since NO_PAYMENT and
                // PROMOCODE_PAYMENT are handled before the switch. It shows the promo-code dialog
                // with the buy button passed in.
                PromoCodeDialog.show(this, findViewById(R.id.buy_button));
                break;
        }
    }

    /**
     * Handlers are tried in a fixed order, and the first matching branch ends the chain. Several
     * conditions call a handleResult method, so a later helper is consulted only when every
     * earlier one has declined. A cancelled result reaches ScanProcessor only while it is busy. An
     * OK result that Ads and Settings do not claim reaches ScanProcessor before BillingHelper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.REQUEST_ROUTER) {
            ActivityResultRouter.route(this, requestCode, resultCode, data);

        } else if ((resultCode == Activity.RESULT_OK) &&
                (requestCode == RequestCodes.REQUEST_IMPORT)) {
            ImportRouter.handleResult(this, requestCode, resultCode, data, true, "");

        } else if (requestCode == RequestCodes.REQUEST_BILLING) {
            // A billing result with no Google client is dropped without trying the remaining
            // handlers.
            if (googleBilling != null) {
                googleBilling.handleResult(this, requestCode, resultCode, data);
            }
        } else if (AdHelper.handleResult(this, requestCode, resultCode, data)) {
            // handled in Ad helper

        } else if (SettingsActivity.handleResult(this, requestCode, resultCode, data)) {
            // handled in settings

        } else if ((resultCode != Activity.RESULT_OK) &&
                ScanProcessor.isBusy() &&
                (ScanProcessor.handleResult(this, requestCode, resultCode, data, true, ""))) {
            // handled in Scan Processor

        } else if ((resultCode == Activity.RESULT_OK) &&
                (ScanProcessor.handleResult(this, requestCode, resultCode, data, true, ""))) {

            // ScanProcessor has accepted an OK result. Once it is no longer busy, bounds
            // calculation is queued if auto-detect is on and the area-selection screen opens, the
            // same steps as openSelectArea.
            if (!ScanProcessor.isBusy()) {
                if (Preferences.isAutoDetectBounds(this)) {
                    RequestCodes.startProcess(this,
                            ImageProcessor.ProcessType.PROCESS_CALCBOUNDS,
                            false, false);
                }
                Intent intent = new Intent(this, SelectAreaActivity.class);
                startActivity(intent);
            }
        } else if (((resultCode == Activity.RESULT_OK) &&
                (BillingHelper.handleResult(this, requestCode, resultCode, data, true, "")))) {
            // handled in billing helper

        } else if (PromoCodeDialog.handleResult(this, requestCode, resultCode, data)) {

            // A promo-code result rechecks the code, reloads the store settings and rebuilds the
            // views, so the buy button's visibility follows the new payment setup.
            new PromoCodeChecker().check(this);

            Store.reload(this);
            setupViews();

        }
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    protected String getHelpPageName() {
        return "index.html";
    }

    @Override
    public int getMainMenuResId() {
        return R.menu.main;
    }
    @Override
    public int getToolbarMenuResId() {
        return R.menu.main_tbar;
    }
    @Override
    public int getActionBarMenuResId() {
        return R.menu.main_abar;
    }

    /**
     * Applied to whichever of the main, toolbar or action-bar menus is inflated; the null checks
     * cover a menu that lacks the backup submenus. When Drive is unavailable, the Drive entries
     * are dropped from both the store and the restore submenu.
     */
    @Override
    public void prepareOptionsMenu(Menu menu) {
        if (!ActivityResultRouter.isDriveAvailable(this)) {
            MenuItem menuItem = menu.findItem(R.id.action_backup_store);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    subMenu.removeItem(R.id.backup_store_google_drive);
                }
            }

            menuItem = menu.findItem(R.id.action_backup_restore);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    subMenu.removeItem(R.id.backup_restore_google_drive);
                }
            }
        }
    }

    @Override
    public void onPageItemChanged(ImageProcessor.PageItem pageItem) {
    }
    @Override
    public void onPageItemOpened(ImageProcessor.PageItem pageItem) {
        // Opens the pages list and then tells RequestCodes that processing is done.
        Intent intent = new Intent(this, PagesListActivity.class);
        startActivity(intent);
        RequestCodes.notifyProcessingDone();
    }

    @Override
    public void openPagesList(){
        // Unlike onPageItemOpened, this sets dontAskProcessExtra and does not call
        // notifyProcessingDone.
        Intent intent = new Intent(this, PagesListActivity.class);
        intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // brings an existing pages list activity to the top
        startActivity(intent);
    }

    @Override
    public void openSelectArea(){
        // When auto-detect is on, bounds calculation is queued before SelectAreaActivity is
        // started.
        if (Preferences.isAutoDetectBounds(this)) {
            RequestCodes.startProcess(MainActivity.this,
                    ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
        }
        Intent intent = new Intent(MainActivity.this, SelectAreaActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume();
        ScanProcessor.resume(this);
    }

    @Override
    public void showUnlicensedDialog() {
        // The dialog cannot be cancelled, so the user must pick a button. Both buttons finish this
        // activity; the buy button first opens the store listing built from the package name.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(licenseTitle);
        builder.setMessage(licenseMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(buyButtonText,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://market.android.com/details?id="
                                        + getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    }

                });

        builder.setNegativeButton(exitButtonText,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }

    public void exitApp() {
        // Finishes the activity and then ends the whole process with status 0, so nothing after a
        // call to exitApp runs.
        finish();
        System.runFinalizersOnExit(true);
        System.exit(0);
    }
    /**
     * Gives access to the framework back behaviour, which onBackPressed below never calls itself.
     */
    public void defaultBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // Each back press goes to ExitGuard.check and then BackupManager.autoBackup; the base
        // class is not called here.
        ExitGuard.check(this, false);
        BackupManager.autoBackup(this);
    }

    /**
     * Turns a launching share, view or edit intent into a pending storage-permission request.
     * Nothing is imported here; only CameraHelper.pendingRequest is set. Since the action is a
     * single value, at most one of the three blocks assigns it. Each request asks for read and
     * write storage with code 6 and the permission_storage string, and a denial does nothing.
     */
    private void handleIncomingIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        String type = intent.getType();
        // A single shared stream: a PDF goes to ImportRouter.importPdf, and any other type is
        // imported through BillingHelper.importUri and then opens area selection. A text-only
        // share queues nothing.
        if (Intent.ACTION_SEND.equals(action) && (extras != null)) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    // Get resource path from the sending intent
                    final Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    if ("application/pdf".equalsIgnoreCase(type)) {

                        CameraHelper.pendingRequest = new CameraHelper.PermissionRequest(
                                MainActivity.this,
                                new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                6,
                                findViewById(R.id.myscans_button),
                                R.string.permission_storage) {
                            @Override
                            public void onPermissionGranted(Activity activity) {
                                ImportRouter.importPdf(uri, MainActivity.this, true, "");
                            }
                            @Override
                            public void onPermissionDenied(android.support.v4.app.l fragment) {}
                        };
                    } else {
                        CameraHelper.pendingRequest = new CameraHelper.PermissionRequest(
                                MainActivity.this,
                                new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                6,
                                findViewById(R.id.myscans_button),
                                R.string.permission_storage) {
                            @Override
                            public void onPermissionGranted(Activity activity) {
                                BillingHelper.importUri(uri, MainActivity.this, true, "");
                                openSelectArea();
                            }
                            @Override
                            public void onPermissionDenied(android.support.v4.app.l fragment) {}
                        };
                    }
                } catch (Exception ignored) { }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
            }
        }
        // View and edit handle only PDFs. Any other MIME type, or a missing one, leaves no
        // request.
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) &&
                (type != null)) {
            try {
                final Uri uri = intent.getData();
                if (type.equalsIgnoreCase("application/pdf")) {

                    CameraHelper.pendingRequest = new CameraHelper.PermissionRequest(
                            MainActivity.this,
                            new String[]{
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            6,
                            findViewById(R.id.myscans_button),
                            R.string.permission_storage) {
                        @Override
                        public void onPermissionGranted(Activity activity) {
                            ImportRouter.importPdf(uri, MainActivity.this, true, "");
                        }
                        @Override
                        public void onPermissionDenied(android.support.v4.app.l fragment) {}
                    };
                }
            }  catch (Exception ignored) { }
        }
        // Several shared streams are imported together through BillingHelper.importUris. An empty
        // or missing list queues nothing.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && (extras != null)) {
            final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if ((uris != null) && (uris.size() > 0)) {
                try {
                    CameraHelper.pendingRequest = new CameraHelper.PermissionRequest(
                            MainActivity.this,
                            new String[]{
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            6,
                            findViewById(R.id.myscans_button),
                            R.string.permission_storage) {
                        @Override
                        public void onPermissionGranted(Activity activity) {
                            BillingHelper.importUris(MainActivity.this, uris, true, "");
                        }
                        @Override
                        public void onPermissionDenied(android.support.v4.app.l fragment) {}
                    };
                } catch (Exception ignored) { }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
            }
        }
    }

    /**
     * Returns the client that matches the current store type, or null for store types without
     * in-app billing.
     */
    @Override
    public Object getBillingHelper() {
        if (Store.paymentType == Store.StoreType.GOOGLE_INAPP) {
            return googleBilling;
        } else if (Store.paymentType == Store.StoreType.SAMSUNG_INAPP) {
            return samsungBilling;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera helper gets the first chance at the result, and results it does not claim go
        // to the base class.
        if (CameraHelper.handlePermissionResult(this, requestCode, permissions, grantResults)) {
            // permission handled in the camera helper
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
