/*
 * Shows the current document's pages as a list and handles selecting, reordering, deleting,
 * copying, pasting, splitting, sharing and OCR of those pages. The lifecycle hooks detect whether
 * a detail pane exists (two-pane mode), reattach or start the ImageProcessor for pages still
 * pending, and wire the drag-and-drop listeners. Options-menu and context-menu items are both
 * routed through handleMenuAction. The editMode, twoPane and hidden flags decide which menu groups
 * show and how the title reads, and contextMenuInfo carries the long-pressed row from
 * onCreateContextMenu to the chosen action. Page data lives in the DocumentManager singleton, and
 * the PageAdapter is refreshed or rebuilt after each change while the first visible row is kept.
 * OCR runs page tasks on a thread pool that update shared counters under the fragment's lock,
 * while a Handler and a timer drive a progress dialog.
 */
package com.zenvetec.mdscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A list fragment representing a list of Pages.
 * <p>
 * Activities containing this fragment MUST implement the {@link PagesListCallbacks}
 * interface.
 */
public class PagesListFragment extends BaseListFragment  implements BillingHelper.BillingListener {
	/**
	 * A dummy implementation of the {@link PagesListCallbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static PagesListCallbacks emptyCallbacks = new PagesListCallbacks() {
		@Override
		public void onPageChanged() {
		}
	};

	/**
	 * Replaced with a new instance in onResumeFragment, onProcessingUpdate, startNewScan and
	 * resetEditState. Listeners read this field when they fire, so they always use the latest
	 * adapter.
	 */
	PageAdapter adapter;
	/**
	 * Set in onActivityCreated from whether page_detail_container exists. While true, the code
	 * casts the host to PagesListActivity to drive the detail pane.
	 */
	private boolean twoPane = false;
	/**
	 * Read only in the two-pane branch of prepareOptionsMenu, where it hides both page menu
	 * groups.
	 */
	private boolean hidden = false;

	/**
	 * When true, row clicks toggle selection instead of opening a page, the edit menu group is
	 * shown, and the title shows the selected count against the page total.
	 */
	private boolean editMode = false;

	/**
	 * Boolean intent extra. When it is true, onAttach starts processing pending pages without
	 * showing the prompt.
	 */
	public static String dontAskProcessExtra = "EXTRA_DONT_ASK_PROCESS";

	/**
	 * OCR totals reset by runOcrProcessing and added to by OcrWorker threads while holding the
	 * fragment's lock. The timer task posts processedCount to the progress handler.
	 */
	private int recognizedCount;
	private float ocrConfidenceSum;
	private int processedCount;

	private PagesListCallbacks callbacks = emptyCallbacks;
	/**
	 * Saved in onSaveInstanceState only when it is a real position, and re-applied in
	 * onViewCreated.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface PagesListCallbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onPageChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Builds a new adapter on each resume so the list reflects DocumentManager changes made while
	 * the fragment was away, then scrolls to the current page.
	 */
	@Override
	public void onResumeFragment() {
		super.onResumeFragment();
		adapter = new PageAdapter(getActivity());
		setListAdapter(adapter);
		restoreSelection();
	}

