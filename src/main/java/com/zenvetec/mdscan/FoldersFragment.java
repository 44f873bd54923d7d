/*
 * Shows the scanner's folder list, backed by a FolderListAdapter that is rebuilt from FolderUtils
 * whenever folders change, and reports the picked folder to the host activity through
 * StatusListener. Long-press and options-menu actions both pass through onOptionsItemSelected2,
 * which acts on the row that onCreateContextMenu stored in contextMenuInfo. onContextItemSelected
 * clears that row after each context action. The clicked index is saved in SettingsPrefs and
 * reselected by restoreLastSelection on each resume, which also asks the listener to load
 * documents when the two-pane layout is present. Renaming opens a dialog because
 * isInlineEditEnabled returns false, while editingPosition lets handleBack close an open editor
 * before normal back handling.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvetec.mdscanlite.R;

public class FoldersFragment extends ScannerFragment {

    /**
     * No-op listener used while detached, so calls on listener need no null check; onAttach swaps
     * in the activity if it implements StatusListener and onDetach puts this back.
     */
    private final static StatusListener DEFAULT_LISTENER = new StatusListener() {
        @Override
        public void onFolderSelected(String page) {
        }

        @Override
        public void onDocumentSelected(String txt, String page) {
        }
    };
    private StatusListener listener = DEFAULT_LISTENER;

    /**
     * Written to the saved state under "activated_position" only when it holds a valid position.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    boolean isTwoPane;
    FolderListAdapter adapter = null;
    /**
     * Null unless a context menu was opened on the list and no item from it has been handled
     * since; rename and delete return early while it is null.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
    private EditText inlineEditor = null;
    private TextView titleView = null;
    private TextView descriptionView = null;
    /**
     * INVALID_POSITION means no rename is in progress; hideInlineEditor and handleBack test for
     * it.
     */
    private int editingPosition = ListView.INVALID_POSITION;

    /**
     * Because this returns false, startInlineRename takes the dialog branch and returns before any
     * of its inline EditText code runs.
     */
    private boolean isInlineEditEnabled() {
        return false;
    }

    private boolean canDeleteFolder() {
        // Looks up the folder at the long-pressed row; a non-empty folder gets a cancelable
        // message dialog with no buttons, and the method returns false so nothing is deleted.
        if (!FolderUtils.isFolderEmpty(getActivity(), (String) adapter.getItem(contextMenuInfo.position))) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder
                    .setMessage(getString(R.string.cantdeletenotemptyfolder))
                    .setCancelable(true);

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            return false;
        }

        return true;
    }

    private void deleteFolder() {
        if (contextMenuInfo == null) {
            return;
        }

        if (!canDeleteFolder()) {
            return;
        }

        // The folder is removed first, and the adapter is rebuilt afterwards so its positions
        // match the shorter list.
        FolderUtils.deleteFolder(getActivity(), (String) adapter.getItem(contextMenuInfo.position));
        int checked = contextMenuInfo.position;
        // Moves the check to the row just above the deleted one, e.g. deleting row 3 checks row 2;
        // the context menu offers delete only from row 2 on.
        if (checked > 0) {
            checked = checked - 1;

            setListAdapter(adapter = new FolderListAdapter(getActivity()));

            getListView().setSelection(checked);
            getListView().setItemChecked(checked, true);
            getListView().smoothScrollToPosition(checked);
            adapter.notifyDataSetChanged();
            // Reports the newly selected folder through onFolderSelected, the same call onListItemClick
            // uses.
            listener.onFolderSelected((String) adapter.getItem(checked));
        }
    }

    private void showNewFolderDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.newfolder));

        final EditText input = new EditText(getActivity());
        // The generated name is fixed before the dialog opens and is passed to createFolder
        // together with whatever text the user leaves in the field.
        final String folderName = FolderUtils.nextCustomFolderName(getActivity());
        input.setText(folderName);
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                FolderUtils.createFolder(getActivity(), folderName, value);
                // reloadList rebuilds the adapter but keeps the currently checked row.
                reloadList();
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    private void registerContextMenu() {
        registerForContextMenu(getListView());
    }

    private void showRenameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.rename));

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        // Copied into a final local because the OK handler runs later, after startInlineRename has
        // already reset editingPosition to INVALID_POSITION.
        final int position = editingPosition;
        // Row 0 shows the R.string.all text instead of a stored folder title.
        input.setText(editingPosition == 0 ? getActivity().getString(R.string.all) : FolderUtils.getFolderTitle(getActivity(), (String) adapter.getItem(editingPosition)));
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // An empty entry is saved as the platform's "untitled" string rather than as an
                // empty title.
                if (value.length() == 0) {
                    value = getActivity().getString(android.R.string.untitled);
                }
                // titleView was taken from the long-pressed row in startInlineRename, so this
                // updates the visible row without reloading the adapter.
                titleView.setText(value);
                FolderUtils.saveFolderTitle(getActivity(), (String) adapter.getItem(position), value);
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Does nothing unless an edit is open. It restores the title and description, hands focus back
     * to the list with FOCUS_BEFORE_DESCENDANTS so the row's EditText does not keep it, and
     * toggles the soft keyboard that startInlineRename toggled on.
     */
    private void hideInlineEditor() {
        if (editingPosition != ListView.INVALID_POSITION) {
            inlineEditor.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);

            ListView listView = getListView();
            if (!listView.isFocused()) {
                listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                listView.requestFocus();
            }

            editingPosition = ListView.INVALID_POSITION;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
        }
    }

    /**
     * Returns false when the back press was used to close the editor, true when no editor was
     * open.
     */
    boolean handleBack() {
        if (editingPosition != ListView.INVALID_POSITION) {
            hideInlineEditor();
            return false;
        } else {
            return true;
        }
    }

    public void reloadList() {

        // Read before the adapter is replaced so restoreSelection can apply the same index to the
        // new data.
        int checked = getListView().getCheckedItemPosition();

        setListAdapter(adapter = new FolderListAdapter(getActivity()));
        adapter.notifyDataSetChanged();

        restoreSelection(checked);
    }

    public void refresh() {
        reloadList();
    }

    /**
     * Needs contextMenuInfo from a long press. It records the target row's views and position, and
     * in the dialog branch it clears editingPosition right after opening the dialog.
     */
    protected void startInlineRename() {
        if (contextMenuInfo == null) {
            return;
        }

        hideInlineEditor();

        editingPosition = contextMenuInfo.position;
        titleView = (TextView) contextMenuInfo.targetView.findViewById(R.id.title);
        inlineEditor = (EditText) contextMenuInfo.targetView.findViewById(R.id.editTitle);
        descriptionView = (TextView) contextMenuInfo.targetView.findViewById(R.id.description);

        if (!isInlineEditEnabled()) {
            showRenameDialog();
            editingPosition = ListView.INVALID_POSITION;
            return;
        } else if (inlineEditor == null) {
            return;
        }

        inlineEditor.setText(editingPosition == 0 ? getActivity().getString(R.string.all) : FolderUtils.getFolderTitle(getActivity(), (String) adapter.getItem(editingPosition)));

        inlineEditor.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        descriptionView.setVisibility(View.INVISIBLE);

        // FOCUS_AFTER_DESCENDANTS lets the row's EditText take focus ahead of the list;
        // hideInlineEditor switches it back.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        inlineEditor.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        inlineEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String value = inlineEditor.getText().toString();
                    if (value.length() == 0) {
                        value = getActivity().getString(android.R.string.untitled);
                    }
                    titleView.setText(value);
                    // Uses editingPosition before hideInlineEditor resets it to INVALID_POSITION,
                    // which is why saving comes first.
                    FolderUtils.saveFolderTitle(getActivity(), (String) adapter.getItem(editingPosition), value);

                    hideInlineEditor();
                }
                return false;
            }
        });
    }

    public void setSingleChoice(boolean singlechoice) {
        getListView().setChoiceMode(singlechoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Posted to the list's queue so it runs after pending layout. It builds yet another adapter,
     * then selects, checks and scrolls to the given index.
     */
    public void restoreSelection(final int checked) {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                setListAdapter(adapter = new FolderListAdapter(getActivity()));
                getListView().setSelection(checked);
                getListView().setItemChecked(checked, true);
                getListView().smoothScrollToPosition(checked);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void restoreLastSelection(boolean loadDocuments) {

        // Falls back to row 0, and saves 0, when the stored index is outside the current adapter,
        // e.g. a stored 5 with 3 folders becomes 0. The adapter must already be set, as onResume
        // does first.
        int checked = SettingsPrefs.getFolder(getActivity());

        if (checked < 0 || checked >= adapter.getCount()) {
            checked = 0;
            SettingsPrefs.setFolder(getActivity(), checked);
        }

        getListView().setSelection(checked);
        getListView().setItemChecked(checked, true);
        getListView().smoothScrollToPosition(checked);

        String folder_name = (String) adapter.getItem(checked);

        // onResume passes isTwoPane here, so the documents pane is loaded only when it is on
        // screen.
        if (loadDocuments) {
            listener.onFolderSelected(folder_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected2(int id) {
        if (id == R.id.rename) {
            startInlineRename();
            return true;
        } else if (id == R.id.new_folder) {
            showNewFolderDialog();
            return true;
        } else if (id == R.id.delete) {
            deleteFolder();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu2(Menu actionMenu) {
    }

    @Override
    public int getMenuId() {
        return R.menu.folders;
    }

    @Override
    public int getTitleId() {
        return R.menu.folders;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof StatusListener) {
            listener = (StatusListener) activity;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!onOptionsItemSelected2(item.getItemId())) {
            contextMenuInfo = null;
            return super.onContextItemSelected(item);
        } else {
            contextMenuInfo = null;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.folders_context, menu);

        // The row is stored only for menus opened on the list. Row 0 loses rename and delete and
        // row 1 loses delete, so those rows cannot be changed from the context menu.
        if (v == getListView()) {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (contextMenuInfo.position == 0) {
                menu.removeItem(R.id.rename);
                menu.removeItem(R.id.delete);
            }
            if (contextMenuInfo.position == 1) {
                menu.removeItem(R.id.delete);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addMenuItems(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = DEFAULT_LISTENER;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Clears the documents list's stored click position before another folder is reported.
        DocsListFragment.lastClickedPosition = ListView.INVALID_POSITION;

        String folder_name = (String) adapter.getItem(position);

        // Saving the index here lets restoreLastSelection reselect it on the next resume.
        SettingsPrefs.setFolder(getActivity(), position);
        listener.onFolderSelected(folder_name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!onOptionsItemSelected2(item.getItemId())) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh adapter on every resume picks up folders changed elsewhere. Two-pane mode is
        // detected by whether the activity layout contains documents_list.
        setListAdapter(adapter = new FolderListAdapter(getActivity()));

        // If the layout is tablet/two-pane
        if (getActivity().findViewById(R.id.documents_list) != null) {
            isTwoPane = true;
        } else {
            isTwoPane = false;
        }

        restoreLastSelection(isTwoPane);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerContextMenu();

        if (SettingsPrefs.getUiTheme(getActivity()) == 3) {
            view.setBackgroundColor(Color.LTGRAY);
        }
    }

    @Override
    public void onScanResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public int getIconId() {
        return 0;
    }
}
