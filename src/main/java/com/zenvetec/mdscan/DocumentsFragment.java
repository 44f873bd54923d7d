/*
 * Lists the documents of one folder and runs every action on them: opening, renaming, deleting,
 * merging, moving to another folder, sharing, pasting clipboard pages, importing files and
 * starting the camera. onResume picks the folder id from the fragment arguments or from the saved
 * preference and builds a fresh DocumentsAdapter for it. Most actions then look up document names
 * in that adapter by list position. Both options-menu and context-menu clicks go through
 * handleMenuItem, and a non-null contextMenuInfo is what marks a click as acting on one row rather
 * than on the selection. Selection mode is a flag read by the menus, the adapter and the back
 * handler, and changes to it are usually followed by refreshListSelection and refreshMenus. Longer
 * edits run in BackgroundTask subclasses whose onFinished reloads the adapter and, inside
 * FoldersActivity, refreshes the folder list.
 */
package com.zenvetec.mdscan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.ArrayList;

public class DocumentsFragment extends MDScanListFragment implements FileImport.Callback {

    /**
     * Static, so it is shared by every instance and outlives the fragment; set when a row is
     * opened and used by onResume to scroll back to that row if it is still within the list; -1
     * means no row.
     */
    static public int lastClickedPosition = -1;

    SearchView searchView;
    DocumentsAdapter docAdapter = null;
    /**
     * Set in onAttach; when true, getActivity() is cast to FoldersActivity so that folders can be
     * refreshed and a folder selected after a move.
     */
    boolean inFoldersActivity = false;

    // state:
    String folderId;
    /**
     * While true, a tap toggles a row's selection instead of opening it, the edit menu group is
     * shown and the search field is hidden.
     */
    boolean selectionMode = false;
    /**
     * Row info captured when the list's context menu opens and cleared after each context item;
     * handleMenuItem treats non-null as a single-row action and null as a toolbar action on the
     * selection.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;


    /**
     * Swipe-to-delete helper bound to the list; swiping is turned off during a drag and otherwise
     * follows the swipe-delete preference.
     */
    private SwipeDismissHelper dragSortController = null;
    /**
     * Views of the row being renamed, captured by startRename from the context menu's target row;
     * endRename restores their visibility.
     */
    private EditText renameEditText = null;
    private TextView titleText = null;
    private TextView descriptionText = null;
    private TextView sizeText = null;
    /**
     * List position being renamed, or -1 when no rename is active; handleBackPressed and endRename
     * test it.
     */
    private int renamePosition = -1;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts outside selection mode.
        selectionMode = false;
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if( activity instanceof FoldersActivity ) inFoldersActivity = true;
        else {
            inFoldersActivity = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if( LicenseManager.consentNeeded ) ConsentHelper.requestConsent(getActivity());
        // Registers the list for long-press context menus, which leads to onCreateContextMenu
        // below.
        registerListContextMenu();

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
    }

    // context menu:
    private void registerListContextMenu() {
        ListView listView = getListView();
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.docs_context, menu);

        // The edit group shows only in selection mode and the paste group only while the Clipboard
        // holds items.
        updateEditMenuGroups( menu);

        // Only the list's menu carries an AdapterContextMenuInfo, so the cast and capture happen
        // only for it.
        if (v == getListView()) {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // contextMenuInfo is cleared whether or not the item was handled, so a later toolbar click
        // is not taken as a row action.
        if (handleMenuItem(item.getItemId())) {
            contextMenuInfo = null;
            return true;
        }
        contextMenuInfo = null;
        return super.onContextItemSelected(item);
    }

