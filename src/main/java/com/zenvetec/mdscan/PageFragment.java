/*
 * Shows the open scan document's pages in a ViewPager, one ZoomImageView per page, and turns menu,
 * popup and context-menu choices into page edits (filters, undo and restore, drawing, signatures,
 * annotations) and into saving, sharing and printing. All page data comes from the ScanDocument
 * singleton and its static current-page index, which the pager listener updates and most methods
 * read again on each call. Page views are found by their index-string tag inside pageViewGroup,
 * the container the adapter captures when it builds its first page. The lifecycle fixes the order:
 * onCreateView builds the pager, onViewCreated scrolls it to the current page, onResume reloads
 * bitmaps and sets the created flag, and onStop clears both. Results of launched activities all
 * arrive in onActivityResult, either directly or through handleResult.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdatec.ImageSDK.ImageSDK;
import com.zenvetec.mdscanlite.R;

import fileselector.FileSelectionListener;
import fileselector.FileSelectorDialog;
import fileselector.FileSelectorMode;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Beyond the fragment base, it receives import start and finish callbacks, a rotate-finished
 * callback from each page view, and popup menu clicks, which go through the same dispatcher as the
 * options menu.
 */
public class PageFragment extends DocumentScanFragment
        implements ImagePickerUtils.ImportCallback, ZoomImageView.RotateCallback, PopupMenu.OnMenuItemClickListener {

    /**
     * Null until onCreateView runs, which is why refreshCurrentPage and syncPager test it before
     * use.
     */
    ViewPager pager = null;
    PagePagerAdapter pagerAdapter;

    /**
     * Captured from the first instantiateItem call; while it is still null, every tag lookup is
     * skipped and no page view is refreshed.
     */
    ViewGroup pageViewGroup = null;

    /**
     * Set in onAttach from whether the host is PagesListActivity; the getActivity() casts to
     * PagesListActivity or PageActivity depend on it.
     */
    private boolean twoPane = false; // Are we running in two pane layout?
    /**
     * Changed only by expandGroup and collapseGroup, and read only in two-pane layout to show or
     * hide the group_page menu group.
     */
    private boolean groupPageVisible = false;
    /**
     * Read and written only through the synchronized setCreated and isCreated, so the processing
     * callback sees a consistent value.
     */
    private boolean created = false; // set while the fragment is resumed.
    /**
     * Reset in onAttach, so the automatic adjustment screen opens at most once per attach.
     */
    private boolean adjustmentShown = false; // Did we show adjustment already?

    /**
     * Visible only while the current page has non-empty recognized text; a tap opens its
     * registered context menu.
     */
    private View annotationButton;

    /**
     * The page is captured when the dialog opens, so text confirmed after swiping to another page
     * is still written to the page that was current at opening.
     */
    private void showAnnotationEditor() {
        final int cur_page = ScanDocument.getCurrentPage();
        final Page scanPage = ScanDocument.getInstance().getPageClamped(cur_page);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener expects the clicked view's tag to hold the entered text as a
                // String; it then saves the page info and updates the button so an empty text
                // hides it.
                scanPage.setRecognizedText((String) v.getTag());
                scanPage.saveInfo();
                updateAnnotationVisibility();
            }
        };
        TextInputDialog.showTextInputDialog(getActivity(), scanPage.getRecognizedText(), listener,
                null);
    }

    /**
     * Only asks for the camera permission here; the answer arrives in onRequestPermissionsResult,
     * which hands it to PermissionHelper.
     */
    private void startCamera() {
        PermissionHelper.requestCameraPermissionForFragment(this, getView());
    }

    private void openSignEditor() {
        Intent signEditor = new Intent(getActivity(), EditSignActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an EditSignActivity already in the task is brought forward
        // and the activities above it are closed instead of a second copy being started.
        signEditor.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(signEditor);
    }

    /**
     * Loads the current page's bitmap, then runs the chosen image operations on that bitmap in
     * runInBackground and saves and redisplays it in onFinished. A null bitmap returns before any
     * backup is taken, so nothing on the page changes.
     */
    private void applyFilter(int menuItemId) {
        // Captured once; a page swipe during processing does not change which page is saved.
        final Page scanPage = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());

        final Bitmap processedBitmap = scanPage.loadBitmap(getActivity(), false, false);
        if (processedBitmap == null)
            return;

        new BackgroundTask2(getActivity()) {

            @Override
            public void onFinished() {
                scanPage.saveBitmapWithoutInfo(getActivity(), processedBitmap, 90, true, false);

                // Reloads with the enhanced flag set, then refreshes the menu so the redo item,
                // driven by hasBackup(), becomes visible.
                refreshCurrentPage(true);
                invalidateMenu();

                // In two-pane layout the list's selection is cleared after the page image changes.
                if (twoPane) {
                    ((PagesListActivity) getActivity()).clearListSelection();
                }

            }

            @Override
            public void runInBackground() {
                // Starts from the black-and-white table; the bwdoc_sw and receipt branches set it
                // true as well.
                boolean needs_bw = isBwPreset(menuItemId);
                // This backup is what redo() restores, and its presence is what shows the redo
                // menu item.
                scanPage.backup();

                int width = processedBitmap.getWidth();
                int height = processedBitmap.getHeight();
                // A new ImageSDK per run, sized to the bitmap being edited.
                ImageSDK imageSDK = new ImageSDK(width, height);

                // Each case calls one or two ImageSDK operations on processedBitmap itself, and
                // onFinished saves that same object; an id with no case leaves the bitmap as
                // loaded, but it is still backed up and saved.
                switch(menuItemId){
                    case R.id.grayscale:
                        imageSDK.o(processedBitmap, 0);
                        break;
                    case R.id.invert:
                        imageSDK.k(processedBitmap);
                        break;
                    case R.id.autoenhance:
                        imageSDK.b(processedBitmap, 20, 30, 0);
                        break;
                    case R.id.white:
                        imageSDK.p(processedBitmap, 50, 25, 0);
                        break;
                    case R.id.b_cont:
                        imageSDK.d(processedBitmap, 5, 30);
                        break;
                    case R.id.denoise:
                        imageSDK.h(processedBitmap, 20, 0);
                        break;
                    case R.id.threshold:
                        imageSDK.a(processedBitmap, 10, 0, 1);
                        break;
                    case R.id.clear:
                        imageSDK.f(processedBitmap, 125);
                        break;
                    case R.id.bwdoc_sw:
                        imageSDK.c(processedBitmap);
                        imageSDK.f(processedBitmap, 125);
                        needs_bw = true;

                        break;

                    case R.id.bwdoc:
                        imageSDK.c(processedBitmap);
                        break;
                    case R.id.white_board_col:
                        imageSDK.g(processedBitmap);
                        break;
                    case R.id.black_board_bl:
                        imageSDK.l(processedBitmap);
                        break;
                    case R.id.flatten:
                        imageSDK.e(processedBitmap, 0);
                        break;
                    case R.id.receipt:
                        imageSDK.m(processedBitmap);
                        needs_bw = true;

                        break;
                    case R.id.spyshot:
                        imageSDK.n(processedBitmap);
                        break;
                    case R.id.buscard:
                        imageSDK.d(processedBitmap, 10, 100);
                        break;
                    case R.id.id:
                        imageSDK.d(processedBitmap, 10, 5);
                        imageSDK.f(processedBitmap, 125);
                        break;
                    case R.id.mag_page:
                        imageSDK.h(processedBitmap, 20, 0);
                        imageSDK.d(processedBitmap, 5, 50);
                        break;
                    case R.id.street:
                        imageSDK.d(processedBitmap, 10, 30);
                        break;

                }

                // Only turns the filtered flag on; no filter here ever clears it, so applying
                // invert after a black-and-white preset keeps the page marked filtered.
                if (needs_bw && !scanPage.isFiltered())
                    scanPage.setFiltered(true);

            }

        };

    }

    /**
     * Returns true for exactly nine filter ids and false for all others. The same table decides
     * the page's filtered flag and which menu and dialog titles get the bwMark suffix.
     */
    private Boolean isBwPreset(int menuItemId) {
        Boolean needs_bw = false;
        switch (menuItemId) {
            case R.id.grayscale:
            case R.id.autoenhance:
            case R.id.threshold:
            case R.id.clear:
            case R.id.bwdoc_sw:
            case R.id.bwdoc:
            case R.id.black_board_bl:
            case R.id.receipt:
            case R.id.buscard:

                needs_bw = true;

        }

        return needs_bw;
    }

    /**
     * Titles come from the presets_nono string array and are matched by position to the ids in
     * list. For example, the first title pairs with bwdoc, which is a black-and-white preset, so
     * it shows as that title followed by bwMark. The array must have no more than ten entries, in
     * the same order as list, or list[i] goes out of range.
     */
    private void showPresetDialog() {
        // Reloads the shared suffix from resources before any title is built.
        bwMark = " " + getActivity().getString(R.string.bw_mark);
        String[] presets = getResources().getStringArray(R.array.presets_nono);
        int[] list = {R.id.bwdoc, R.id.bwdoc_sw, R.id.mag_page, R.id.white_board_col
        , R.id.black_board_bl, R.id.spyshot, R.id.buscard, R.id.receipt, R.id.id, R.id.street};
        int i = 0;
        for (String k: presets){
            if (isBwPreset(list[i]))
                k += bwMark;
            presets[i++] = k;
        }
        new AlertDialog.Builder(getActivity())
                .setItems(presets, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A second copy of the id order; it must stay identical to the list above,
                        // or a tap applies a different filter than the title shown.
                        int[] list = {R.id.bwdoc, R.id.bwdoc_sw, R.id.mag_page, R.id.white_board_col
                                , R.id.black_board_bl, R.id.spyshot, R.id.buscard, R.id.receipt, R.id.id, R.id.street};
                        applyFilter(list[which]);
                    }
                }).show();

    }

    /**
     * Replaces the current page's image with the backup taken by applyFilter, then reloads the
     * view and the menu so the undo and redo items match the page's files.
     */
    private void redo() {
        int cur_page = ScanDocument.getCurrentPage();
        ScanDocument.getInstance().getPageClamped(cur_page).restoreBackup();
        refreshCurrentPage(true);
        invalidateMenu();
    }

    // Save image using Storage Access Framework (if available) or a file name dialog.

    private void saveImage() {
        // Any exception inside the try, including the one thrown on purpose when export folders
        // are enabled, falls through to the file-name dialog.
        try {
            if (SettingsPrefs.isUseExportFolders(getActivity()))
                throw new ActivityNotFoundException();
            // For a safe title "Invoice" on current page index 0, the suggested name is "Invoice
            // Page 1.jpg".
            String name = ScanDocument.getInstance().getSafeTitle() + " Page " + Integer.toString(ScanDocument
                    .getCurrentPage() + 1) + ".jpg";
            Intent sendIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            sendIntent.addCategory(Intent.CATEGORY_OPENABLE);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_TITLE, name);
            // The chosen document URI comes back under requestCodeR, where onActivityResult copies
            // the page file into it.
            AppUtils.startFragmentForResultCompat(this, sendIntent, AppEnvironment.requestCodeR);

        } catch (Exception e) {
            // first fill filename and path
            final Dialog dialog = new Dialog(getActivity());

            // Fallback path that copies the page file into the app's pages folder under a name the
            // user types.
            dialog.setContentView(R.layout.filename_dialog);

            CheckBox notAllow = dialog.findViewById(R.id.not_use_default_folder);
            notAllow.setChecked(SettingsPrefs.isNotUseDefaultFolder(getActivity()));
            // The checkbox is loaded from settings but kept hidden in this dialog.
            notAllow.setVisibility(View.GONE);

            dialog.setTitle(getActivity().getString(R.string.saveimg));

            // Same name as the document path but without ".jpg", which is added when Save is
            // pressed.
            String name = ScanDocument.getInstance().getSafeTitle() + " Page " + Integer.toString(ScanDocument
                    .getCurrentPage() + 1);
            EditText imageName = dialog.findViewById(R.id.fileName);
            imageName.setText(name);

            String text = getActivity().getString(R.string.willbesaved) + "\n" + AppEnvironment.getPagesDir(getActivity());
            TextView text2 = dialog.findViewById(R.id.foldertext);
            text2.setText(text);

            View save = dialog.findViewById(R.id.fileSaveLoad);
            save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The folder is read again at click time, so a folder changed through this
                    // dialog's change-folder button is used. For example, the text "Scan Page 2"
                    // becomes "<pages dir>/Scan Page 2.jpg" after sanitizeFileName.
                    String fname = AppEnvironment.getPagesDir(getActivity()) + "/" +
                            AppUtils.sanitizeFileName(((EditText) dialog.findViewById(R.id.fileName)).getText().toString()) + ".jpg";

                    // The source file is that of whichever page is current when Save is pressed,
                    // not when the dialog opened.
                    String imageName = ScanDocument.getInstance()
                            .getPageClamped(ScanDocument.getCurrentPage()).pagePath();

                    dialog.dismiss();

                    // The new file is passed to FileMediaScanner and the saved path is shown only
                    // when the copy returns true; a failed copy shows nothing.
                    if (AppUtils.copyFile(imageName, fname)) {

                        new FileMediaScanner(getActivity(),
                                new File(fname));


                        String message = getString(R.string.filesaved) + " " + fname;
                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            View cancel = dialog.findViewById(R.id.fileCancel);

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });

            // Opens a folder picker; when its alert is accepted, the folder is stored in settings
            // and the label of this still-open dialog is rewritten with the new path.
            View changeFolder = dialog.findViewById(R.id.changeFolder);
            changeFolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FileSelectionListener listener = new FileSelectionListener() {

                        public void onFileSelected(final String path, final boolean isLawAccepted) {
                            new AppUtils.OwnedAlertBase(getActivity(), isLawAccepted) {

                                void onAccepted(Activity actRef) {
                                    SettingsPrefs.setPagesDir(getActivity(), path);
                                    String text = getActivity().getString(R.string.willbesaved) + "\n" + AppEnvironment
                                            .getPagesDir(getActivity());
                                    TextView text2 = dialog.findViewById(R.id.foldertext);
                                    text2.setText(text);
                                }
                            };

                        }

                    };
                    (new FileSelectorDialog(getActivity(), FileSelectorMode.FOLDER_SAVE_IMG, listener, null)).show2();

                }

            });

            dialog.show();
        }

    }

    /**
     * All multi-image saving is handled by SaveImagesDialog; its folder result is picked up in
     * onActivityResult through handleTreeResult.
     */
    private void saveJpegs() {

        SaveImagesDialog.showSaveDialog(this);

    }

    /**
     * Long click is disabled in onCreateView, so this tap is the only way the annotation context
     * menu opens.
     */
    private void showAnnotationMenu() {
        annotationButton.showContextMenu();
    }

    /**
     * Reverts the current page through the page's own undo, then redraws and refreshes the menu,
     * where undo stays visible only while hasUndoFile() is true.
     */
    private void undo() {
        int cur_page = ScanDocument.getCurrentPage();
        ScanDocument.getInstance().getPageClamped(cur_page).undo();
        refreshCurrentPage(true);
        invalidateMenu();
    }

    /**
     * Visits every page index but reloads only the views the pager currently holds, since the
     * others return null from the tag lookup; afterwards a silent sync is scheduled.
     */
    private void refreshPageBitmaps() {
        int pageCount = ScanDocument.getInstance().getPageCount();
        if (pageViewGroup != null)
            for (int i = 0; i < pageCount; i++) {
                ZoomImageView im = pageViewGroup.findViewWithTag(Integer.toString(i));
                if (im != null) {
                    im.setImageBitmap(ScanDocument.getInstance().getPageClamped(i).loadBitmap(getActivity(), false, true));
                }
            }
        ScanDocument.getInstance().scheduleSilentSync(getActivity());
    }

    /**
     * A null or empty annotation hides the button with GONE, so it takes no layout space.
     */
    private void updateAnnotationVisibility() {
        int cur_page = ScanDocument.getCurrentPage();
        Page page = ScanDocument.getInstance().getPageClamped(cur_page);
        if (page != null) {
            String annotation = page.getRecognizedText();
            boolean visible = (annotation != null && annotation.length() != 0);
            annotationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * With no adapter or zero pages the pager is hidden and the method returns before the sync, so
     * an empty document schedules none.
     */
    private void refreshCurrentPage(boolean setEnhanced) {
        if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
            // Hide pager
            if (pager != null) {
                pager.setVisibility(View.INVISIBLE);
            }
            return;
        }

        pager.setVisibility(View.VISIBLE);

        int cur_page = ScanDocument.getCurrentPage();
        String key = Integer.toString(cur_page);
        if (pageViewGroup != null) {
            // The current page's view may not be built yet, for example before the pager lays out;
            // then nothing is redrawn, but the sync still runs.
            Object ivt = pageViewGroup.findViewWithTag(key);
            if (ivt != null) {
                ZoomImageView im = (ZoomImageView) ivt;
                Page scanPage = ScanDocument.getInstance().getPageClamped(cur_page);
                // A missing page clears the image instead of leaving the previous bitmap shown.
                if (scanPage != null)
                    im.setImageBitmap(scanPage.loadBitmap(getActivity(), true, setEnhanced));
                else
                    im.setImageBitmap(null);
            }
        }

        ScanDocument.getInstance().scheduleSilentSync(getActivity());

    }

    /**
     * The edit-signature item sits inside the menu_page_edit submenu and is hidden while no
     * signature files exist; any missing level of the menu makes the method return without change.
     */
    private void updateSignMenu(Menu m) {
        // check that we have signatures;
        if (m == null)
            return;
        MenuItem editMenu = m.findItem(R.id.menu_page_edit);
        if (editMenu != null) {
            Menu signMenu = editMenu.getSubMenu();
            if (signMenu != null) {
                MenuItem eiditSignItem = signMenu.findItem(R.id.menu_edit_sign);
                if (eiditSignItem != null) {
                    int sigs = SignatureFiles.countSignatures(getActivity());
                    eiditSignItem.setVisible(sigs != 0);
                }
            }
        }

    }

    /**
     * Static, so one suffix is shared by all instances; markBwMenuItems and showPresetDialog
     * replace this default with the resource string before using it.
     */
    private static String bwMark = " (bw)";

    /**
     * Walks submenus recursively and appends bwMark to black-and-white preset titles. The endsWith
     * check keeps repeated menu builds from stacking suffixes: "Receipt" becomes "Receipt (bw)"
     * once, and the next call leaves it as is.
     */
    private void markBwMenuItems(Menu menu) {
        if (menu == null)
            return;
        bwMark = " " + getActivity().getString(R.string.bw_mark);
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);

            if (item != null) {
                if (item.hasSubMenu()) {
                    markBwMenuItems(item.getSubMenu());
                } else {
                    int ii = item.getItemId();
                    if (isBwPreset(ii)) {
                        String t = item.getTitle().toString();
                        if (!t.endsWith(bwMark)) {
                            t += bwMark;
                            item.setTitle(t);
                            item.setTitleCondensed(t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every menu refresh in this class goes through this single call.
     */
    private void invalidateMenu() {
        notifyScanFinished();
    }

    /**
     * Both items are hidden when there is no current page; otherwise undo follows hasUndoFile()
     * and redo follows hasBackup().
     */
    private void updateUndoRedoMenu(Menu m) {
        if (m == null)
            return;

        int cur_page = ScanDocument.getCurrentPage();
        Page scanPage = ScanDocument.getInstance().getPageClamped(cur_page);

        if (scanPage == null) {
            if (m.findItem(R.id.undo) != null) m.findItem(R.id.undo).setVisible(false);
            if (m.findItem(R.id.redo) != null) m.findItem(R.id.redo).setVisible(false);
        } else {
            if (m.findItem(R.id.undo) != null) m.findItem(R.id.undo).setVisible(scanPage
                    .hasUndoFile());


            if (m.findItem(R.id.redo) != null) m.findItem(R.id.redo).setVisible(scanPage
                    .hasBackup());

        }

    }

    /**
     * Starts AdjustmentActivity under requestCodeV; an OK result reloads the current page and the
     * menu in onActivityResult.
     */
    void openAdjustment() {
        Intent intent = new Intent(getActivity(), AdjustmentActivity.class);

        int cur_page = ScanDocument.getCurrentPage();
        String key = Integer.toString(cur_page);
        float zoom = 1.0f;
        if (pageViewGroup != null) {
            Object ivt = pageViewGroup.findViewWithTag(key);
            if (ivt != null) {
                ZoomImageView im = (ZoomImageView) ivt;
                zoom = im.getCurrentZoom();
            }
        }
        AppUtils.startFragmentForResultCompat(this, intent, AppEnvironment.requestCodeV);
    }

    public void collapseGroup() {
        groupPageVisible = false;
        invalidateMenu();
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this rebuilds every page view, then redraws
     * the current one without the enhanced flag.
     */
    public void refreshPages() {
        pagerAdapter.notifyDataSetChanged(); // update all visible zoom iv
        refreshCurrentPage(false);
    }

    /**
     * When the auto-rotate flag is already set, the document is synced and the list opens at once.
     * Otherwise the flag is set before the rename dialog appears, so the next call skips the
     * dialog.
     */
    protected void finishEditing() {

        if (ScanDocument.getInstance().getAutoRotate()) {
            ScanDocument.getInstance().scheduleSync(getActivity());
            Intent intent = new Intent(getActivity(), PagesListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        ScanDocument.getInstance().setAutoRotate(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.rename));

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());

        input.setText(ScanDocument.getInstance().getTitle());

        builder.setView(input);

        builder.setPositiveButton(getString(android.R.string.ok), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // An empty entry is stored as the platform's "untitled" string instead of
                        // an empty title.
                        if (value.length() == 0)
                            value = getActivity().getString(android.R.string.untitled);
                        ScanDocument.getInstance().setTitle(getActivity(), value);
                        ScanDocument.getInstance().saveDocument();
                        ScanDocument.getInstance().scheduleSync(getActivity());
                        Intent intent = new Intent(getActivity(), PagesListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

        // Declining keeps the old title but still saves, syncs and returns to the list, exactly
        // like the positive path.
        builder.setNegativeButton(getString(android.R.string.no), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ScanDocument.getInstance().saveDocument();
                        ScanDocument.getInstance().scheduleSync(getActivity());
                        Intent intent = new Intent(getActivity(), PagesListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

        builder.show();

    }

    /**
     * Passes the current view's zoom, or 1.0 when no view is found, to the pen helper first; only
     * when launchPen returns false does DrawActivity start, with the zoom as an extra and
     * requestCodeO for its result.
     */
    void openDraw() {

        float zoom = 1.0f;
        int cur_page = ScanDocument.getCurrentPage();
        String key = Integer.toString(cur_page);

        if (pageViewGroup != null) {
            Object ivt = pageViewGroup.findViewWithTag(key);
            if (ivt != null) {
                ZoomImageView im = (ZoomImageView) ivt;
                zoom = im.getCurrentZoom();

            }
        }

        if (SPenHelper.launchPen(getActivity(), false, zoom))
            return;

        Intent intent = new Intent(getActivity(), DrawActivity.class);
        intent.putExtra("com.mdscan.view_fitscale", zoom);
        AppUtils.startFragmentForResultCompat(this, intent, AppEnvironment.requestCodeO);
    }

    public void expandGroup() {
        groupPageVisible = true;
        invalidateMenu();
    }

    /**
     * Single-image picker under request 13117; onActivityResult passes the chosen URI to
     * AddPictureActivity under 13118.
     */
    void insertPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        AppUtils.startFragmentForResultCompat(this, Intent.createChooser(intent, getActivity().getString(R.string.selectpng)), 13117);
    }

    /**
     * With a crop preset, every state except STATE_PROCESSED is ignored, and that also skips the
     * adjustment step. Any exception thrown here ends the callback without effect.
     */
    public void onProcessingStateChange(ScanProcessor.ProcessState stateCode) {
        try {
            if (ScanProcessor.toProcessType(SettingsPrefs.getPreset(getActivity())) ==
                    ScanProcessor.ProcessType.PROCESS_CROP &&
                    stateCode != ScanProcessor.ProcessState.STATE_PROCESSED)
                return;
            if (stateCode == ScanProcessor.ProcessState.STATE_PROCESSED) {
                // Always true at this point, so the reload uses the enhanced bitmap.
                refreshCurrentPage(stateCode
                        == ScanProcessor.ProcessState.STATE_PROCESSED);
            }

            // Preset 0 opens the adjustment screen only while the fragment is resumed, and the
            // flag is set first so later state changes do not open it again.
            if (!adjustmentShown && SettingsPrefs.getPreset(getActivity()) == 0 && isCreated()) {
                adjustmentShown = true;
                openAdjustment();
            }
        } catch (Exception e) {
            return;
        }


    }

    synchronized void setCreated(boolean flag) {
        created = flag;
    }

    synchronized boolean isCreated() {
        return created;
    }

    /**
     * Scrolls to the stored current page; when the position changes, ViewPager calls
     * onPageSelected, which repeats the menu and title refresh.
     */
    public void syncPager() {
        if (pager != null)
            pager.setCurrentItem(ScanDocument.getCurrentPage(), true);
        invalidateMenu();
        updateAnnotationVisibility();
    }

    /**
     * With no saved signatures, the pen helper is tried first, then NewSignActivity under
     * requestCodeP, whose OK result chains on to AddSignActivity under requestCodeQ. With
     * signatures, AddSignActivity starts directly.
     */
    void addSign() {
        int sigs = SignatureFiles.countSignatures(getActivity());
        if (sigs == 0) {
            if (SPenHelper.launchPen(getActivity(), true, 1.0f))
                return;

            AppUtils.startFragmentForResultCompat(this, new Intent(getActivity(), NewSignActivity.class), AppEnvironment.requestCodeP);
        } else {
            AppUtils.startFragmentForResultCompat(this, new Intent(getActivity(), AddSignActivity.class), AppEnvironment.requestCodeQ);
        }

    }

    @Override
    public void onImportStarted() {
        Intent intent = new Intent(getActivity(), PagesListActivity.class);
        startActivity(intent);
    }

    /**
     * A rotated page changes the image, so the list selection (two-pane) and the menu are
     * refreshed.
     */
    @Override
    public void onRotateFinished() {
        if (twoPane) {
            ((PagesListActivity) getActivity()).clearListSelection();
        }
        invalidateMenu();
    }

    /**
     * Shared dispatcher for the options menu and the popup. It returns true for every listed id,
     * including ones with no action here such as menu_save_share, settings and help, and false
     * only for unknown ids, so onOptionsItemSelected then falls back to super.
     */
    @Override
    public boolean onOptionsItemSelected2(int itemId) {

        switch (itemId) {

            case R.id.menu_camera:

                startCamera();
                break;

            case R.id.adjustment:
                openAdjustment();

                break;
            case R.id.menu_draw:
                openDraw();

                break;
            case R.id.menu_sign:
                addSign();
                break;
            case R.id.menu_edit_sign:
                openSignEditor();
                break;
            case R.id.menu_insert_picture:
                insertPicture();
                break;
            case R.id.grayscale:
            case R.id.invert:
            case R.id.autoenhance:
            case R.id.white:
            case R.id.b_cont:
            case R.id.denoise:
            case R.id.threshold:
            case R.id.clear:
            case R.id.bwdoc_sw:
            case R.id.bwdoc:
            case R.id.white_board_col:
            case R.id.black_board_bl:
            case R.id.flatten:
            case R.id.receipt:
            case R.id.spyshot:
            case R.id.buscard:
            case R.id.id:
            case R.id.mag_page:
            case R.id.street:
                applyFilter(itemId);
                break;
            case R.id.saveimg:
                saveImage();
                break;
            case R.id.redo:
                redo();
                break;
            case R.id.savejpegs:
                saveJpegs();
                break;
            case R.id.undo:
                undo();
                break;
            case R.id.annotation:
                showAnnotationEditor();
                break;
            case R.id.process_preset:

                showPresetDialog();
                break;
            case R.id.done:
                finishEditing();

                break;
            case R.id.menu_save_share:
                break;

            case R.id.share:

                PermissionHelper.requestFragmentStoragePermission(this, getView());
                break;

            case R.id.menu_reedit:

                Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
                Page scanPage = ScanDocument.getInstance()
                        .getPageClamped(ScanDocument.getCurrentPage());
                // ALLOW_NEXT is added only for a page group holding more than one page.
                if (scanPage instanceof PageTemplate.PageGroup && ((PageTemplate.PageGroup) scanPage).pages.size() > 1)
                    intent.putExtra("ALLOW_NEXT", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.sendimg:
                int cur_page = ScanDocument.getCurrentPage();
                // Shares only when the index is within 0..count-1; the name is "<title> Page
                // <index+1>".
                if (cur_page != -1 && cur_page < ScanDocument.getInstance().getPageCount())
                    ScanDocument.getInstance().getPageClamped(cur_page).shareImage(getActivity(),
                            ScanDocument.getInstance().getTitle()
                                    + " Page " + Integer.toString(cur_page + 1));
                break;
            case R.id.shareasjpegs:
                ScanDocument.getInstance().shareImages(getActivity());
                break;

            case R.id.quickmail:
                // When payments are enabled, email and link sharing show the feature-lock dialog
                // and stop there, still reporting the item as handled.
                if (StoreConfig.paymentsEnabled) {
                    AppUtils.showFeatureLockDialog(getActivity(), 0);
                    return true;
                }
                new EmailShareHelper(getActivity(), ScanDocument.getInstance(), false);
                break;

            case R.id.sendzip:
                ScanDocument.getInstance().sendZip(getActivity());
                break;
            case R.id.sendlink:
                if (StoreConfig.paymentsEnabled) {
                    AppUtils.showFeatureLockDialog(getActivity(), 0);
                    return true;
                }
                PermissionHelper.requestAccountPermission(this, getView());
                break;

            case R.id.printimg:
                PdfExporter.printCurrentPage(getActivity());
                break;

            case R.id.printpdf:
                PdfExporter.printDocument(getActivity());
                break;

            case R.id.savepdf:

                PdfExporter.createPdfDocument(this);
                break;
            case R.id.action_settings:
            case R.id.action_help:
                break;
            default:
                return false;

        }

        return true;
    }

    /**
     * Rebuilds item state on every menu creation: group visibility in two-pane layout, then
     * removal of re-edit when there is no current page or its shot file is missing, then undo and
     * redo, signature and black-and-white marks.
     */
    @Override
    public void onCreateOptionsMenu2(Menu menu) {

        if (menu == null)
            return;

        if (twoPane) {
            if (groupPageVisible) {
                menu.setGroupVisible(R.id.group_page, true);
            } else {
                menu.setGroupVisible(R.id.group_page, false);
            }

        }

        int cur_page = ScanDocument.getCurrentPage();

        Page scanPage = ScanDocument.getInstance().getPageClamped(cur_page);

        File originalFile = scanPage == null ? null : new File(scanPage.shotPath());

        if (originalFile == null || !originalFile.exists()) {
            // removeItem drops the item from this menu instance; it comes back only when the menu
            // is inflated again.
            if (menu.findItem(R.id.menu_reedit) != null)
                menu.removeItem(R.id.menu_reedit);
        }

        updateUndoRedoMenu(menu);
        updateSignMenu(menu);

        markBwMenuItems(menu);

    }

    /**
     * Builds one ZoomImageView per document page, tagged with its index as a string; that tag is
     * how the rest of the fragment finds a page's view.
     */
    class PagePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ZoomImageView vi = (ZoomImageView) object;
            container.removeView(vi);
            vi.setImageBitmap(null);

            // Requests garbage collection and finalization right after the page bitmap is
            // released.
            System.gc();
            System.runFinalization();
            System.gc();


        }

        @Override
        public int getCount() {
            return ScanDocument.getInstance().getPageCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every held view instead
            // of reusing them.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ZoomImageView vi = new ZoomImageView(container.getContext());
            // Lets each view report finished rotations back to onRotateFinished.
            vi.setRotateCallback(PageFragment.this);

            // Must use the same Integer.toString(index) format as every findViewWithTag lookup.
            vi.setTag(Integer.toString(position));

            Page scanPage = ScanDocument.getInstance().getPageClamped(position);

            synchronized (vi) {
                // A page group gets its bitmap only while no primary scanner exists, and otherwise
                // a white placeholder; any other page always loads its bitmap.
                if (scanPage instanceof PageTemplate.PageGroup && AppEnvironment.getPrimaryScanner() == null)

                    vi.setImageBitmap(scanPage.loadBitmap(getActivity(), true, true));
                else if (!(scanPage instanceof PageTemplate.PageGroup))
                    vi.setImageBitmap(scanPage.loadBitmap(getActivity(), true, true));
                else
                    vi.setImageDrawable(new ColorDrawable(0xFFFFFFFF));
            }

            container.addView(vi, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .MATCH_PARENT);

            // Only the first container is kept; all later tag lookups search within it.
            if (pageViewGroup == null)
                pageViewGroup = container;
            return vi;

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Called from onStop to drop the bitmaps of built views; onResume loads them again through
         * refreshPageBitmaps.
         */
        public void clearBitmaps() {
            if (pageViewGroup == null)
                return;

            int n = getCount();
            for (int i = 0; i < n; i++) {
                String tag = Integer.toString(i);
                ZoomImageView im = (ZoomImageView) pageViewGroup.findViewWithTag(tag);
                if (im != null) {
                    im.setImageBitmap(null);
                }
            }
        }

    }

    /**
     * Requires pager to be set already, so it only works after onCreateView.
     */
    public void initAdapter() {
        pagerAdapter = new PagePagerAdapter();
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Also starts the primary scanner with the new context, if one exists. The cast to
     * AppCompatActivity requires such a host; the action bar options are set only in single-pane
     * layout.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        adjustmentShown = false;
        if (context instanceof PagesListActivity) {
            twoPane = true;

        } else {
            twoPane = false;
        }

        ScanProcessor processor = AppEnvironment.getPrimaryScanner();
        if (processor != null)
            processor.start2(context);


        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        if (actionBar != null && !twoPane) {

            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    /**
     * Handles the annotation context menu; delete stores an empty text, which hides the annotation
     * button.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int cur_page = ScanDocument.getCurrentPage();
        final Page scanPage = ScanDocument.getInstance().getPageClamped(cur_page);
        switch (menuItem.getItemId()) {
            case R.id.annotation_edit:
                showAnnotationEditor();
                break;
            case R.id.annotation_view:
                String text = scanPage.getRecognizedText();
                Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                break;
            case R.id.annotation_delete:
                scanPage.setRecognizedText("");
                scanPage.saveInfo();
                updateAnnotationVisibility();

                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the annotation button gets the annotation context menu.
        if (v.getId() == R.id.annotation_btn) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.annotation_context, menu);
            menu.setHeaderTitle(R.string.annotation);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        populateMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cust_fragment_page, container, false);
        // The ad area is hidden when the opt-out feature is not allowed or no ad provider is set.
        if ((!StoreConfig.isPaidFeatureAllowed(getActivity(), R.id.opt_out_ads_watermarks) || AdsManager.adProvider == 0)
                && rootView.findViewById(R.id.adsplace) != null)
            rootView.findViewById(R.id.adsplace).setVisibility(View.GONE);
        annotationButton = rootView.findViewById(R.id.annotation_btn);
        registerForContextMenu(annotationButton);
        annotationButton.setLongClickable(false);
        annotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAnnotationMenu();

            }
        });

        pager = (ViewPager) rootView.findViewById(R.id.page);


        pagerAdapter = new PagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

                // Clears backups of the page being left before the index moves, so a backup can
                // never be restored onto another page. The order matters: getCurrentPage still
                // returns the old index here.
                ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()).clearBackups();
                ScanDocument.setCurrentPage(i);
                invalidateMenu();

                // Two-pane hosts refresh their list; single-pane hosts refresh their title.
                if (twoPane) {
                    ((PagesListActivity) getActivity()).refreshListFragment();
                } else {
                    ((PageActivity) getActivity()).refreshTitle();
                }
                updateAnnotationVisibility();
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Sets the button's initial visibility for the page current at creation time.
        updateAnnotationVisibility();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear backups of the current page.
        int cur_page = ScanDocument.getCurrentPage();

        // Backups of the page current at destroy are cleared, as on a page swipe.
        Page scanPage = ScanDocument.getInstance().getPageClamped(cur_page);
        if (scanPage != null) {
            scanPage.clearBackups();
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected2(item.getItemId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (onOptionsItemSelected2(menuItem.getItemId()))
            return true;
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!PermissionHelper.handleFragmentPermissionResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bitmaps are reloaded before created is set, so processing callbacks only see the
        // fragment as ready after the views have their images.
        refreshPageBitmaps();
        setCreated(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pagerAdapter != null) {
            pagerAdapter.clearBitmaps();

        }
        // Clears created after the bitmaps are released, so the adjustment screen is not opened
        // while stopped.
        setCreated(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, so the pager scrolls to the stored current page.
        syncPager();

        if (StoreConfig.watermarkEnabled) {

            AdsManager.showBanner(getActivity());
            AdsManager.showInterstitial(getActivity());
        }
    }

    @Override
    public void onImportFinished() {
        Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
        startActivity(intent);
    }

    @Override
    public int getMenuId() {
        // The ads setting picks between the draw and plain variants of each menu resource, here
        // and in the next two methods.
        if (StoreConfig.getShowAds())
            return R.menu.page_draw_tbar;
        return R.menu.page_tbar;
    }

    @Override
    public int getTitleId() {
        if (StoreConfig.getShowAds())
            return twoPane ? R.menu.page_two_pane_draw : R.menu.page_draw;
        return twoPane ? R.menu.page_two_pane : R.menu.page;
    }

    @Override
    public int getIconId() {
        if (StoreConfig.getShowAds())
            return R.menu.page_draw_abar;
        return R.menu.page_abar;
    }

    @Override
    public void handleResult(Fragment fragObj, int requestCode, int resultCode, Intent data) {
        // The fragment argument is ignored; every result takes the same path as a direct result.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The picker result is handled here and returns early; on OK the URI goes to
        // AddPictureActivity under 13118, and the menu is refreshed even on cancel.
        if (requestCode == 13117) {
            if (resultCode == Activity.RESULT_OK) {
                Intent cropPictureIntent = new Intent(getActivity(), AddPictureActivity.class);
                Uri content = result.getData();
                cropPictureIntent.putExtra("imageUri", content);
                AppUtils.startFragmentForResultCompat(this, cropPictureIntent, 13118);


            }
            invalidateMenu();
            return;

        }
        if (resultCode == Activity.RESULT_OK && SaveImagesDialog.handleTreeResult(getActivity(), requestCode, resultCode, result)) {
            return;
        }
        // A scanner result that is not in batch mode and leaves a current page opens area
        // selection or, by UI layout, PageActivity (0) or the list (otherwise), with
        // start_expanded only for layout 1.
        if (resultCode == Activity.RESULT_OK && CameraUtils.handleScannerResult(getActivity(), requestCode, resultCode, result, CameraUtils.ScanAction.NEW_PAGE, "", null)
                && !CameraUtils.getBatchMode()
                && ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()) != null) {
            if (SettingsPrefs.isScannerShowSelArea(getContext()))
                startActivity(new Intent(getActivity(), SelectAreaActivity.class));
            else {
                Intent i = new Intent(getActivity(), SettingsPrefs.getUiLayout(getContext()) == 0 ? PageActivity.class : PagesListActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (SettingsPrefs.getUiLayout(getContext()) == 1)
                    i.putExtra("start_expanded", true);
                startActivity(i);
            }
            return;
        }
        // In batch mode the camera result stops here; otherwise the pager is rebuilt to include
        // the new page.
        if (resultCode == Activity.RESULT_OK && CameraUtils.handleCameraResult(getActivity(), requestCode, resultCode, result, CameraUtils.ScanAction.NEW_PAGE, "", null)) {
            if (CameraUtils.getBatchMode())
                return;
            pagerAdapter.notifyDataSetChanged();
            Page scanPage = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());
            // A page whose stored metadata is valid needs no processing, so the app goes straight
            // to the page or list view.
            if (scanPage != null && new ScanMetadata(scanPage.pagePath()).isValid()) {
                // Not need to process, just switch to page.

                // Switch to page
                Intent intent = new Intent(getActivity(), SettingsPrefs.getUiLayout(getActivity()) == 0 ? PageActivity.class : PagesListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (SettingsPrefs.getUiLayout(getActivity()) == 1)
                    intent.putExtra("start_expanded", true);
                startActivity(intent);
                return;
            }

            // With auto-select on, bounds calculation starts before area selection opens.
            if (SettingsPrefs.isAutoSelect(getActivity())) {
                AppEnvironment.startPrimaryScan(getActivity(), ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
            }
            // Start select area activity
            Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        // From here on the checks are separate ifs, not a chain; each tests its own request code.
        if ((requestCode == AppEnvironment.requestCodeO || requestCode == AppEnvironment.requestCodeV) && resultCode == Activity.RESULT_OK) {
            refreshCurrentPage(false);
            invalidateMenu();
        }
        if (requestCode == AppEnvironment.requestCodeE && resultCode == Activity.RESULT_OK && SPenHelper.handleActivityResult(getActivity(), requestCode, resultCode, result)) {
            refreshCurrentPage(false);
            invalidateMenu();

        }
        // The menu is refreshed after placing a signature or a picture even on cancel, but page
        // bitmaps reload only on success.
        if (requestCode == AppEnvironment.requestCodeQ || requestCode == 13118) {
            if (resultCode == Activity.RESULT_OK) {
                refreshPageBitmaps();

            }
            invalidateMenu();
        }

        if (requestCode == AppEnvironment.requestCodeP) {
            if (resultCode == Activity.RESULT_OK) {
                // A newly created signature leads straight into placing it, under requestCodeQ.
                AppUtils.startFragmentForResultCompat(this, new Intent(getActivity(), AddSignActivity.class), AppEnvironment.requestCodeQ);
            }
            invalidateMenu();
        }
        // This check does not test resultCode; SPenHelper's return value decides whether signature
        // placement starts.
        if (requestCode == AppEnvironment.requestCodeD && SPenHelper.handleActivityResult(getActivity(), requestCode, resultCode, result)) {
            AppUtils.startFragmentForResultCompat(this, new Intent(getActivity(), AddSignActivity.class), AppEnvironment.requestCodeQ);
        }
        if (requestCode == AppEnvironment.requestCodeS && resultCode == Activity.RESULT_OK) {

            PdfExporter.exportToUri(this, requestCode, resultCode, result);

        }
        // Result of the document picker opened by saveImage, written through the content resolver.
        if (requestCode == AppEnvironment.requestCodeR && resultCode == Activity.RESULT_OK) {

            Page scanPage = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());
            String imageName = scanPage.pagePath();

            if (SettingsPrefs.isUnsupportedFeature(getActivity())) {
                // When the flag is set, EXIF data from the shot file is copied to the page file
                // before export.
                AppUtils.copyExif(scanPage.shotPath(), imageName);
            }

            Uri uri = result.getData();
            String displayName = null;
            try {
                if (AppUtils.copyFileTo(imageName, getActivity().getContentResolver().openOutputStream(uri))) {
                    // The shown name falls back in turn from the resolved file path to the
                    // provider's display name to the raw URI path.
                    displayName = UriFileUtils.getPath(getActivity(), uri);
                    if (displayName == null)
                        displayName = AppUtils.getDisplayName(getActivity(), uri);
                    if (displayName == null)
                        displayName = uri.getPath();

                    if (displayName != null) {
                        File f = new File(displayName);
                        // The media scanner runs only when the name resolves to an existing file,
                        // but the saved message still shows.
                        if (f.exists()) {
                            new FileMediaScanner(getActivity(),
                                    new File(displayName));
                        }


                        String message = getString(R.string.filesaved) + " " + displayName;
                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            } catch (FileNotFoundException ignore) {

            }

        }


    }

}
