/*
 * Lets the user adjust the four crop corners of the displayed page in a SelectAreaView, rotate it,
 * split it into two book pages, and then start processing. onCreate restores the shared
 * ScanDocument and any saved angle and corners, builds the layout and the preset spinner in the
 * action bar, and picks the starting calculate mode. onResume redraws the page and registers with
 * the primary scanner. onPause copies the corners out of the view and drops the bitmap, and
 * onSaveInstanceState writes angle, corners and the replace flag for the next onCreate. Bounds
 * detection runs on a ScanProcessor whose result comes back through onSingleState, while the done
 * action writes corners into the page or pages and starts the scan.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;

import com.zenvetec.mdscanlite.R;

public class SelectAreaActivity extends ActivityMDScan implements ScanProcessor.ProcessListener, SelectAreaView.SelectionListener {
    /**
     * Placeholder text replaced in onCreate by a space plus the localized bw mark; it is appended
     * to the names of black-and-white presets in the spinner.
     */
    private static String bwSuffix = " (bw)";

    /**
     * Which action the calculate button performs next; the menu icon in onCreateOptionsMenu2 shows
     * it.
     */
    public enum CalculateMode {
        CALCULATE,
        RESET
    }

    /**
     * Set in onCreate from hasDefaultCorners, switched to RESET after a detection in onSingleState
     * and back to CALCULATE by a reset.
     */
    CalculateMode mode = CalculateMode.CALCULATE;
    /**
     * Rotation of the view as reported by getAngle after rotate; saved under "Angle" and reapplied
     * to a freshly loaded preview in showPageImage.
     */
    int angle = 0;
    /**
     * Null until the view's corners are first captured by rotate, onPause or a restored state;
     * once set, showPageImage uses them instead of the page's own corners.
     */
    Point[] corners = null;
    /**
     * Chooses REPLACE_PAGE over NEW_PAGE when a camera or scanner result arrives; set by the
     * retake and camera menu items and kept across recreation.
     */
    boolean replacePage = false;
    /**
     * Read from the ALLOW_NEXT extra; when false, onCreateOptionsMenu2 hides the combined-page
     * menu group.
     */
    boolean allowNext = false;
    private SelectAreaView selectAreaView;

    /**
     * Takes a view id, not a position: true only for the five listed ids, false for any other.
     */
    private Boolean isBwPreset(int pos) {
        Boolean bw = false;
        switch (pos) {
            case R.id.bwdoc:
            case R.id.black_board_bl:
            case R.id.buscard:
            case R.id.receipt:
            case R.id.bwdoc_sw:
                bw = true;
                break;
        }
        return bw;
    }

    /**
     * Advances only when the clamped current page is a PageGroup; any other page leaves the
     * display unchanged.
     */
    private void processNextPage() {
        Page scannedPage = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());

        if (scannedPage instanceof PageTemplate.PageGroup) {
            ((PageTemplate.PageGroup) scannedPage).nextPage();
            showPageImage();
        }
    }

    /**
     * Runs on every resume: redraws the page, then starts the primary scanner with this activity
     * as listener if one exists.
     */
    private void attachProcessor() {
        showPageImage();

        ScanProcessor scanner = AppEnvironment.getPrimaryScanner();
        if (scanner != null) {
            scanner.start2(this);
        }
    }

    /**
     * Image and corners are turned together so the selection stays on the same content, then the
     * view's resulting angle and corners are copied into the fields so a later showPageImage can
     * restore this state.
     */
    private void rotate(int a) {
        // rotate image
        selectAreaView.rotate(a);

        // rotate corners
        selectAreaView.rotateCorners(a);

        // cleanup
        selectAreaView.centerImage();

        angle = selectAreaView.getAngle();

        if (corners == null) {
            corners = new Point[4];
            for (int i = 0; i < 4; i++)
                corners[i] = new Point();
        }

        selectAreaView.getCorners(corners);
    }

    /**
     * Does nothing at angle 0; otherwise stores the view's rotated bitmap as the displayed page's
     * shot, passing 85, so the saved image matches the corners taken from the view.
     */
    private void saveRotatedImage() {
        if (selectAreaView.getAngle() != 0) {
            // save display image
            Bitmap processedImage = selectAreaView.getBitmap();
            if (processedImage != null) {
                ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex()).saveShot(processedImage, 85);
            }
        }
    }

    /**
     * A missing page only shows a toast, but a page whose preview fails to load also closes the
     * activity. The page's corners are set before rotating, and the captured corners are set last
     * so they override them.
     */
    private void showPageImage() {
        Page scannedPage = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());

        if (scannedPage == null) {
            Toast toast = Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG);
            toast.show();
        } else {
            Bitmap bitmap = scannedPage.loadPreview(this, true);
            if (bitmap == null) {
                Toast toast = Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG);
                toast.show();
                finish();
            } else {
                selectAreaView.setImageBitmap(bitmap);
                selectAreaView.setCorners(scannedPage.getCorners());

                if (angle != 0) {
                    selectAreaView.rotate(angle);
                    selectAreaView.centerImage();
                }

                if (corners != null) {
                    selectAreaView.setCorners(corners);
                }

            }
        }
    }

    @Override
    protected String getHelpUrl() {
        return "screen_area.html";
    }

    /**
     * Up navigation goes to PagesListActivity with CLEAR_TOP, which clears activities above an
     * existing instance of it.
     */
    @Override
    protected Intent getParentIntent() {
        Intent intent = new Intent(this, PagesListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Routes results delivered through the launcher registry into the same handling as
     * onActivityResult.
     */
    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initial magnifier and side-handle states come from the stored settings so they match the
     * checked menu items.
     */
    protected void initLayout() {
        setContentView(R.layout.cust_activity_select_area);

        selectAreaView = (SelectAreaView) findViewById(R.id.image_view);
        selectAreaView.setLoupeEnabled(SettingsPrefs.isMagnifier(this));
        selectAreaView.setSideHandlesEnabled(SettingsPrefs.isMidCorners(this));
    }

    /**
     * Refreshes only when the mode actually changes.
     */
    @Override
    public void onAction(CalculateMode aMode) {
        if (aMode != mode) {
            mode = aMode;
            refreshView();
        }
    }

    protected void refreshView() {
        refreshMenu();
    }

    /**
     * Returns true when the id is handled here; false lets onOptionsItemSelected fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected2(int itemId) {
        boolean handled = true;

        switch (itemId) {
            case R.id.rotate_left:
                rotate(-90);
                break;

            case R.id.rotate_right:
                rotate(90);
                break;

            case R.id.bookmode:
                // Book mode lives only in the view; the done action reads it to decide between one
                // page and two.
                boolean bookmode = !selectAreaView.isBookMode();
                selectAreaView.setBookMode(bookmode);
                selectAreaView.invalidate();
                refreshView();
                break;

            case R.id.calculate:
                // One button toggles between two actions. CALCULATE runs bounds detection, and
                // onSingleState then switches to RESET. RESET restores the default corners
                // and switches back.
                if (mode == CalculateMode.CALCULATE) {
                    // A new processor per run, with this activity as listener, so the detected
                    // corners arrive through onSingleState.
                    ScanProcessor processor = new ScanProcessor();
                    processor.processSingle(this, ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
                    processor.start2(this);
                } else {
                    // Writes the default corners straight into the page, so the reset persists
                    // even without pressing done.
                    Page scannedPage = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());
                    scannedPage.setDefaultCorners();
                    selectAreaView.setCorners(scannedPage.getCorners());
                    selectAreaView.invalidate();

                    mode = CalculateMode.CALCULATE;
                    refreshView();
                }
                break;

            case R.id.magnifier: {
                // Toggles from the stored preference rather than the view, then stores the new
                // value so it survives restarts.
                boolean magnifier = !SettingsPrefs.isMagnifier(this);
                selectAreaView.setLoupeEnabled(magnifier);
                SettingsPrefs.setMagnifier(this, magnifier);
                refreshView();
            }
            break;

            case R.id.midcorners: {
                boolean sideHands = !SettingsPrefs.isMidCorners(this);
                selectAreaView.setSideHandlesEnabled(sideHands);
                SettingsPrefs.setMidCorners(this, sideHands);
                refreshView();
            }
            break;

            case R.id.done:
                // Must run before the corners are copied, since those corners are in the rotated
                // frame of the view's bitmap.
                saveRotatedImage();
                if (selectAreaView.isBookMode()) {
                    //book mode
                    Page page = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());
                    // The displayed page becomes the first half; both halves get the current
                    // preset and a second argument of 2.
                    page.setTargetSize(SettingsPrefs.getPreset(this), 2);

                    // The second half is inserted after the current page and then read at display
                    // index plus one; the view's main corners go to the first half and its
                    // alternate corners to the second.
                    ScanDocument.getInstance().insertAfter(this, ScanDocument.getCurrentPage(), page);
                    Page page2 = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex() + 1);
                    page2.setTargetSize(SettingsPrefs.getPreset(this), 2);

                    selectAreaView.getCorners(page.getCorners());
                    selectAreaView.getAlternateCorners(page2.getCorners());

                    AppEnvironment.startSecondaryScan(this, true, 2, ScanProcessor.ProcessMode.BEST);

                    Intent resultIntent = new Intent(this, PagesListActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(resultIntent);
                } else {
                    // single page mode

                    Page page = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());
                    selectAreaView.getCorners(page.getCorners());

                    // Single page: the corners are copied into the page, then the primary scan
                    // runs with the process type mapped from the preset. Layout 0 opens
                    // PageActivity, any other layout opens PagesListActivity, and layout 1 also
                    // asks for an expanded start.
                    AppEnvironment.startPrimaryScan(this, ScanProcessor.toProcessType(SettingsPrefs.getPreset(this)), true, false);

                    Intent resultIntent = new Intent(this, SettingsPrefs.getUiLayout(this) == 0 ? PageActivity.class
                            : PagesListActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (SettingsPrefs.getUiLayout(this) == 1) {
                        resultIntent.putExtra("start_expanded", true);
                    }
                    startActivity(resultIntent);
                }
                break;

            case R.id.menu_retake: {
                // Must be set before the permission request so the capture result later replaces
                // the current page instead of adding one.
                replacePage = true;

                PermissionHelper.requestScanPermissions(this, selectAreaView);
            }
            break;

            case R.id.menu_camera: {
                replacePage = false;

                PermissionHelper.requestScanPermissions(this, selectAreaView);
            }
            break;

            case R.id.next:
                processNextPage();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        // Called without a menu before one exists; nothing to update then.
        if (menu == null) {
            return;
        }

        {
            MenuItem mi = menu.findItem(R.id.magnifier);
            if (mi != null) {
                mi.setChecked(SettingsPrefs.isMagnifier(this));
            }
        }

        {
            MenuItem mi = menu.findItem(R.id.midcorners);
            if (mi != null) {
                mi.setChecked(SettingsPrefs.isMidCorners(this));
            }
        }

        {
            MenuItem mi = menu.findItem(R.id.bookmode);
            if (mi != null) {
                mi.setChecked(selectAreaView.isBookMode());
            }
        }

        {
            // The icon shows the next action: calculate while in CALCULATE, reset while in RESET.
            MenuItem mi = menu.findItem(R.id.calculate);
            if (mi != null) {
                mi.setIcon(
                        (mode == CalculateMode.CALCULATE) ?
                                R.drawable.calculate : R.drawable.reset);
            }
        }

        if (!allowNext)
            menu.setGroupVisible(R.id.group_combined_page, false);

    }

    @Override
    public void onBatchState(ScanProcessor.ProcessState state) {

    }

    @Override
    public int getMenuId() {
        return R.menu.select_area_tbar;
    }

    @Override
    public int getTitleId() {
        return R.menu.select_area;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scanner result is tried first and only counts outside batch mode with a current page
        // present; it then either redraws here or leaves for the page views. Otherwise a camera
        // result outside batch mode redraws and, with auto-select on, starts bounds detection as
        // the calculate button does.
        if (resultCode == Activity.RESULT_OK) {
            if (CameraUtils.handleScannerResult(this, requestCode, resultCode, data,
                    replacePage ? CameraUtils.ScanAction.REPLACE_PAGE : CameraUtils.ScanAction.NEW_PAGE,
                    "", null) && !CameraUtils.getBatchMode()
                    && ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()) != null) {
                // this is the result coming back from the activity
                if (SettingsPrefs.isScannerShowSelArea(this)) {
                    showPageImage();
                } else {
                    Intent resultIntent = new Intent(this, SettingsPrefs.getUiLayout(this) == 0
                            ? PageActivity.class
                            : PagesListActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (SettingsPrefs.getUiLayout(this) == 1) {
                        resultIntent.putExtra("start_expanded", true);
                    }
                    startActivity(resultIntent);
                }
            } else if (CameraUtils.handleCameraResult(this, requestCode, resultCode, data,
                    replacePage ? CameraUtils.ScanAction.REPLACE_PAGE : CameraUtils.ScanAction.NEW_PAGE,
                    "", null)) {
                if (!CameraUtils.getBatchMode()) {
                    showPageImage();

                    if (SettingsPrefs.isAutoSelect(this)) {
                        ScanProcessor processor = new ScanProcessor();
                        processor.processSingle(this, ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
                        processor.start2(this);
                    }
                }
            }
        }
        // Results of the result launchers arrive under the registry's own code; the registry hands
        // them back through handleActivityResult.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation or size changes only need the menu refreshed; the view keeps its own state.
        super.onConfigurationChanged(newConfig);
        refreshView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt on every onCreate because the field is static and the mark is a localized
        // string.
        bwSuffix = " " + getString(R.string.bw_mark);

        Intent intent = getIntent();
        allowNext = intent.getBooleanExtra("ALLOW_NEXT", false);

        // The document must be restored before the displayed page is looked up below.
        ScanDocument.restoreState(this, savedInstanceState);
        angle = 0;

        Page scannedPage = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());

        // Saved angle and corners are restored only when there is a page; each missing key falls
        // back to the page's own corner value.
        if (savedInstanceState != null && scannedPage != null) {
            angle = savedInstanceState.getInt("Angle", 0);
            corners = new Point[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new Point();
                corners[i].x = savedInstanceState.getInt("Corner" + Integer.toString(i) + "x", scannedPage.getCorners()[i].x);
                corners[i].y = savedInstanceState.getInt("Corner" + Integer.toString(i) + "y", scannedPage.getCorners()[i].y);
            }

            replacePage = savedInstanceState.getBoolean("ReplacePage", false);
        }

        initLayout();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

        // PRESETS
        View inflatedView = View.inflate(actionBar.getThemedContext(), R.layout.process_as, null);
        Spinner presetSpinner = (Spinner) inflatedView.findViewById(R.id.spinner);

        CharSequence[] presetNames = getResources().getTextArray(R.array.presets);

        // Here Change text depending on BW
        int[] BW_IDS = {R.id.mag_page, R.id.bwdoc,
                R.id.bwdoc_sw, R.id.mag_page,
                R.id.white_board_col, R.id.black_board_bl,
                R.id.spyshot, R.id.buscard,
                R.id.receipt, R.id.id,
                R.id.street};

        for (int i = 0; i < presetNames.length; i++) {
            if (isBwPreset(BW_IDS[i])) {
                presetNames[i] += bwSuffix;
            }
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this, R.layout.simple_spinner_item, android.R.id.text1, presetNames);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(adapter);

        // The spinner position is the stored preset index, and every selection is written straight
        // back to the settings.
        presetSpinner.setSelection(SettingsPrefs.getPreset(this));

        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SettingsPrefs.setPreset(SelectAreaActivity.this, pos);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The preset spinner sits at the right of the action bar, next to the title.
        actionBar.setCustomView(inflatedView, new ActionBar.LayoutParams(Gravity.RIGHT));

        // The starting mode follows the result of hasDefaultCorners(). It decides whether the calculate
        // button first detects bounds or resets them.
        if (ScanDocument.getInstance() != null) {
            // Corners still at their defaults mean the button should first detect bounds; anything
            // else has already been set, so it offers a reset.
            if (scannedPage != null) {
                if (scannedPage.hasDefaultCorners()) {
                    mode = CalculateMode.CALCULATE;
                } else {
                    mode = CalculateMode.RESET;
                }
            } else {
                // No page to show: the error is recorded as a memory error, shown, and the
                // activity closes.
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
                AppEnvironment.showError(this);
                finish();
            }
        } else {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
            AppEnvironment.showError(this);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this activity handles stop here; all others go to the superclass.
        if (onOptionsItemSelected2(item.getItemId())) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //save view
        if (corners == null) {
            corners = new Point[4];
            for (int i = 0; i < 4; i++)
                corners[i] = new Point();
        }
        selectAreaView.getCorners(corners);

        // unload the bitmap
        selectAreaView.setImageBitmap(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission helper gets the first chance; only results it does not handle reach the
        // superclass.
        if (!PermissionHelper.handleActivityPermissionResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the preview released in onPause and registers for scanner callbacks again.
        attachProcessor();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The document state goes first; the corner keys written here ("Corner0x" through
        // "Corner3y") are the ones onCreate reads back.
        ScanDocument.saveState(savedInstanceState);

        savedInstanceState.putInt("Angle", angle);

        // With corners still null no corner keys are written, and onCreate then falls back to the
        // page's corners.
        if (corners != null) {
            for (int i = 0; i < 4; i++) {
                savedInstanceState.putInt("Corner" + Integer.toString(i) + "x", corners[i].x);
                savedInstanceState.putInt("Corner" + Integer.toString(i) + "y", corners[i].y);
            }
        }

        savedInstanceState.putBoolean("ReplacePage", replacePage);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public int getIconId() {
        return R.menu.select_area_abar;
    }

    @Override
    public void onSingleState(ScanProcessor.ProcessState state) {
        // Only a finished detection is handled: its corners are loaded and turned by the view's
        // angle, so an angle of -90 becomes (-90 + 360) % 360 = 270, and the button then switches
        // to reset.
        if (state == ScanProcessor.ProcessState.STATE_PROCESSED) {
            Page scannedPage = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());
            selectAreaView.setCorners(scannedPage.getCorners());
            // Detection ran on the stored, unturned shot: its corners turn with the view.
            selectAreaView.rotateCorners((angle + 360) % 360);
            selectAreaView.invalidate();

            mode = CalculateMode.RESET;
            refreshView();
            AppEnvironment.reset();
        }
    }
}
