/*
 * Shows the list of folders from a FolderListAdapter, keeps the last chosen folder index in
 * Preferences, and reports each choice to a FolderSelectionListener. The context menu and the
 * options menu both pass through handleMenuItem, which creates, renames or deletes folders through
 * FolderStore and then reloads the list. A rename shares state across calls: contextMenuInfo gives
 * the row that was pressed, renamePosition holds its index (-1 when no rename is open), and the
 * row's title views are kept until the rename ends. Because canRename returns false, startRename
 * opens the rename dialog instead of editing in place.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class FoldersFragment extends BaseListFragment {

	/**
	 * Lets the host learn which folder string was chosen, whether from a click, a restored
	 * selection or a deletion.
	 */
	public interface FolderSelectionListener {
		public void onFolderSelected(String folder);
	}

	/**
	 * Shared no-op listener, so listener is never null before an activity is attached or after b()
	 * resets it.
	 */
	private static FolderSelectionListener emptyListener = new FolderSelectionListener() {
		@Override
		public void onFolderSelected(String folder) {
			// nothing to do
		}
	};

	/**
	 * Set to the attached activity only if that activity implements FolderSelectionListener;
	 * otherwise it stays emptyListener.
	 */
	private FolderSelectionListener listener = emptyListener;

	private int activatedPosition = ListView.INVALID_POSITION;
	FolderListAdapter adapter = null;

	/**
	 * True when the activity's layout contains R.id.documents_list; B() passes it to
	 * restoreSelection, so the listener is told about the restored folder only in that case.
	 */
	boolean dualPane;


	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		e(true);
	}

	@Override
	public void B() {
		super.B();

		// The adapter must be built before restoreSelection, which reads its count and items.
		adapter = new FolderListAdapter(m());
		a(adapter);

		View detailsFrame = m().findViewById(R.id.documents_list);
		dualPane = detailsFrame != null;

		restoreSelection(dualPane);
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		initList();
		if (Preferences.getColorMode(m()) == 3)
			view.setBackgroundColor(0xFFCCCCCC);
	}

	private void initList() {
		ListView folderList = a();
		// register the list for the context menu
		a(folderList);
	}

	// Set this if we are showing a menu
	AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = m().getMenuInflater();
		inflater.inflate(R.menu.folders_context, menu);
		// Position 0 loses rename and delete, and position 1 loses delete, so those two rows are
		// fixed. The row info is kept for startRename, deleteFolder and confirmDelete.
		if (v == a()) {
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

	/**
	 * Taken from the pressed row by startRename and shown again by hideTitleEditor; renamePosition
	 * is -1 when no rename is in progress.
	 */
	private EditText titleEditor = null;
	private TextView titleView = null;
	private TextView descriptionView = null;
	private int renamePosition = -1;

	@Override
	public boolean b(MenuItem item) {
		// contextMenuInfo is cleared whether or not the item was handled, so a later options-menu
		// rename or delete does nothing until a context menu sets it again.
		if (!handleMenuItem(item.getItemId())) {
			contextMenuInfo = null;
			return super.b(item);
		} else {
			contextMenuInfo = null;
		}
		return true;
	}

	/**
	 * Restore the last state of checked position.
	 * 
	 * @param activateCallback whether to notify the listener of the selected folder
	 */

	public void restoreSelection(boolean activateCallback) {
		// Restore the previously selected folder.
		int lastSelectedFolder = Preferences.getLastFolder(m());
		// A saved index outside the adapter's range (for example 5 with only 3 folders, or -1)
		// becomes 0 and is written back, so the first row is selected.
		if (lastSelectedFolder < 0 || lastSelectedFolder >= adapter.getCount()) {
			lastSelectedFolder = 0;
			Preferences.setLastFolder(m(), 0);
		}
		ListView lv = a();
		lv.setSelection(lastSelectedFolder);
		lv.setItemChecked(lastSelectedFolder, true);
		lv.smoothScrollToPosition(lastSelectedFolder);
		String folder = (String) adapter.getItem(lastSelectedFolder);
		if (activateCallback)
			listener.onFolderSelected(folder);
	}

	@Override
	public void a(Activity activity) {
		super.a(activity);

		// Use the activity as listener if it implements the callbacks.
		if (activity instanceof FolderSelectionListener) {
			listener = (FolderSelectionListener) activity;
		}
	}

	@Override
	public void b() {
		super.b();

		// Reset the active callbacks interface to the dummy implementation.
		listener = emptyListener;
	}

	@Override
	public void a(ListView listView, View view, int position, long id) {
		super.a(listView, view, position, id);

		// no document is selected in the newly chosen folder
		DocumentsFragment.selectedPosition = -1;
		String folder = (String) adapter.getItem(position);
		Preferences.setLastFolder(m(), position);
		listener.onFolderSelected(folder);
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);
		// The value is written only when it is not INVALID_POSITION.
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt("activated_position", activatedPosition);
		}
	}

	public void setSingleChoice(boolean isSingleChoice) {
		a()
				.setChoiceMode(
						isSingleChoice ? ListView.CHOICE_MODE_SINGLE
								: ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void prepareMenu(Menu menu) {
	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		inflateMenu(menu, inflater);
	}

	@Override
	public boolean a(MenuItem item) {
		// Options items share handleMenuItem with context items; rename and delete need
		// contextMenuInfo to be set.
		if (!handleMenuItem(item.getItemId())) {
			return super.a(item);
		}
		return true;
	}

	@Override
	public int getMenuResId() {
		return R.menu.folders;
	}

	@Override
	public int getToolbarMenuResId() {
		return R.menu.folders;
	}

	@Override
	public int getBottomMenuResId() {
		return 0;
	}

	/**
	 * Returns true for the three folder actions and false for anything else, so the caller falls
	 * back to super.
	 */
	@Override
	public boolean handleMenuItem(int itemId) {
		switch (itemId) {
		case R.id.new_folder:
			showNewFolderDialog();
			return true;
		case R.id.rename:
			startRename();
			return true;
		case R.id.delete:
			deleteFolder();
			return true;
		}
		return false;
	}

	/**
	 * The field starts with FolderStore.newFolderName; OK passes both that default name and the
	 * typed text to createFolder, then reloads the list. Cancel does nothing.
	 */
	private void showNewFolderDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(m());

		alert.setTitle(a(R.string.newfolder));

		final EditText input = new EditText(m());
		final String defaultName = FolderStore.newFolderName(m());
		input.setText(defaultName);

		alert.setView(input);

		alert.setPositiveButton(a(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						FolderStore.createFolder(m(), defaultName, value);
						reloadFolders();
					}
				});

		alert.setNegativeButton(a(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	public void reloadAndSelect(final int lastSelectedFolder) {
		final ListView lv = a();

		// Posted to the list's queue, so a new adapter, the selection and the scroll are applied
		// after the current event has finished.
		lv.post(new Runnable() {
			@Override
			public void run() {
				adapter = new FolderListAdapter(m());
				a(adapter);
				lv.setSelection(lastSelectedFolder);
				lv.setItemChecked(lastSelectedFolder, true);
				lv.smoothScrollToPosition(lastSelectedFolder);
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void reloadFolders() {
		final ListView lv = a();

		// Read before the adapter is swapped and handed to reloadAndSelect; getCheckedItemPosition
		// returns INVALID_POSITION when no row is checked.
		int lastSelectedFolder = lv.getCheckedItemPosition();
		adapter = new FolderListAdapter(m());
		a(adapter);
		adapter.notifyDataSetChanged();
		reloadAndSelect(lastSelectedFolder);
	}

	private void hideTitleEditor() {
		// Does nothing unless a rename is open. Otherwise it shows the title and description
		// again, gives focus back to the list if it lost focus, clears renamePosition and toggles
		// the soft keyboard.
		if (renamePosition != -1) {
			titleEditor.setVisibility(View.INVISIBLE);
			titleView.setVisibility(View.VISIBLE);
			descriptionView.setVisibility(View.VISIBLE);
			ListView folderList = a();
			if (!folderList.isFocused()) {
				folderList
						.setDescendantFocusability(
								ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				folderList.requestFocus();
			}
			renamePosition = -1;
			InputMethodManager imm = (InputMethodManager) m()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 0);
		}
	}

	/**
	 * Returning false makes startRename use showRenameDialog.
	 */
	private boolean canRename() {
		return false;
	}

	protected void startRename() {
		// Any earlier rename is closed first, then the new row's position and views are recorded;
		// the dialog's OK button updates titleView.
		if (contextMenuInfo != null) {
			hideTitleEditor();
			renamePosition = contextMenuInfo.position;
			titleView = (TextView) contextMenuInfo.targetView
					.findViewById(R.id.title);
			titleEditor = (EditText) contextMenuInfo.targetView
					.findViewById(R.id.editTitle);
			descriptionView = (TextView) contextMenuInfo.targetView
					.findViewById(R.id.description);

			// check if we can rename in place
			if (!canRename()) {
				showRenameDialog();

			} else if (titleEditor != null) {
				// In place, focus is allowed to pass to the row's children so the editor can take
				// it, and the keyboard is forced open.
				titleEditor
						.setText((renamePosition == 0) ? m().getString(
								R.string.all) : FolderStore
								.getFolderTitle(m(), (String) adapter
										.getItem(renamePosition)));
				titleEditor.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.INVISIBLE);
				descriptionView.setVisibility(View.INVISIBLE);
				ListView folderList = a();
				folderList
						.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				titleEditor.requestFocus();
				InputMethodManager imm = (InputMethodManager) m()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				titleEditor
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									String value = titleEditor.getText()
											.toString();
									// An empty title is saved as the platform's untitled string.
									if (value.length() == 0) {
										value = m().getString(
												android.R.string.untitled);
									}
									titleView.setText(value);
									FolderStore
											.setFolderTitle(m(),
													(String) adapter
															.getItem(renamePosition),
													value);
									hideTitleEditor();
								}
								// Returning false lets the input method still handle the Done
								// action.
								return false;
							}
						});
			}
		}
	}

	private void showRenameDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(m());

		alert.setTitle(a(R.string.rename));

		// Set an EditText view to get user input
		final EditText input = new EditText(m());
		// Position 0 starts with the R.string.all text; other positions start with the stored
		// folder title.
		input
				.setText((renamePosition == 0) ? m().getString(
						R.string.all) : FolderStore
						.getFolderTitle(m(), (String) adapter.getItem(renamePosition)));
		alert.setView(input);

		alert.setPositiveButton(a(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						if (value.length() == 0) {
							value = m().getString(android.R.string.untitled);
						}
						titleView.setText(value);
						FolderStore
								.setFolderTitle(m(), (String) adapter
										.getItem(renamePosition), value);
						// OK, Cancel and dismissing the dialog each set renamePosition back to -1,
						// so hideTitleEditor sees no rename open.
						renamePosition = -1;
					}
				});

		alert.setNegativeButton(a(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						renamePosition = -1;
					}
				});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				renamePosition = -1;
			}
		});

		alert.show();
	}

	/**
	 * After a delete, the list is rebuilt, the row above is selected, and the listener is told
	 * about it (deleting row 3 selects row 2). Position 0 is never deleted.
	 */
	private void deleteFolder() {
		if (contextMenuInfo != null) {
			if (confirmDelete()) {
				FolderStore
						.deleteFolder(m(), (String) adapter
								.getItem(contextMenuInfo.position));
				if (contextMenuInfo.position > 0) {
					int lastSelectedPosition = contextMenuInfo.position - 1;

					adapter = new FolderListAdapter(m());
					a(adapter);
					ListView lv = a();
					lv.setSelection(lastSelectedPosition);
					lv.setItemChecked(lastSelectedPosition, true);
					lv.smoothScrollToPosition(lastSelectedPosition);
					adapter.notifyDataSetChanged();

					listener
							.onFolderSelected((String) adapter
									.getItem(lastSelectedPosition));
				}
			}
		}
	}

	/**
	 * Returns false when it had to close an open rename, and true when none was in progress.
	 */
	boolean cancelRenameIfActive() {
		boolean renamedCanceled = true;
		if (renamePosition != -1) {
			hideTitleEditor();
			renamedCanceled = false;
		}
		return renamedCanceled;
	}

	/**
	 * No question is asked when FolderStore allows the delete; otherwise a cancelable message is
	 * shown and false stops the delete.
	 */
	private boolean confirmDelete() {
		boolean ret = true;
		if (!FolderStore.canDelete(m(), (String) adapter
				.getItem(contextMenuInfo.position))) {
			ret = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(m());
			builder.setMessage(a(R.string.cantdeletenotemptyfolder))
					.setCancelable(true);
			AlertDialog dlg = builder.create();
			dlg.show();
		}

		return ret;
	}

	/**
	 * Rebuilds the list and keeps the checked row.
	 */
	public void refresh() {
		reloadFolders();
	}
}