    private void updateEditMenuGroups( Menu menu ) {
        if( selectionMode ) {
            menu.setGroupVisible(R.id.group_edit, true);
        }
        else {
            menu.setGroupVisible(R.id.group_edit, false);
        }

        menu.setGroupVisible(R.id.group_paste, Clipboard.hasItems());
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Outside selection mode the tapped document becomes the current MailConfig and
        // PagesListActivity opens; CLEAR_TOP closes any activities above an existing instance of
        // it.
        if( selectionMode ) docAdapter.toggleSelection(position);
        else {
            lastClickedPosition = position;

            MailConfig.setCurrent(getActivity(), folderId, (String)docAdapter.getItem(position));
            Intent intent;
            intent = new Intent( getActivity(), PagesListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.cust_drop_list_content, container, false);

        // The ad container is hidden when the ads/watermarks opt-out is not locked or adsStatus is
        // 0; the null check covers layouts that have no such view.
        if( !LicenseManager.isLocked(getActivity(), R.id.opt_out_ads_watermarks) || ConsentHelper.adsStatus==0 ) {
            if (mainView.findViewById(R.id.adsplace) != null)
                mainView.findViewById(R.id.adsplace).setVisibility(View.GONE);
        }
        return mainView;
    }

    // menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menus, then invalidates them so updateMenuState applies the current
        // selection mode.
        inflateMenus(menu, inflater);
        refreshMenus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item.getItemId())) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Activity creation.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drag-and-drop and swipe need the list view, which exists by this point.
        setupDragAndDrop();

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // The host layout may have no floating button; when present it opens the camera.
        if( fab != null ) fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View unusedView) {
                openCamera();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Selection mode is dropped on stop so the screen comes back in normal mode.
        if( selectionMode ) {
            selectionMode = false;
            refreshListSelection();
            refreshMenus();
        }
    }


    /**
     * Returns true when the back press should proceed normally and false when it was used up.
     * Leaving selection mode is checked first and ending a rename second, so one press undoes only
     * one of them.
     */
    boolean handleBackPressed() {
        if( selectionMode ) {
            selectionMode = false;
            refreshListSelection();
            refreshMenus();
            return false;
        }
        if( renamePosition != -1 ) {
            endRename();
            return false;
        }

        return true;
    }

    // returns false if should allow normal handling
    @Override
    public boolean handleMenuItem(int id)
    {
        // Returns true for each known id and false for any other id. For share, delete and move, a
        // non-null contextMenuInfo picks the single-row variant, which still defers to the whole
        // selection when selection mode has one; a null one picks the selection-wide variant.
        switch (id) {
            case R.id.share:
                if( contextMenuInfo != null) shareItem();
                else shareAll();
                return true;

            case R.id.rename_doc:
                startRename();
                return true;

            case R.id.menu_edit:
                selectionMode = true;
                refreshListSelection();
                refreshMenus();
                return true;

            case R.id.selectall:
                selectAll();
                return true;

            case R.id.selectnone:
                selectNone();
                return true;

            case R.id.done:
                selectionMode = false;
                refreshListSelection();
                refreshMenus();
                return true;

            case R.id.delete_doc:
                if( contextMenuInfo != null) deleteSelectedItem();
                else confirmDeleteScans();
                return true;

            case R.id.merge_docs:
                showMergeDialog();
                return true;

            case R.id.move_to_folder:
                if( contextMenuInfo != null) showMoveToFolderDialog();
                else showMoveAllDialog();
                return true;

            case R.id.menu_camera:
                openCamera();
                return true;

            // Quick mail works only from the context menu; from the toolbar nothing happens, yet
            // the id still counts as handled.
            case R.id.quickmail:
                if( contextMenuInfo != null) sendQuickMail();
                return true;

            case R.id.paste:
                pasteItems();
                return true;

            case R.id.action_load:
                AppUtils.importImages(this, getView());
                return true;

            case R.id.action_load_pdf:
                AppUtils.importPdf(this, getView(), folderId);
                return true;

            case R.id.preview:
                previewItem();
                return true;

            // Each sort option reorders the adapter in place; the activity is passed through to
            // the adapter.
            case R.id.sort_name:
                docAdapter.sortByName(getActivity());
                return true;

            case R.id.sort_size:
                docAdapter.sortBySize(getActivity());
                return true;

            case R.id.sort_num_pages:
                docAdapter.sortByPageCount(getActivity());
                return true;

            case R.id.sort_date_modif:
                docAdapter.sortByDateModified(getActivity());
                return true;

            case R.id.sort_date_create:
                docAdapter.sortByDateCreated(getActivity());
                return true;
        }

        return false;
    }

    protected void refreshMenus() {

        invalidateMenus();
    }

    @Override
    public void updateMenuState(Menu menu) {

        if( menu == null ) return;

        // The normal and folder groups are shown only when the edit group is hidden, and the
        // reverse. INVISIBLE hides the search field while keeping its space in the action bar.
        if (selectionMode) {
            menu.setGroupVisible(R.id.group_normal, false);
            menu.setGroupVisible(R.id.group_folder, false);
            menu.setGroupVisible(R.id.group_edit, true);
            if (searchView != null) {
                searchView.setVisibility( View.INVISIBLE);
            }
        }
        else {
            menu.setGroupVisible(R.id.group_normal, true);
            menu.setGroupVisible(R.id.group_folder, true);
            menu.setGroupVisible(R.id.group_edit, false);
            if (searchView != null) {
                searchView.setVisibility( View.VISIBLE);
            }
        }
    }


    void refreshListSelection() {
        if (selectionMode) {
            // The search filter is cleared on entering selection mode so every document is listed
            // while selecting.
            docAdapter.setFilter("");
        }

        // refreshing list can change selection...
        int idx = getListView().getFirstVisiblePosition();

        docAdapter.setSelectionMode( selectionMode);

        // force selection...
        idx = Math.min(idx, docAdapter.getCount() - 1);
        if (idx >= 0) {
            getListView().setSelectionFromTop(idx, 0);
        }

        getListView().setSelectionFromTop(idx, 0);
    }

    void setupDragAndDrop() {
        final ListView listView = getListView();
        if (listView != null) {
            SwipeDismissHelper.Callback dr = new SwipeDismissHelper.Callback() {

                @Override
                public SwipeDismissHelper.Undoable onDismiss( AbsListView listView, int position) {
                    // The adapter's item id is used as the row position for confirmDeleteItem. The
                    // dialog is posted to the UI thread, and returning null offers no undo, so the
                    // row goes only if the user confirms.
                    final int pos = (int) docAdapter.getItemId(position);
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            confirmDeleteItem(pos);
                        }
                    });
                    return null;
                }
            };
            SwipeDismissHelper.UndoMode dropWiggleMode = SwipeDismissHelper.UndoMode.SINGLE_UNDO;
            dragSortController = new SwipeDismissHelper(listView, dr, dropWiggleMode);

            // Swiping starts enabled or disabled according to the swipe-delete preference.
            dragSortController.setSwipeDisabled(!AppPrefs.isSwipeDeleteEnabled(getActivity()));

        }
        else {
            dragSortController = null;
        }
        // The list must be a DragDropListView for the drop, remove and drag listeners below.
        final DragDropListView dragListView = (DragDropListView) listView;

        dragListView.setDropListener(new DragDropListView.DropListener() {

            @Override
            public void onDrop(int from, int to) {
                // Moves the document in the adapter, keeps the moved row selected, then saveOrder
                // persists the new order.
                docAdapter.moveItem(from, to);
                dragListView.setSelection(to);
                docAdapter.saveOrder();
            }
        });

        dragListView.setRemoveListener(new DragDropListView.RemoveListener() {

            @Override
            public void onRemove(int which) {
                // Removes the document at the removed row from the adapter.
                docAdapter.removeItem(docAdapter.getItem(which));
            }
        });

        dragListView.setDragListener(new DragDropListView.DragListener() {

            @Override
            public void onDragEnd() {
                // When a drag ends, swiping returns to what the preference allows.
                dragSortController.setSwipeDisabled(!AppPrefs.isSwipeDeleteEnabled(getActivity()));
            }

            @Override
            public void onDragStart() {
                // Swiping is off while dragging so the two gestures do not compete for the same
                // touch.
                dragSortController.setSwipeDisabled( true);
            }

            @Override
            public void onDrag(int from, int to) {
            }
        });
    }

    // Confirmation dialog to delete a scan
    void confirmDeleteItem(final int which) {
        // Asks before deleting the document at position which. The message is the prompt, a space,
        // the document's title and "?", and setCancelable(false) means only the buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getString(R.string.askdeleteonescan);
        msg = msg + " " + MailConfig.getTitle(getActivity(), folderId, (String) docAdapter.getItem(which));
        msg = msg + "?";
        String yes = getString(android.R.string.yes);
        String no = getString(android.R.string.no);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {

            // On yes the host activity is marked as having changed data, the document is deleted,
            // the list reloads with its scroll position clamped to the new size, and folders are
            // refreshed.
            public void onClick(DialogInterface dialog, int id) {
                ((FragmentActivityMDScan)getActivity()).dataChanged = true;

                // delete a scan
                MailConfig.delete(getActivity(), folderId, (String)docAdapter.getItem(which));

                // refreshing list can change selection...
                int idx = getListView().getFirstVisiblePosition();

                docAdapter.reload();

                // force selection...
                idx = Math.min(idx, docAdapter.getCount() - 1);
                if (idx >= 0) {
                    getListView().setSelectionFromTop(idx, 0);
                }
                getListView().setSelectionFromTop(idx, 0);

                refreshAfterChange();
            }
        }).setNegativeButton(no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Check if any document is selected.
    private boolean checkProjectSelected() {
        // Returns true when the adapter has a selection; otherwise it shows a message and returns
        // false so the caller stops.
        if( docAdapter.hasSelection()) return true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.projnotsel)).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
        return false;
    }

    // Check if selected items can be merged.
    private boolean checkCanMerge() {
        // Returns true when the adapter reports the selection can be merged; otherwise it shows a
        // message and returns false.
        if( docAdapter.canMerge()) return true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.cantmerge)).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
        return false;
    }

    // Confirmation dialog to delete item(s)
    private void confirmDeleteScans() {
        // Deletes every selected document after confirmation; it does nothing when there is no
        // selection.
        if( !checkProjectSelected()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getString(R.string.askdeletescans);
        String yes = getString(R.string.yes);
        String no = getString(R.string.no);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                ((FragmentActivityMDScan)getActivity()).dataChanged = true;
                // Constructing the task is the only call made, so the BackgroundTask constructor
                // starts it: runInBackground deletes the selection and onFinished refreshes the
                // list.
                new BackgroundTask(getActivity()) {

                    @Override
                    void runInBackground() {
                        // delete multiple scans
                        MailConfig.deleteAll(getActivity(), folderId, docAdapter.getSelectedItems());
                    }

                    @Override
                    void onFinished() {
                        // refreshing list can change selection...
                        int idx = getListView().getFirstVisiblePosition();

                        docAdapter.reload();
                        // The selection is cleared after reloading so the names of deleted
                        // documents do not stay selected.
                        docAdapter.clearSelection();

                        // force selection...
                        idx = Math.min(idx, docAdapter.getCount() - 1);
                        if (idx >= 0) {
                            getListView().setSelectionFromTop(idx, 0);
                        }

                        refreshAfterChange();
                    }
                };
            }
        }).setNegativeButton(no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showMergeDialog() {
        // The dialog is prefilled with the name of the merge target the adapter gives. OK appends
        // every selected document to the target, renames it, saves it and then deletes the
        // selected originals. Cancel deletes the document named by the target's folder and name.
        if( !checkCanMerge()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.mergenewname));

        // Set up the input
        final EditText input = new EditText(getActivity());
        final MailConfig mailConfig = new MailConfig(getActivity(), docAdapter.getMergeTarget(getActivity()));
        input.setText(mailConfig.getName());
        builder.setView(input);

        // Set up the buttons
        String merge = getString(android.R.string.ok);
        builder.setPositiveButton(merge, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ((FragmentActivityMDScan)getActivity()).dataChanged = true;
                new BackgroundTask(getActivity()) {

                    @Override
                    void runInBackground() {
                        // The steps run in order, and any exception skips the ones after it. The
                        // originals are deleted only after the merged target is saved.
                        try {
                            // merge all
                            ArrayList<String> selection = docAdapter.getSelectedItems();
                            int len = selection.size();
                            for (int i = 0; i < len; ++i) {
                                mailConfig.append(getActivity(), folderId, selection.get(i), false);
                            }
                            mailConfig.setName(getActivity(), input.getText().toString());
                            mailConfig.save();
                            MailConfig.deleteAll(getActivity(), folderId, docAdapter.getSelectedItems());
                        }
                        catch( Exception e ) {
                            error = e;
                        }

                    }

                    // Written by runInBackground and read by onFinished; when set, it is shown
                    // after the list reloads, so a partial merge stays visible.
                    Exception error;

                    @Override
                    void onFinished() {
                        docAdapter.reload();
                        refreshAfterChange();
                        if( error != null ) showTaskError(error);
                    }
                };
            }
        });
        String cancel = getString(android.R.string.cancel);
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                MailConfig.delete(getActivity(), mailConfig.getFolderId(), mailConfig.getName());
            }
        });

        builder.show();
    }


    /**
     * Moves the context-menu row's document to another folder chosen in a spinner; in selection
     * mode with a selection it hands over to showMoveAllDialog.
     */
    private void showMoveToFolderDialog() {

        if( contextMenuInfo == null ) return;
        if( selectionMode && docAdapter.hasSelection() ) {
            showMoveAllDialog();
            return;
        }

        final String itemName = (String) docAdapter.getItem(contextMenuInfo.position);

        final Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onStop() {
                super.onStop();
            }
        };

        dialog.setTitle(R.string.selectfoldername);
        dialog.setContentView(R.layout.selfolder);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);

        // populate spinner
        String id = docAdapter.getFolderPath(getActivity());
        // hole is the index of the current folder in the full folder list, which is removed from
        // the spinner. With ids [a, b, c, d] and folder path "x/c", the last segment "c" gives
        // hole 2, the spinner shows a, b, d, and spinner position 2 later maps back to 3. When the
        // id is null or not found, hole is -1 and positions map straight through.
        int hole;
        ArrayList<String> arr = FolderList.getFolderIds(getActivity());
        if( id == null ) hole = -1;
        else {
            String[] aa = id.split("/");
            if( aa == null || aa.length <= 0 ) hole = arr.indexOf(id);
            else hole = arr.indexOf(aa[aa.length - 1]);
            if (hole != -1) arr.remove(hole);
        }
        for( int i = 0, len = arr.size(); i < len; ++i ) {
            // Folder ids are replaced in place by display names for the spinner; order stays the
            // same, which the hole mapping relies on.
            arr.set(i, FolderList.getDisplayName(getActivity(), arr.get(i)));
        }
        spinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, arr));

        Button btnOk = (Button) dialog.findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                new BackgroundTask( getActivity()) {
                    int selected;
                    String folderId;

                    @Override
                    void runInBackground() {
                        try {
                            selected = spinner.getSelectedItemPosition();
                            // Shifts spinner positions at or past the removed folder up by one, so
                            // the index matches the full FolderList again.
                            if (hole != -1 && selected >= hole) ++selected;
                            folderId = FolderList.getFolderId(getActivity(), selected);
                            MailConfig.moveToFolder(getActivity(), DocumentsFragment.this.folderId, itemName, folderId, true);
                        }
                        catch( Exception e ) {
                            error = e;
                        }
                    }

                    Exception error;

                    @Override
                    void onFinished() {
                        // On error the list reloads in the old folder and the error is shown; the
                        // fragment does not switch folders.
                        if( error != null ) {
                            docAdapter.reload();
                            refreshAfterChange();
                            showTaskError(error);
                            return;
                        }
                        // FoldersActivity is given selected + 1, one past the folder's index in
                        // FolderList.
                        if( inFoldersActivity ) {
                            ((FoldersActivity) getActivity()).selectFolder(selected + 1);
                        }
                        // After a successful move the fragment follows the document into the
                        // target folder: it builds a new adapter, leaves selection mode and sets
                        // the title, using the "all" string when the id is null or empty.
                        DocumentsFragment.this.folderId = folderId;
                        DocumentsFragment.this.setListAdapter(docAdapter = new DocumentsAdapter(getActivity(),  DocumentsFragment.this.folderId));
                        selectionMode = false;
                        refreshListSelection();
                        refreshMenus();
                        docAdapter.clearSelection();


                        refreshAfterChange();

                        String title;
                        if (DocumentsFragment.this.folderId == null || DocumentsFragment.this.folderId.length() == 0) title = getActivity().getString(R.string.all);
                        else title = FolderList.getDisplayName(getActivity(), DocumentsFragment.this.folderId);
                        getActivity().setTitle(title);
                    }
                };
            }
        });
        dialog.show();
    }


    private void showMoveAllDialog() {
        // Works like showMoveToFolderDialog, including the hole mapping and switching to the
        // target folder, but moves every selected document and needs a selection.
        if( !checkProjectSelected()) return;


        final Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onStop() {
                super.onStop();
            }
        };

        dialog.setTitle(R.string.selectfoldername);
        dialog.setContentView(R.layout.selfolder);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);

        // populate spinner
        String id = docAdapter.getFolderPath(getActivity());
        int hole;
        ArrayList<String> arr = FolderList.getFolderIds(getActivity());
        if( id == null ) hole = -1;
        else {
            String[] aa = id.split("/");
            if( aa == null || aa.length <= 0 ) hole = arr.indexOf(id);
            else hole = arr.indexOf(aa[aa.length - 1]);
            if (hole != -1) arr.remove(hole);
        }
        for( int i = 0, len = arr.size(); i < len; ++i ) {
            arr.set(i, FolderList.getDisplayName(getActivity(), arr.get(i)));
        }
        spinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, arr));

        Button btnOk = (Button) dialog.findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                new BackgroundTask( getActivity()) {
                    int selected;
                    String folderId;

                    @Override
                    void runInBackground() {
                        try {
                            selected = spinner.getSelectedItemPosition();
                            if (hole != -1 && selected >= hole) ++selected;
                            folderId = FolderList.getFolderId(getActivity(), selected);
                            MailConfig.moveAllToFolder(getActivity(), DocumentsFragment.this.folderId, docAdapter.getSelectedItems(), folderId, true);
                        }
                        catch( Exception e ) {
                            error = e;
                        }
                    }

                    Exception error;

                    @Override
                    void onFinished() {
                        if( error != null ) {
                            docAdapter.reload();
                            refreshAfterChange();
                            showTaskError(error);
                            return;
                        }
                        if( inFoldersActivity ) {
                            ((FoldersActivity) getActivity()).selectFolder(selected + 1);
                        }
                        DocumentsFragment.this.folderId = folderId;
                        DocumentsFragment.this.setListAdapter(docAdapter = new DocumentsAdapter(getActivity(),  DocumentsFragment.this.folderId));
                        selectionMode = false;
                        refreshListSelection();
                        refreshMenus();
                        docAdapter.clearSelection();

                        refreshAfterChange();

                        String title;
                        if (DocumentsFragment.this.folderId == null || DocumentsFragment.this.folderId.length() == 0) title = getActivity().getString(R.string.all);
                        else title = FolderList.getDisplayName(getActivity(), DocumentsFragment.this.folderId);
                        getActivity().setTitle(title);
                    }
                };
            }
        });
        dialog.show();
    }



    // 'delete' menu item (single item or the selection)
    protected void deleteSelectedItem() {
        // Deletes the whole selection when selection mode has one, otherwise asks about the
        // context-menu row alone.
        if( contextMenuInfo == null) return;
        if( selectionMode && docAdapter.hasSelection() ) confirmDeleteScans();
        else confirmDeleteItem(contextMenuInfo.position);
    }

    // 'preview' menu item
    protected void previewItem() {
        // Shows the row's preview image, sized by the row's width and placed at its left and top,
        // each offset by 46; nothing is shown when the row view is missing.
        if( contextMenuInfo == null) return;

        View view = contextMenuInfo.targetView;

        String path = MailConfig.getPreviewPath(getActivity(), folderId, (String)docAdapter.getItem(contextMenuInfo.position));
        if( view != null ) PreView.show(getActivity(), path, view.getWidth(), 46 + view.getLeft(), 46 + view.getTop());
    }

    // 'paste' menu item
    protected void pasteItems() {
        // Adds every Clipboard item as a page to the document at the context-menu row, then
        // reloads the list while keeping the scroll position clamped to the new size.
        if( contextMenuInfo == null) return;

        int cnt = Clipboard.getCount();
        if( cnt == 0 ) return;

        MailConfig mailConfig = new MailConfig(getActivity(), folderId, (String) docAdapter.getItem(contextMenuInfo.position));
        mailConfig.load(mailConfig.getPath());

        for( int i = 0; i < cnt; ++i ) {
            mailConfig.addPage(Clipboard.getItem(i));
        }

        // refreshing list can change selection...
        int idx = getListView().getFirstVisiblePosition();

        docAdapter.reload();

        // force selection...
        idx = Math.min(idx, docAdapter.getCount() - 1);
        if (idx >= 0) {
            getListView().setSelectionFromTop(idx, 0);
        }
        getListView().setSelectionFromTop(idx, 0);
    }

    // rename
    private void endRename() {
        // Does nothing unless a rename is active. It swaps the editor back for the row's text
        // views and returns focus to the list, with FOCUS_BEFORE_DESCENDANTS so the list takes
        // focus before its rows.
        if( renamePosition != -1 ) {
            renameEditText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);

            ListView listView = getListView();
            if (!listView.isFocused()) {
                listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                listView.requestFocus();
            }
            renamePosition = -1;
        }
    }

    protected void startRename() {
        if( contextMenuInfo == null) return;
        // Any earlier rename is ended first. renamePosition is set before the branch because
        // showRenameDialog reads it along with titleText. canRenameInPlace returns false, so every
        // call here goes on to the dialog.
        endRename();

        // Determine position
        renamePosition = contextMenuInfo.position;


        titleText = (TextView) contextMenuInfo.targetView.findViewById(R.id.title);
        renameEditText = (EditText) contextMenuInfo.targetView.findViewById(R.id.editTitle);
        descriptionText = (TextView) contextMenuInfo.targetView.findViewById(R.id.description);
        sizeText = (TextView) contextMenuInfo.targetView.findViewById(R.id.size);

        if( !canRenameInPlace() ) {
            showRenameDialog();
            return;
        }

        renamePosition = contextMenuInfo.position;
        if (renameEditText == null) {
            return;
        }
        // Replace text view with text editor
        renameEditText.setText(MailConfig.getTitle(getActivity(), folderId, (String)docAdapter.getItem(renamePosition)));
        renameEditText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        descriptionText.setVisibility(View.INVISIBLE);
        sizeText.setVisibility(View.INVISIBLE);
        // Let the editor take focus
        ListView listView = getListView();
        // FOCUS_AFTER_DESCENDANTS lets the row's editor take focus before the list does.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        renameEditText.requestFocus();
        // Open soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Setup listener
        renameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action commits. Empty input becomes the platform's untitled
                // string, and the display title is read back after saving, since it can differ
                // from the typed text. Returning false leaves the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Set the title identified by 'item'
                    String s = renameEditText.getText().toString();
                    String title;
                    if (s.length() == 0) title = getActivity().getString(android.R.string.untitled);
                    else title = s;
                    MailConfig.setTitle(getActivity(), folderId, (String)docAdapter.getItem(renamePosition), title);
                    title = MailConfig.getDisplayTitle(getActivity(), folderId, (String)docAdapter.getItem(renamePosition));
                    titleText.setText(title);

                    endRename();
                }
                return false;
            }
        });
    }

    protected void selectAll() {
        // notifyDataSetChanged redraws the rows so the new selection state shows.
        docAdapter.selectAll();
        docAdapter.notifyDataSetChanged();
    }

    protected void selectNone() {
        docAdapter.clearSelection();
        docAdapter.notifyDataSetChanged();
    }

    private void openCamera() {
        AppUtils.startCamera(this, getListView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // AppUtils handles the permission results it asked for; any other result goes to the
        // superclass.
        if( AppUtils.handlePermissionsResult(this, requestCode, permissions, grantResults) ) return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // A result can arrive before onResume has set folderId, so it falls back to the saved
        // current folder.
        if( folderId == null ) folderId = AppPrefs.getCurrentFolder(getActivity());

        // The first match in this order wins: a PDF import, then an image import, then a general
        // file import. FileImport gets this fragment as its callback, so it continues through
        // openPagesList or openSelectArea.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequests.pdfRequestCode) {
                PdfHelper.handleActivityResult(this.getActivity(), requestCode, resultCode, data, true, folderId);
        }
        else if( resultCode == Activity.RESULT_OK && ImageImport.handleActivityResult(this.getActivity(), requestCode, resultCode, data, true, folderId)) {
            Page scan = MailConfig.getCurrent().getPage( MailConfig.getCurrentPageIndex());
            // A page that is already processed opens the result screen from the preference: 0
            // gives PageActivity, any other value gives PagesListActivity, and 1 also asks for the
            // expanded start. An unprocessed page goes to area selection, with bounds computed
            // first when auto-crop is on.
            if (scan != null && new ImageInfo(scan.getImagePath()).isProcessed()) {
                Intent intent = new Intent(getActivity(), AppPrefs.getScanResultView(getActivity()) == 0 ? PageActivity.class : PagesListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if( AppPrefs.getScanResultView(getActivity()) == 1 ) intent.putExtra("start_expanded", true);
                startActivity(intent);
            }
            else {
                if( AppPrefs.isAutoCropEnabled(getActivity())) ActivityRequests.runProcessing(getActivity(), ImageProcessor.Operation.PROCESS_CALCBOUNDS, false, false);
                startActivity(new Intent(getActivity(), SelectAreaActivity.class));
            }
        }

        else if (resultCode == Activity.RESULT_OK && FileImport.handleActivityResult(this, requestCode, resultCode, data, true, folderId)) {
        }
    }

    @Override
    public void openPagesList() {
        Intent intent = new Intent(getActivity(), PagesListActivity.class);
        intent.putExtra(PagesListFragment.letStartExpanded, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void openSelectArea() {
        if( AppPrefs.isAutoCropEnabled(getActivity())) ActivityRequests.runProcessing(getActivity(), ImageProcessor.Operation.PROCESS_CALCBOUNDS, false, false);
        startActivity(new Intent(getActivity(), SelectAreaActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        String title;

        // documents fragment or documents activity?
        if( getArguments().containsKey("folder_id") ) {
            folderId = getArguments().getString("folder_id");
            if (folderId != null) AppPrefs.setCurrentFolder(getActivity(),  folderId);
            else AppPrefs.setCurrentFolder(getActivity(), "");
            setListAdapter(docAdapter = new DocumentsAdapter(getActivity(), folderId));
        }
        else {
            folderId = AppPrefs.getCurrentFolder(getActivity());
            setListAdapter(docAdapter = new DocumentsAdapter(getActivity(), folderId));
        }

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(30);
            // The search layout is inflated with the action bar's themed context on API 14 and
            // above and placed right-aligned as the custom view.
            View view = View.inflate((Build.VERSION.SDK_INT >= 14 ? actionBar.getThemedContext() : getActivity()), R.layout.search, null);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(Gravity.RIGHT));

            // Search input field
            searchView = (SearchView) view.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Attach to SearchView to listen when the input text changes
                public boolean onQueryTextChange(String newText) {
                    // Each change of the query text filters the adapter; returning false leaves
                    // the default handling in place.
                    if( docAdapter != null) {
                        docAdapter.setFilter(newText);
                        docAdapter.notifyDataSetChanged();
                    }
                    return false;
                }

                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }

        if (folderId == null || folderId.length() == 0) title = getActivity().getString(R.string.all);
        else title = FolderList.getDisplayName(getActivity(), folderId);
        getActivity().setTitle(title);

        // Scrolls back to the last opened document when that position still exists.
        if( lastClickedPosition >= 0 && lastClickedPosition < docAdapter.getCount() ) {
            getListView().setSelectionFromTop(lastClickedPosition, 0);
        }
    }

    final void refreshAfterChange() {
        // Only FoldersActivity shows folder counts to refresh; in any other host this does
        // nothing.
        if( !inFoldersActivity ) return;

        FoldersActivity folders = (FoldersActivity) getActivity();
        folders.refreshFolders();
    }


    private void showRenameDialog() {
        // Renames the document at renamePosition through a text dialog. OK stores the title, with
        // empty input becoming the untitled string, and shows the display title in the row's
        // titleText. Dismissing by any route resets renamePosition to -1.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rename));

        // Set up the input
        final EditText input = new EditText(getActivity());
        input.setText(MailConfig.getTitle(getActivity(), folderId, (String)docAdapter.getItem(renamePosition)));
        builder.setView(input);

        // Set up the buttons
        String merge = getString(android.R.string.ok);
        builder.setPositiveButton(merge, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String s = input.getText().toString();
                String title;
                if (s.length() == 0) title = getActivity().getString(android.R.string.untitled);
                else title = s;
                MailConfig.setTitle(getActivity(), folderId, (String)docAdapter.getItem(renamePosition), title);
                title = MailConfig.getDisplayTitle(getActivity(), folderId, (String)docAdapter.getItem(renamePosition));
                titleText.setText(title);
            }
        });
        String cancel = getString(android.R.string.cancel);
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                renamePosition = -1;
            }
        });

    }

    private void showTaskError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Uses the localized message when there is one, otherwise the exception's toString.
        builder.setMessage(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString()).setCancelable(true);
        builder.create().show();
    }

    /**
     * Reloads the adapter's documents in place.
     */
    public void reloadList() {
        docAdapter.reload();
    }

    @Override
    public int getToolbarMenuRes() {
        return R.menu.docs_tbar;
    }

    @Override
    public int getActionBarMenuRes() {
        return R.menu.docs_abar;
    }

    @Override
    public int getMenuRes() {
        return R.menu.docs;
    }


    private boolean canRenameInPlace() {
        // Returns false, so startRename always takes the dialog path.
        return false;
    }


    private void sendQuickMail() {
        // Loads the context-menu row's document fully from its path before handing it to
        // FeedbackMailer; constructing the mailer is the only call made.
        if( contextMenuInfo == null ) return;


        MailConfig mailConfig = new MailConfig(getActivity(), folderId, (String)docAdapter.getItem(contextMenuInfo.position));
        mailConfig.load(mailConfig.getPath());

        new FeedbackMailer(getActivity(), mailConfig, false);
    }

    private void shareItem() {
        if( contextMenuInfo == null ) return;

        // Shares the whole selection when selection mode has one, otherwise only the context-menu
        // row.
        if( selectionMode && docAdapter.hasSelection() ) shareAll();
        else shareSingleItem(contextMenuInfo.position);
    }

    private void shareSingleItem(final int which) {
        // The document is loaded from its path so share sees its pages.
        MailConfig mailConfig = new MailConfig(getActivity(), folderId, (String)docAdapter.getItem(which));
        mailConfig.load(mailConfig.getPath());

        mailConfig.share(getActivity());
    }

    private void shareAll() {
        // Needs a selection. When PDF text is on and its prompt is enabled, PdfHelper's options
        // come first and the share starts from their click; otherwise the share starts at once.
        if( !checkProjectSelected()) return;

        if( AppPrefs.isPdfTextEnabled(getActivity()) && AppPrefs.isPdfTextPromptEnabled(getActivity())) {
            PdfHelper.showOptions(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View unusedView) {

                    new ShareTask(getActivity(), false);
                }
            });
        }
        else {
            new ShareTask(getActivity(), false);
        }
    }

    /**
     * Exports each selected document to a PDF in the background, then offers all the produced
     * files to one multi-file share intent. paths is read from the adapter when the task is
     * constructed, so later selection changes do not affect it.
     */
    class ShareTask extends BackgroundTask {
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        final ArrayList<String> paths = DocumentsFragment.this.docAdapter.getSelectedItems();
        private boolean shareOriginal;

        public ShareTask(Activity activity, boolean shareOriginal) {
            super(activity);
            this.shareOriginal = shareOriginal;
        }

        @Override
        void runInBackground() {
            MailConfig mailConfig;
            String s;
            for (int i = 0, len = paths.size(); i < len; ++i) {
                mailConfig = new MailConfig(getActivity(), folderId, paths.get(i));
                mailConfig.load(mailConfig.getPath());

                s = mailConfig.getExportName();
                s = OcrSupport.getOutputPath(getActivity(), s);

                // Each document is exported to the output path built from its export name, with
                // embedded text following the PDF-text preference.
                PdfHelper.export(mailConfig, getActivity(), s, AppPrefs.isPdfTextEnabled(getActivity()));
                File file = new File(s);
                // Missing or zero-length files are skipped, so a failed export drops that document
                // rather than sharing an empty file.
                if (file.exists() && file.length() > 0) {
                    Uri uri = OcrSupport.getUriForFile(getActivity(), file);
                    uris.add(uri);
                }
            }
        }

        @Override
        void onFinished() {
            // When nothing was exported, any error recorded by ActivityRequests is shown and no
            // share intent is sent.
            if( uris.size() == 0 ) {
                if( ActivityRequests.lastError != ActivityRequests.ErrorCode.ERROR_OK ) {
                    ActivityRequests.showError(getActivity());
                }
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            intent.setType("application/pdf");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            DocumentsFragment.this.startActivity(intent);
        }
    }
}