	/**
	 * Set for list rows in onCreateContextMenu and read by delete, copy, paste and preview. Null
	 * means the action came from the options menu. It is cleared after every context action.
	 */
	AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.cust_drop_list_content, container,
				false);
		// The ad placeholder is removed when either condition holds. The null check allows layouts
		// that have no adsplace view.
		if (!Store.isEnabled(getActivity(),R.id.opt_out_ads_watermarks) || AdsManager.adsMode==0) {
			if (v.findViewById(R.id.adsplace) != null) {
				v.findViewById(R.id.adsplace).setVisibility(View.GONE);
			}			
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The activated row is restored only when the saved state carries the key written by
		// onSaveInstanceState.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			activatePosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
		if (Preferences.getTheme(getActivity())==3 && twoPane){
				view.setBackgroundColor(Color.LTGRAY);
		}
		restoreSelection();
		refreshList();
	}

	private void refreshList() {
		bindList(getListView());
	}

	/**
	 * The menu is inflated for any view, but only the list view goes on to store the row info and
	 * adjust the groups.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.pages_context, menu);
		if (v != getListView())
			return;
		contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Outside edit mode, the preview group is shown only in single-pane mode and the edit
		// group is hidden. The paste group is shown whenever the clipboard holds pages.
		if (!editMode) {
				menu.setGroupVisible(R.id.group_preview, !twoPane);
				menu.setGroupVisible(R.id.group_edit, false);			
		}
		menu.setGroupVisible(R.id.group_paste, PageClipboard.hasPages());
	}

	/**
	 * contextMenuInfo is cleared on both paths, so a later options-menu action does not act on a
	 * stale row.
	 */
	@Override
	 public boolean onContextItemSelected(MenuItem item) {
		if (!handleMenuAction(item.getItemId())){
			contextMenuInfo = null;
			return super.onContextItemSelected(item);
		}
		contextMenuInfo = null;
		return true;
	}
	
	/**
	 * Runs once the host's views exist: detects two-pane mode, loads ads in single-pane mode,
	 * installs drag-and-drop, reattaches any processor already running, and points the floating
	 * button at the camera.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity().findViewById(R.id.page_detail_container) != null) {
			// If the detail container view is present, the activity is in
			// two-pane mode.
			twoPane = true;
		} else twoPane = false;
		if (!twoPane && Store.showAds){
			AdsManager.loadAds(getActivity());
		}
		setupDragDrop();
		
		// A processor returned by RequestCodes.getProcessor is reattached to this activity
		// instance instead of starting a second one.
		ImageProcessor imageProcesor = RequestCodes.getProcessor();
		if (imageProcesor != null){
			imageProcesor.attach(getActivity());
		}		
		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		if (fab != null){
			fab.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					startCamera();
				}
			});
		}
	}

	/**
	 * Fails fast with IllegalStateException if the host lacks the callback interface, then handles
	 * pages still waiting to be processed before setting the title.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof PagesListCallbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		callbacks = (PagesListCallbacks) activity;
		
        android.support.v7.a.a_2 actionBar=  ((android.support.v7.a.b_2) activity).f();
        if(actionBar!=null) actionBar.b(30);

		// With pending pages and the extra set, a new processor starts only if none is running.
		// Without the extra, the user is asked first.
		final int pendingProcessCount=DocumentManager.getInstance().getPendingProcess();
		if (pendingProcessCount != 0) {
			if (activity.getIntent().getBooleanExtra(dontAskProcessExtra, false)){
				if (RequestCodes.getProcessor() == null) {
					ImageProcessor imageProcesor = new ImageProcessor();
					imageProcesor.start(activity, true, DocumentManager.getInstance().getPendingProcess());
					imageProcesor.attach(activity);
				}				
			} else {
				showProcessPrompt(activity,pendingProcessCount);				
			}
		}
		updateTitle(activity);
	}

	/**
	 * Yes starts a processor over DocumentManager's pending count, read again at click time. No
	 * calls disableProcessPrompt. Later only closes the dialog and leaves the pending state
	 * unchanged.
	 */
	private void showProcessPrompt(final Activity activity,final int pendingProcessCount){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(String.format(getString(R.string.askprocess),DocumentManager.getInstance().getTitle(), pendingProcessCount));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ImageProcessor imageProcesor = new ImageProcessor();
				imageProcesor.start(activity, true, DocumentManager.getInstance().getPendingProcess());
				imageProcesor.attach(activity);
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				DocumentManager.getInstance().disableProcessPrompt();
			}
		});
		builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();

	}
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		callbacks = emptyCallbacks;
	}

	/**
	 * In edit mode a click flips that row's selection. Otherwise it makes the row the current page
	 * and notifies the host. The title is updated in both cases so the count or page number stays
	 * correct.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		if (editMode) {
			adapter.toggle(position);
			
		} else {
			DocumentManager.setCurrentPage(position);
			callbacks.onPageChanged();
		}
		updateTitle(getActivity());
	}

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setChoiceMode2(boolean enable) {
		getListView().setChoiceMode(
				enable ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	private void activatePosition(int position) {
		// INVALID_POSITION unchecks the row that was activated before. The new value is stored in
		// either case.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		activatedPosition = position;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		createOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Ids the dispatcher does not handle fall through to the default handling.
		if (handleMenuAction(item.getItemId()))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public int getOptionsMenuRes() {
		// Two-pane layouts use their own options menu resource.
		return twoPane ? R.menu.pages_two_pane
				: R.menu.pages;
	}
	
	@Override
	public int getToolbarMenuRes() {
		return R.menu.pages_tbar;
	}

	@Override
	public int getActionBarMenuRes() {
		return R.menu.pages_abar;
	}
	
	/**
	 * Shared dispatcher for options and context menu ids. It returns false for unknown ids so the
	 * caller passes them to super. done and menu_edit switch editMode, refresh the adapter in that
	 * mode, rebuild the menu, and show or hide the detail pane in two-pane mode.
	 */
	@Override
	public boolean handleMenuAction(int id) {
		switch (id) {
		case R.id.preview:
			showPreview();
			return true;
		case R.id.done:
			editMode = false;
			reloadPages();
			refreshMenuAndList();
			if (twoPane) 
				((PagesListActivity) getActivity()).showDetail();
			updateTitle(getActivity());
			return true;
		case R.id.menu_edit:
			editMode = true;
			reloadPages();
			refreshMenuAndList();
			if (twoPane)
				((PagesListActivity) getActivity()).hideDetail();
			updateTitle(getActivity());
			return true;
		case R.id.action_load:
			BillingHelper.load(this);
			return true;
		case R.id.quickmail:
			// In the trial the lock screen is shown instead. Otherwise the FeedbackMailer
			// constructor does the work, and the instance is not kept.
			if (Store.isTrial){
				BackupManager.showLock(getActivity(), 0);
			} else {
				new FeedbackMailer(getActivity(), DocumentManager.getInstance(), false);
			}
			return true;

		case R.id.share:
			CameraHelper.share(this,getSelectedFiles());
			return true;
		case R.id.paste:
			pastePages();
			return true;
		case R.id.selectall:
			selectAll();
			return true;
		case R.id.selectnone:
			selectNone();
			return true;
		case R.id.rename:
			renameDocument();
			return true;
		case R.id.delete:
			// From a context menu, an existing selection deletes all selected pages; otherwise
			// only the pressed row is deleted. From the options menu the selection path is always
			// taken, and it warns if nothing is selected.
			if (contextMenuInfo != null) {
				if (adapter.hasSelection()) {
					confirmDeletePages();
				} else {
					confirmDeletePage(contextMenuInfo.position);
				}
			} else {
				confirmDeletePages();
			}
			updateTitle(getActivity());
			return true;
		case R.id.menu_camera:
			startCamera();
			return true;
		case R.id.sendlink:
			if (Store.isTrial){
				BackupManager.showLock(getActivity(), 0);
			} else {
				CameraHelper.sendAsLink(this,getSelectedFiles());
			}
			return true;
		case R.id.sendzip:
			DocumentManager.getInstance().sendZip(getActivity());
			return true;
		case R.id.printpdf:
			ImportRouter.printPdf(getActivity());
			return true;
		case R.id.savepdf:
			ImportRouter.savePdf(this);
			return true;
		case R.id.savejpegs:
			JpegExporter.export(this);
			return true;
		case R.id.action_ocr_all:
			runOcrAll();
			return true;
		case R.id.view_as_text:
			viewAsText();
			return true;
		// Split reuses showRenameDialog, which copies the selected pages into a document with a
		// new title.
		case R.id.split:
			showRenameDialog();
			updateTitle(getActivity());
			return true;
		case R.id.merge_pages:
			PageMerger.start(this);
			return true;
		case R.id.reedit:
			startReedit();
			return true;
		case R.id.copy:
			copyPages();
			return true;
		}

		return false;
	}

	/**
	 * Only invalidates the menu. Callers refresh the list themselves through reloadPages or the
	 * adapter.
	 */
	private void refreshMenuAndList() {
		invalidateMenu();
	}

	/**
	 * OCR items are removed when Store.hasOcr() is false. In two-pane mode with hidden set, both
	 * page groups are hidden. Otherwise editMode picks group_pages_edit, and normal mode picks
	 * group_pages.
	 */
	@Override
	public void prepareOptionsMenu(Menu menu) {
		if (menu == null) {
			return;
		}

		if (!Store.hasOcr()){
			menu.removeItem(R.id.action_ocr_all);
			menu.removeItem(R.id.view_as_text);
		}		
		
		if (twoPane) {
			if (hidden) {
				menu.setGroupVisible(R.id.group_pages, false);
				menu.setGroupVisible(R.id.group_pages_edit, false);				
			} else {
				if (editMode) {
					menu.setGroupVisible(R.id.group_pages, false);
					menu.setGroupVisible(R.id.group_pages_edit, true);					
				} else {
					menu.setGroupVisible(R.id.group_pages, true);
					menu.setGroupVisible(R.id.group_pages_edit, false);
				}
			}
		} else {
			if (editMode) {
				menu.setGroupVisible(R.id.group_pages, false);
				menu.setGroupVisible(R.id.group_pages_edit, true);
			} else {
				menu.setGroupVisible(R.id.group_pages, true);
				menu.setGroupVisible(R.id.group_pages_edit, false);
			}
		}
	}

	/**
	 * Keeps the first visible row across the refresh so the list does not jump back to the top.
	 * Does nothing before the first adapter exists.
	 */
	void reloadPages() {
		if (adapter != null) {

			int position = getListView().getFirstVisiblePosition();
			adapter.setEditMode(editMode);
			adapter.refresh();
			getListView().setSelectionFromTop(position, 0);
		}
	}

	/**
	 * suspendSelection and resumeSelection only set hidden and rebuild the menu, so they change
	 * what is shown only in two-pane mode.
	 */
	public void suspendSelection() {
		hidden = true;
		refreshMenuAndList();
	}

	public void resumeSelection() {
		hidden = false;
		refreshMenuAndList();
	}

	/**
	 * Stays null when there is no list view to attach to.
	 */
	DragHelper listDragHelper=null;

	// implements drag 'n drop
	void setupDragDrop() {
		// Two mechanisms share the list: DragHelper turns a drag gesture into a delete prompt, and
		// the DragDropListView listeners handle reordering and removal.
		ListView mListView=getListView();

		if (mListView!=null) {
			// The drag does not delete anything directly. It passes the row's item id to
			// confirmDeletePage on the UI thread and returns null.
			listDragHelper = new DragHelper(mListView, new DragHelper.DragCallback() {
				@Override
				public DragHelper.DragAction onStartDrag(AbsListView view, int position) {
					final int id_ = (int) adapter.getItemId(position);
					PagesListFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							confirmDeletePage(id_);
						}
					});
					return null;
				}
			} , DragHelper.DragMode.SINGLE_UNDO);
			// Enabled unless dragging is locked in the preferences.
			listDragHelper.setEnabled(!Preferences.isDragLocked(getActivity()));
		}  else {
			listDragHelper=null;
		}

		// The layout's list must be a DragDropListView for this cast to succeed.
		final DragDropListView listView = (DragDropListView) mListView;


		listView.setDropListener(new DragDropListView.DropListener() {
			@Override
			public void onDrop(int from, int to) {

				// Moves the page, selects its new row and saves the document at once. In two-pane
				// mode the moved page becomes current, so dropping row 4 on row 1 shows page index
				// 1 in the detail pane.
				adapter.move(from, to);
				listView.setSelection(to);
				DocumentManager.getInstance().save();
				
				if (twoPane) {
					((PagesListActivity) getActivity()).refreshDetail();
					DocumentManager.setCurrentPage(to);
					callbacks.onPageChanged();
				}
			}
		});

		listView.setRemoveListener(new DragDropListView.RemoveListener() {
			@Override
			public void onRemove(int which) {
				adapter.remove(adapter.getItem(which));
			}
		});

		listView.setDragListener(new DragDropListView.DragListener() {
			@Override
			public void onDragStart() {
				// The lock preference is read again at each drag start, and the helper is
				// re-enabled when the drag ends.
				listDragHelper.setEnabled(!Preferences.isDragLocked(getActivity()));
			}
			@Override
			public void onDragMove(int x, int y) {
			}
			@Override
			public void onDragEnd() {
				listDragHelper.setEnabled(true);
			}
		});
	}

	/**
	 * position is zero-based, and the message shows position + 1, so position 2 asks about page 3.
	 * The dialog cannot be dismissed without choosing. Yes deletes the page, marks the host's data
	 * as changed, refreshes the list without moving the scroll, and refreshes the detail pane in
	 * two-pane mode.
	 */
	void confirmDeletePage(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String msg = getString(R.string.askdeleteonepage)
				+ Integer.toString(position + 1) + "?";
		String yesString=getString(android.R.string.yes);
		String noString=getString(android.R.string.no);
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DocumentManager.getInstance().deletePage(position);
						((ThemedActivity)getActivity()).dataChanged=true;

						int cp3 = getListView().getFirstVisiblePosition();
						adapter.refresh();
						if (twoPane) {
							((PagesListActivity) getActivity()).refreshDetail();
						}
						getListView().setSelectionFromTop(cp3, 0);
						updateTitle(getActivity());
					}
				}).setNegativeButton(noString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Scrolls the list to DocumentManager's current page and updates the title.
	 */
	public void restoreSelection() {
		getListView().setSelection(DocumentManager.getCurrentPage());
		updateTitle(getActivity());
	}

	/**
	 * Rebuilds the adapter for each processing update. In two-pane mode the detail pane is
	 * refreshed while pages are still pending and reset once none are left. Any exception is
	 * swallowed, so a failed update leaves the screen as it was.
	 */
	public void onProcessingUpdate(ImageProcessor.PageItem state) {
		try {
			adapter = new PageAdapter(getActivity());
			setListAdapter(adapter);
			int position = getListView().getFirstVisiblePosition();
			if (twoPane) {
				if (DocumentManager.getInstance().getPendingProcess()>0){
					((PagesListActivity) getActivity()).refreshDetail();
				} else {
					((PagesListActivity) getActivity()).resetDetail();					
				}
			}
			getListView().setSelectionFromTop(position, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Guard for bulk actions (reedit, bulk delete, split): with no selection it shows a notice and
	 * returns false.
	 */
	private boolean checkPageSelected() {
		if (!adapter.hasSelection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.pagenotsel)).setCancelable(
					true);
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
		return true;
	}

	/**
	 * Passes the adapter's selection flags to ReeditTask once at least one page is selected.
	 */
	private void startReedit() {
		if (checkPageSelected()) {
				 new ReeditTask(getActivity(),adapter.getSelection());
		}
	}

	/**
	 * Yes deletes every page flagged in adapter.getSelection(), then refreshes the list in place
	 * and updates the title.
	 */
	private void confirmDeletePages() {
		if (checkPageSelected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String msg = getString(R.string.askdeletepages);
			String yesString=getString(R.string.yes);
			String noString=getString(R.string.no);
			builder.setMessage(msg).setCancelable(false)
					.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DocumentManager.getInstance().deletePages(adapter.getSelection());
							((ThemedActivity)getActivity()).dataChanged=true;
							if (twoPane) {
								((PagesListActivity) getActivity()).refreshDetail();
							}
							ListView v = getListView();
							int cp3 = v.getFirstVisiblePosition();
							adapter.refresh();
							adapter.notifyDataSetChanged();
							v.setSelectionFromTop(cp3, 0);
							updateTitle(getActivity());
						}
					}).setNegativeButton(noString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Builds a DocumentManager from the current document's path and pre-fills the field with its
	 * title. On OK, a RenameTask's work() sets the typed title, adds each page whose selection
	 * flag is true (flag i maps to page i), and makes that document current. onDone then leaves
	 * edit mode. Errors inside work() are swallowed.
	 */
	private void showRenameDialog() {
		if (!checkPageSelected()) return;

		AlertDialog.Builder builder2 = new AlertDialog.Builder(
				getActivity());
		builder2.setTitle(getString(R.string.newname));

		final EditText input = new EditText(getActivity());
		final DocumentManager newDoc=new DocumentManager(getActivity(),DocumentManager.getInstance().getPath());

		input.setText(newDoc.getTitle());
		builder2.setView(input);

		builder2.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new RenameTask(getActivity()){
							@Override
							void work() {
								try {
									String nt=input.getText().toString();
									newDoc.setTitle(nt);
									int pc=adapter.getSelection().size();
									for (int i = 0; i < pc; i++) {
										if (adapter.getSelection().get(i)) {
											ReferencedPage rp = DocumentManager.getInstance().getPage(i);
											newDoc.addPage(rp);
										}
									}							
									DocumentManager.setCurrent(newDoc);
								} catch (Exception e) {
								}
							}

							@Override
							void onDone() {
								resetEditState();
							}
						};
					}
				});

		builder2.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder2.show();

	}

	/**
	 * Three formats. In edit mode with 2 of 10 selected: "Name, <selected> 2/10". In two-pane mode
	 * with current page index 2: "Name, <pagenum> 3/10". Otherwise: "Name, 10 <pages>".
	 */
	private void updateTitle(Activity activity) {
		String name = DocumentManager.getInstance().getTitle();
		String title;
		if (editMode)
			title = name + ", " + getString(R.string.selected) + " "
					+ Integer.toString(adapter.getSelectedCount()) + "/"
					+ Integer.toString(DocumentManager.getInstance().getPageCount());
		else if (twoPane)
			title = name + ", " + getString(R.string.pagenum) + " "
					+ Integer.toString(DocumentManager.getCurrentPage() + 1) + "/"
					+ Integer.toString(DocumentManager.getInstance().getPageCount());
		else
			title = name + ", "
					+ Integer.toString(DocumentManager.getInstance().getPageCount()) + " "
					+ getString(R.string.pages);
		activity.setTitle(title);
	}

	/**
	 * Works only from the context menu. The popup is sized to the row's width and placed relative
	 * to the row's left and top edges.
	 */
	private void showPreview() {
		if (contextMenuInfo != null) {
			View v = contextMenuInfo.targetView;
			int position = contextMenuInfo.position;

			ReferencedPage p = DocumentManager.getInstance().getPage(position);
			String url = p.getName();

			if (v != null)
				PagePreview.show(getActivity(),url, v.getWidth(),v.getLeft()+46,v.getTop()+46);
		}
	}

	/**
	 * Works only from the context menu. The clipboard is cleared, then either every selected page
	 * is added in index order, or only the pressed row if nothing is selected.
	 */
	private void copyPages() {
		if (contextMenuInfo != null) {
			PageClipboard.clear();
			if (adapter.hasSelection()) {
				int pc=adapter.getSelection().size();
				for (int i = 0; i < pc; i++) {
					if (adapter.getSelection().get(i)) {
						ReferencedPage p=DocumentManager.getInstance().getPage(i);
						PageClipboard.add(p);
					}
				}
			} else {
				ReferencedPage p=DocumentManager.getInstance().getPage(contextMenuInfo.position);
				PageClipboard.add(p);
			}
		}
	}

	private void pastePages() {
		// Only works from the context menu. Clipboard pages are inserted in order starting at the
		// long-pressed row's position, and that row's selection is cleared.
		if (contextMenuInfo != null) {
			int pc=PageClipboard.count();
			if (pc!=0){
				DocumentManager dm=DocumentManager.getInstance();
				for (int i = 0; i < pc; i++) {
					ReferencedPage p=(ReferencedPage)PageClipboard.get(i);
					// The target index grows with i, so pasting two pages at row 5 puts them at
					// rows 5 and 6 and pushes the old row 5 to row 7.
					dm.insertPage(contextMenuInfo.position + i,p);
					adapter.setSelected(contextMenuInfo.position, false);
				}
				int cp2 = getListView().getFirstVisiblePosition();
				adapter.refresh();
				getListView().setSelectionFromTop(cp2, 0);
			}
		}
	}

	/**
	 * Marks every row and refreshes the adapter so the checked state is redrawn.
	 */
	protected void selectAll() {
		adapter.selectAll();
		adapter.refresh();
	}

	protected void selectNone() {
		adapter.selectNone();
		adapter.refresh();
	}

	private void startCamera() {
		CameraHelper.startCamera(this, getListView());
	}

	/**
	 * CameraHelper gets the first chance to consume the permission result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		if (!CameraHelper.handlePermissionResult(this, requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * On success, JpegExporter gets the first chance. The remaining handlers run only in
	 * single-pane mode. A scan result may queue a bounds calculation before opening
	 * SelectAreaActivity; otherwise a billing result or a PDF import result is handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (JpegExporter.handleResult(getActivity(),requestCode, resultCode, data)) {
				return;
			}
		}
		if (!twoPane && resultCode == Activity.RESULT_OK && ScanProcessor.handleResult(getActivity(), requestCode, resultCode, data, false, "")) {
			if (twoPane) 
				((PagesListActivity) getActivity()).refreshDetail();
			if (Preferences.needsBoundsCalc(getActivity())){
				RequestCodes.startProcess(getActivity(), ImageProcessor.ProcessMode.PROCESS_CALCBOUNDS,false, false);
			}
			startActivity(new Intent(getActivity(), SelectAreaActivity.class));
		} else if (!twoPane && resultCode == Activity.RESULT_OK && BillingHelper.handleResult(this, requestCode, resultCode, data, false, "")) {
			if (twoPane) 
				((PagesListActivity) getActivity()).refreshDetail();
		} else if (!twoPane && requestCode == RequestCodes.PDF_REQUEST && resultCode == Activity.RESULT_OK) {
			ImportRouter.handleResult(this,requestCode,resultCode,data);
		}
	}

	/**
	 * Starts a processor over the pending pages with a new adapter, so the list shows pages as
	 * they arrive.
	 */
	@Override
	public void startNewScan() {
		adapter = new PageAdapter(getActivity());
		setListAdapter(adapter);
		ImageProcessor imageProcesor = new ImageProcessor();
		imageProcesor.start(getActivity(), true, DocumentManager.getInstance().getPendingProcess());
		imageProcesor.attach(getActivity());		
	}

	@Override
	public void openSelectArea() {
		startActivity(new Intent(getActivity(), SelectAreaActivity.class));
	}

	/**
	 * One task per page index. Each task adds recognize()'s res[0] to recognizedCount and res[1]
	 * to ocrConfidenceSum. A null result still counts as processed. Each task posts the processed
	 * count as the message code, and any Throwable posts -1, which stops the timer and closes the
	 * dialog.
	 */
	private class OcrWorker extends Thread {
		private int pageIndex;
		private Handler progressHandler;

		OcrWorker(int pageIndex, Handler progressHandler) {
			this.pageIndex = pageIndex;
			this.progressHandler = progressHandler;
		}

		@Override
		public void run(){
			this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					progressHandler.sendEmptyMessage(-1);
				}
			});
			try {
				ReferencedPage rp = DocumentManager.getInstance().getPage(pageIndex);
				int[] res = rp.recognize(getActivity());
				int done;
				// Holding the fragment's lock keeps concurrent workers from losing updates. done
				// is read inside the lock, so each message carries the count at that moment.
				synchronized (PagesListFragment.this) {
					if (res != null) {
						recognizedCount += res[0];
						ocrConfidenceSum += res[1];
					}	
					processedCount++;
					done = processedCount;
				}
				progressHandler.sendEmptyMessage(done);
			} catch (Throwable throwable) {
				progressHandler.sendEmptyMessage(-1);
			}
		}	
	}
	
	/**
	 * Set by the dialog's Cancel button and checked by the handler when the count reaches the page
	 * count.
	 */
	private boolean ocrCancelled=false;
	
	/**
	 * Does nothing for an empty document. When Store.isEnabled reports the OCR feature id, a lock
	 * screen is shown instead. With no language modules an alert is shown; with exactly one, it is
	 * stored and used at once. With several, a multi-choice dialog lets the user pick.
	 */
	private void runOcrAll() {
		if (!(DocumentManager.getInstance().getPageCount() == 0)) {
			if (Store.isEnabled(getActivity(),R.id.ocr_feature)) {
				BackupManager.showLock(getActivity(), R.id.ocr_feature);
			} else {
				
				
				CharSequence[] langs = AdHelper.getLanguageNames();
				if (langs == null || langs.length == 0) {
					AlertDialog.Builder s = new AlertDialog.Builder(getActivity());
					s.setMessage(R.string.need_ocr_module);
					s.show();
					return;
				}
				
				final CharSequence[] lngs = AdHelper.getLanguageCodes();
				
				final int lsn=langs.length;

				if (lsn==1){
					Preferences.setOcrLanguage(getActivity(),(String)lngs[0]);
					runOcrProcessing();
					return;
				}

				final boolean[] selected = new boolean[lsn];
				
				boolean[] checked = new boolean[lsn];
				String ol = Preferences.getOcrLanguage(getActivity());
				for (int i = 0; i < lsn; i++) {
					// A substring test against the stored preference, so a stored "xx+yy"
					// pre-checks both the xx and yy codes.
					if (ol.contains(lngs[i])) {
						checked[i] = true;
					} else
						checked[i] = false;
					selected[i] = checked[i];
				}

				//language selection dialog
				AlertDialog.Builder ocrDialog = new AlertDialog.Builder(getActivity());
				ocrDialog
						.setTitle(R.string.sel_ocr_language)
						.setMultiChoiceItems(langs, checked,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
										selected[which] = isChecked;
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										return;
									}
								})
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Joins the chosen codes with '+'. If the first and third
										// languages are checked, the result is "c1+c3". With
										// nothing checked, nothing is stored and OCR does not
										// start.
										String ocrLang = "";
										for (int i = 0; i < lsn; i++) {
											if (selected[i]) {
												if (ocrLang.length() != 0) {
													ocrLang += "+";
												}
												ocrLang += String.valueOf(lngs[i]);
											}
										}
										if (ocrLang.length() > 0) {
											Preferences.setOcrLanguage(getActivity(),ocrLang);
											runOcrProcessing();
										}
									}
								});
				ocrDialog.show();



			}
		}
	}
	
	/**
	 * Resets the counters and DocumentManager's OCR state, then shows a progress dialog that
	 * closes only through its Cancel button or the handler. The pool uses one thread fewer than
	 * the core count, with a minimum of one, so 4 cores give 3 workers. One OcrWorker is queued
	 * per page. shutdown() lets the queued tasks finish, and a timer posts processedCount every
	 * 100 ms.
	 */
	private void runOcrProcessing(){
		if (DocumentManager.getInstance().getPageCount() == 0) return;

		DocumentManager.getInstance().prepareOcr(getActivity());
		DocumentManager.getInstance().setOcrState(0);
		recognizedCount = 0;
		ocrConfidenceSum = 0;
		processedCount = 0;
		ocrCancelled=false;

		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage(getActivity().getString(R.string.processing));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setProgress(0);
		progress.setCancelable(false);
		progress.setMax(DocumentManager.getInstance().getPageCount());

		final Timer timer = new Timer();

		// The Handler belongs to the thread that called runOcrProcessing, so dialog updates run
		// there. A code of zero or more is a progress count. finished ensures the completion
		// branch runs once, because both workers and the timer can post the final count. The
		// average confidence is the sum divided by the page count and truncated, so a sum of 170
		// over 2 pages shows 85.
		final Handler handler = new Handler() {
			private boolean finished = false;

			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					try {
						progress.setProgress(msg.what);
						String s = getActivity().getString(R.string.processing);
						s += "("
								+ Integer.toString(DocumentManager.getInstance()
										.getOcrProgress()) + ")";
						progress.setMessage(s);
						if (msg.what == progress.getMax() && !finished) {
							finished = true;
							timer.cancel();
							
							if (!ocrCancelled){
								progress.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setTitle(R.string.ocr_result_title);
								builder.setMessage(String.format(getActivity().getString(R.string.ocr_results),
										recognizedCount, (int) (ocrConfidenceSum / DocumentManager
												.getInstance().getPageCount())));
								builder.setPositiveButton(R.string.view_as_text,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												viewAsText();
											}
										});
								builder.show();
							} else {
								DocumentManager.getInstance().resetOcr();
							}
						}
					} catch (Exception e) {
					}
				} else {
					timer.cancel();
					try {
						progress.dismiss();
					} catch (Exception e) {
					}
				}
			}
		};
		// Cancel does not stop the executor here. It records the state in DocumentManager and sets
		// ocrCancelled, so the completion branch calls resetOcr instead of showing results.
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getActivity().getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DocumentManager.getInstance().setOcrState(1);
						ocrCancelled=true;
					}
				});
		progress.show();

		int numWorkers =Math.max( RequestCodes.getCoreCount()-1,1);
		final int pageCount= DocumentManager.getInstance().getPageCount();
		OcrWorker[] workers=new OcrWorker[numWorkers];
		ExecutorService executor = Executors. newFixedThreadPool(numWorkers); 

		for (int i=0;i<pageCount;i++){
			executor.execute(new OcrWorker(i, handler));
		}						
		executor.shutdown();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(processedCount);
			}
		}, 0, 100);
		
		
	}
	/**
	 * Opens the text view only if DocumentManager reports recognized text. FLAG_ACTIVITY_CLEAR_TOP
	 * clears any activities above an existing instance of that activity in the task.
	 */
	private void viewAsText() {
		if (DocumentManager.getInstance().getRecognizedCount() != 0) {
			Intent intent = new Intent(getActivity(),
					ViewAsTextActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			AlertDialog.Builder s = new AlertDialog.Builder(
					getActivity());
			s.setMessage(R.string.notrecognized);
			s.show();
		}
	}

	/**
	 * An empty name becomes the platform's "untitled" string. The document is saved immediately
	 * and the title refreshed.
	 */
	protected void renameDocument() {
		AlertDialog.Builder builder2 = new AlertDialog.Builder(
				getActivity());
		builder2.setTitle(getString(R.string.rename));

		final EditText input = new EditText(getActivity());
		input.setText(DocumentManager.getInstance().getTitle());
		builder2.setView(input);

		builder2.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString();
						if (name.length() == 0)
							name = getActivity()
									.getString(android.R.string.untitled);
						DocumentManager.getInstance().setTitle(name);
						DocumentManager.getInstance().save();
						updateTitle(getActivity());
					}
				});
		builder2.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder2.show();
	}
	
	/**
	 * The list is reloaded only when a page reaches STATE_PROCESSED.
	 */
	public void onProcessStateChanged(ImageProcessor.PageItem state) {
		if (state==ImageProcessor.PageItem.STATE_PROCESSED){
			reloadPages();
		}
	}	
	
	@Override
	public void onStopFragment() {
		super.onStopFragment();
	}

	/**
	 * Used after a split: in two-pane mode the detail pane is reset and shown first. Then a new
	 * adapter is built, edit mode ends, and the list, menu and title are refreshed in that order.
	 */
	public void resetEditState() {
		if (twoPane) {
			((PagesListActivity) getActivity()).resetDetail();
			((PagesListActivity) getActivity()).showDetail();
		}
		adapter = new PageAdapter(getActivity());
		setListAdapter(adapter);
		editMode = false;
		reloadPages();
		refreshMenuAndList();
		updateTitle(getActivity());
	}
}
