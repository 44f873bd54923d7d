/*
 * Shows the pages of the current scan document from MDScanActivity in a drag-and-drop list and
 * runs page-level actions on them: capture or load a picture, save, share, rename, copy and paste,
 * delete, build a new scan from marked pages, and batch re-edit. A mark button switches the
 * toolbar between a normal set (camera, load, save, share) and a mark set (delete, new, reedit);
 * in mark mode, tapping a row toggles its entry in the static selectedPages list. loadPages
 * rebuilds that list and the adapter on every onStart, after a paste and after switching scans, so
 * marks never outlive a reload. Dialog buttons are handled by separate listener classes that
 * receive this activity. Results come back through onActivityResult under request codes 1 (picture
 * chooser), 2 (system camera) and 4 (preferences).
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

// activity for page manipulations of the current scan
public class Pages extends Activity
		implements View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, PageEventListener {

	/**
	 * One Boolean per page index, created in loadPages with MDScanActivity.getPageCount() entries,
	 * all false. Each "are any pages marked?" check and copyPages scan this list by index, so it
	 * must stay the same length as the page list. Because it is static, it is shared by every
	 * instance of this activity.
	 */
	public static ArrayList<Boolean> selectedPages = new ArrayList<Boolean>();
	/**
	 * Set by startPages or restartPages before the activity is launched and read in onCreate. It
	 * is static because it is written from static methods, before any instance exists.
	 */
	private static Boolean batchMode = false;

	/**
	 * Both are written by takePhoto before the camera starts. imagePath is read back in
	 * onActivityResult for request code 2; being static, the value is kept across activity
	 * instances.
	 */
	private static Uri outputUri;
	private static String imagePath;

	PageAdapter pageAdapter;
	private View adView = null;

	UndoManager undoManager = null;

	/**
	 * Adapter position of the row the context menu was opened on, set in onCreateContextMenu. It
	 * is read by the context item handlers and is the fallback page for copyPages.
	 */
	int contextPosition;

	// batch request input parameters
	int batchPreset;
	/**
	 * Loaded from Prefs each time showReeditDialog opens, and used to preset the dialog's spinner
	 * and checkbox.
	 */
	boolean autoCrop;
	/**
	 * Toggled by the mark button. It decides whether a row tap marks the page or opens it for
	 * editing, whether "select all" appears in the context menu, and it is copied to
	 * pageAdapter.reorderMode.
	 */
	private Boolean markMode = false;

	/**
	 * Both listeners are attached to the DragDropListView in loadPages, so every rebuilt list gets
	 * them again.
	 */
	private OnItemSwappedListener dropListener = new PageReorderListener(this);

	private OnItemRemovedListener removeListener = new PagesItemClickListener(this);

	// stop on cancel
	boolean cancelRequested;

	/**
	 * Obtained in onCreate. onClick vibrates only when the preference is on and this is non-null.
	 */
	private Vibrator vibrator;

	/**
	 * Clears batchMode so that onCreate does not show the batch warning.
	 */
	public static void startPages(Activity parent) {
		batchMode = Boolean.valueOf(false);
		Intent localIntent = new Intent(parent, Pages.class);
		parent.startActivity(localIntent);
	}

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP and the standard launch mode, an existing Pages instance in the
	 * task is finished and created again, so onCreate runs and reads the new batchMode value.
	 */
	public static void restartPages(Activity parent, boolean batchFlag) {
		batchMode = Boolean.valueOf(batchFlag);
		Intent localIntent = new Intent(parent, Pages.class);
		localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		parent.startActivity(localIntent);
	}

	/**
	 * The message is toomachbatch1, then the hard-coded number 4, then toomachbatch2, joined by
	 * spaces. The dialog cannot be cancelled, so one of the two buttons must be pressed.
	 */
	private void showTooManyBatchWarning(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String str = ctx.getString(R.string.toomachbatch1) + " "
				+ Integer.toString(4) + " "
				+ ctx.getString(R.string.toomachbatch2);
		builder.setMessage(str)
				.setCancelable(false)
				.setPositiveButton(ctx.getString(R.string.yes),
						new MarketLinkListener(this, ctx))
				.setNegativeButton(ctx.getString(R.string.no),
						new DialogCancelListener(this));
		builder.create().show();
	}

	/**
	 * The activity finishes after handing the path on, so Back does not return to this list.
	 */
	private void openScanFile(String fileName) {
		MDScanActivity.openPageFromFile(this, fileName, Boolean.valueOf(false));
		finish();
	}

	/**
	 * Each of the eight toolbar buttons gets onClick, which dispatches by view id, and
	 * onLongClick, which shows a tooltip toast.
	 */
	private void bindButtons() {
		View button = findViewById(R.id.camera_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);

		button = findViewById(R.id.load_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);

		button = findViewById(R.id.save_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);

		button = findViewById(R.id.share_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);

		button = findViewById(R.id.mark_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);

		button = findViewById(R.id.delete_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);

		button = findViewById(R.id.new_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);

		button = findViewById(R.id.reedit_id);
		button.setOnClickListener(this);
		button.setLongClickable(true);
		button.setOnLongClickListener(this);
	}

	// ask if user wants to delete marked pages
	private void confirmDeletePages() {
		// Stops at the first marked entry. An empty list counts as no marks, and then only a "page
		// not selected" toast is shown. showNewNameDialog and showReeditDialog repeat the same
		// check.
		boolean marks = false;
		int cnt = selectedPages.size();
		for (int i = 0; i < cnt; i++) {
			if (selectedPages.get(i).booleanValue()) {
				marks = true;
				break;
			}
		}
		if (!marks) {
			MessageToaster.show(this, getString(R.string.pagenotsel), 1,
					true);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String str = getString(R.string.askdeletepages);
			// The dialog cannot be dismissed without answering; the deletion itself is done by
			// DeletePageClickListener.
			builder.setMessage(str)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DeletePageClickListener(this))
					.setNegativeButton(getString(R.string.no),
							new IgnoreClickListener(this));
			builder.create().show();
		}
	}

	// rename scan title
	private void showRenameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.rename_title));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// Prefilled with the current title. getCurrentDoc() is not checked for null here.
		input.setText(MDScanActivity.getCurrentDoc()
				.getTitle());
		builder.setView(input);

		builder.setPositiveButton(getString(R.string.ok),
				new TitleDialogClickListener(this, input));

		builder.setNegativeButton(getString(R.string.cancel), new CloseClickListener(this));
		builder.show();
	}

	// create new scan from marked pages
	private void showNewNameDialog() {
		boolean marks = false;
		int cnt = selectedPages.size();
		for (int i = 0; i < cnt; i++) {
			if (selectedPages.get(i).booleanValue()) {
				marks = true;
				break;
			}
		}
		if (!marks) {
			MessageToaster.show(this, getString(R.string.pagenotsel), 1,
					true);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.newname));

			final EditText input = new EditText(this);
			// A fresh ProjectFile is created before the dialog opens so that its default title can
			// prefill the field. The same object is handed to RenameClickListener together with
			// the input.
			final ProjectFile newdoc = new ProjectFile("");
			input.setText(newdoc.getTitle());
			builder.setView(input);

			builder.setPositiveButton(getString(R.string.ok),
					new RenameClickListener(this, input, newdoc));

			builder.setNegativeButton(getString(R.string.cancel),
					new NoOpDialogListener(this));

			builder.show();
		}
	}

	//reedit page dialog
	private void showReeditDialog() {
		boolean marks = false;
		int cnt = selectedPages.size();
		for (int i = 0; i < cnt; i++) {
			if (selectedPages.get(i).booleanValue()) {
				marks = true;
				break;
			}
		}
		if (!marks) {
			MessageToaster.show(this, getString(R.string.pagenotsel), 1,
					true);
		} else {
			// Both defaults come from Prefs on every open, so values chosen in an earlier dialog
			// appear again only if they were stored there.
			autoCrop = Prefs.getReeditAutoCrop(this);
			batchPreset = Prefs.getReeditPreset(this);
			Dialog alert = new Dialog(this);
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.setContentView(R.layout.batchoptions);
			// Reedit reuses the batch options layout, so the delay row is hidden.
			alert.findViewById(R.id.batchdelay).setVisibility(View.GONE);

			Spinner spinner = (Spinner) alert.findViewById(R.id.processas_spinner);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.presets,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(batchPreset);

			TextView note = (TextView) alert.findViewById(R.id.batchnote_text);
			note.setText("");

			TextView caption = (TextView) alert.findViewById(R.id.caption);
			caption.setText(R.string.reedit);

			// The slow-processing note is shown at open time only when a preset other than index 0
			// is selected and the device reports fewer than two CPUs. The selection listener
			// receives the same note view.
			if ((batchPreset > 0) && (MDScanActivity.cpuCount < 2)) {
				note.setText(R.string.slow_note);
			}

			spinner.setOnItemSelectedListener(new SlowNoteSelectionListener(this, note));

			CheckBox cb = (CheckBox) alert.findViewById(R.id.autocrop);
			cb.setChecked(autoCrop);

			Button btn = (Button) alert.findViewById(R.id.batch_start);
			// The Start button's listener gets the checkbox, the spinner and the dialog, so it can
			// read the chosen values and close the dialog.
			btn.setOnClickListener(new PrefsSaveListener(this, cb, spinner, alert));

			alert.show();
		}

	}

	// process a batch of pages in another thread
	final void processBatch() {
		// The progress maximum is the number of marked pages, while the thread receives cnt, the
		// full list length. For example, 10 pages with 3 marked give a maximum of 3 and a thread
		// that walks all 10 indices.
		int cnt = selectedPages.size();
		int to_process = 0;
		for (int i = 0; i < cnt; i++) {
			if (selectedPages.get(i).booleanValue()) {
				to_process++;
			}
		}

		// Locks the current orientation before the dialog opens, so a rotation cannot recreate the
		// activity while the dialog and the thread refer to it.
		updateOrientation();

		// start progress dialog
		ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getString(R.string.processing));
		pd.setMax(to_process);
		pd.setCancelable(false);
		// Reset before each run, so a cancel left from an earlier batch does not stop this one.
		// The dialog itself cannot be cancelled; only its negative button reaches
		// StopDialogListener.
		cancelRequested = false;
		pd.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel), new StopDialogListener(this));
		pd.show();

		DismissProgressHandler progressHandler =
				new DismissProgressHandler(this, pd);

		// create processing thread
		PageProcessingThread ppt = new PageProcessingThread(this,
				cnt, pd, progressHandler);

		// start work
		ppt.start();
	}

	@Override
	public ScrollResult onPageIndexChanged(final AbsListView view,
										   final int index) {
		// runOnUiThread runs the runnable at once when called on the UI thread and posts it
		// otherwise, so this callback may arrive from any thread. It always returns null.
		Runnable mPortraitRunnable = new PositionRunnable(this, index);

		runOnUiThread(mPortraitRunnable);

		return null;
	}

	/**
	 * Looks up the MediaStore DATA column for the uri. It returns null when the query gives no
	 * cursor, the column is missing or there are no rows. managedQuery ties the cursor to this
	 * activity's lifecycle.
	 */
	public String getFilePathFromUri(final Uri uri) {
		String res = null;
		Cursor cursor = managedQuery(uri, new String[]{MediaStore.Images.Media.DATA},
				null, null, null);

		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				res = cursor.getString(column_index);
			}
		}
		return res;
	}

	/**
	 * Every call replaces selectedPages with all-false entries and creates a new PageAdapter, so
	 * all marks are cleared. Without a current document, the activity shows an out-of-memory toast
	 * and finishes.
	 */
	protected void loadPages() {
		ProjectFile doc = MDScanActivity.getCurrentDoc();
		if (doc != null) {
			selectedPages = new ArrayList<Boolean>();
			for (int i = 0; i < MDScanActivity.getPageCount(); i++) {
				selectedPages.add(Boolean.valueOf(false));
			}
			pageAdapter = new PageAdapter(this);

			DragDropListView lv = (DragDropListView) findViewById(R.id.listview);
			lv.setAdapter(pageAdapter);
			lv.setOnItemClickListener(this);

			setTitle(MDScanActivity.getCurrentTitle() + ", "
					+ MDScanActivity.getCurrentName());

			lv.setDropListener(dropListener);
			lv.setRemoveListener(removeListener);

		} else {
			MessageToaster.show(this, getString(R.string.nomemory), 0,
					true);
			finish();
		}
	}

	// copy selected pages into internal memory list
	void copyPages(int position) {
		// Two passes: the first counts the marks to size the array, the second fills it in
		// ascending order. For example, marks at indices 1 and 4 give {1, 4}; with no marks, only
		// contextPosition is copied.
		int cnt = selectedPages.size();
		int mark_cnt = 0;
		for (int i = 0; i < cnt; i++) {
			if (selectedPages.get(i).booleanValue()) {
				mark_cnt++;
			}
		}
		int[] copy_pos;
		if (mark_cnt != 0) {
			// copy marked
			copy_pos = new int[mark_cnt];
			mark_cnt = 0;
			for (int i = 0; i < cnt; i++) {
				if (selectedPages.get(i).booleanValue()) {
					copy_pos[mark_cnt] = i;
					mark_cnt++;
				}
			}
		} else {
			// copy present page
			copy_pos = new int[1];
			copy_pos[0] = contextPosition;
		}
		MDScanActivity.getCurrentDoc().selectPages(copy_pos);
	}

	// paste list into current position
	void pastePages(int position) {
		// Records the first visible row before loadPages rebuilds the adapter, then restores it,
		// so the list keeps its scroll position after the paste. The reload also clears all marks.
		MDScanActivity.getCurrentDoc().pasteSelectedAfter(position);
		ListView lv = (ListView) findViewById(R.id.listview);
		int top = lv.getFirstVisiblePosition();
		loadPages();
		pageAdapter.notifyDataSetChanged();
		lv.setSelectionFromTop(top, 0);
	}


	boolean isPortrait() {
		boolean isPortrait;

		Configuration config = getResources().getConfiguration();
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();

		// Every rotation case uses the same test, so the result equals whether the configuration
		// orientation is portrait.
		switch (rotation) {
			default:
			case Surface.ROTATION_0:
				isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90:
				isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
				break;
		}
		return isPortrait;

	}

	// start camera activity or ask for a picture
	public void takePhoto() {
		// Without a camera, the method only shows a toast and returns.
		if (!MDScanActivity.isCameraAvailable()) {
			MessageToaster.show(this, getString(R.string.cantcamera), 10000, true);
			return;
		}

		MDScanActivity.cameraFallback = Prefs.getSystemCamera(this);

		File f;
		try {
			// Any file left at the next shot path is deleted first. A failure to get or delete the
			// path is reported as a storage-card problem and stops the capture.
			imagePath = MDScanActivity.nextShotPath();
			f = new File(imagePath);
			f.delete();
		} catch (Exception e) {
			MessageToaster.show(this, getString(R.string.cantsdcard), 10000, true);
			return;
		}

		outputUri = Uri.fromFile(f);

		// The custom camera is started with startActivity, so no result comes back here. If
		// starting it throws, the system camera is stored as the permanent choice in Prefs and
		// used below.
		if (!MDScanActivity.cameraFallback) { // use custom camera activity
			try {
				Intent newIntent = new Intent(this, CameraActivity.class);

				newIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

				newIntent.putExtra("Portrait", isPortrait());
				newIntent.putExtra("BatchMode", false);

				newIntent.putExtra("CreateNewDoc", false);

				this.startActivity(newIntent);
				return;
			} catch (Exception e) {
				MDScanActivity.cameraFallback = true;
				Prefs.setSystemCamera(this, true);
			}

		}

		// call phone's camera app
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		// Request code 2 makes onActivityResult open the captured image in the editor.
		startActivityForResult(i, 2);

	}

	// ask if user wants to delete current page
	void confirmDeletePage(int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The shown page number is position + 1, so position 0 reads as page 1.
		String str = getString(R.string.askdeleteonepage) + Integer.toString(position + 1) + "?";

		builder.setMessage(str)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DeleteOnePageClickListener(this, position))
				.setNegativeButton(getString(R.string.no),
						new NoOpPagesListener(this));
		builder.create().show();
	}

	// ask which format user wants to send
	void showShareDialog() {
		// The share formats come from the sharescan array; MenuDialogClickListener receives the
		// chosen item.
		new AlertDialog.Builder(this).setTitle(R.string.share_title)
				.setItems(R.array.sharescan, new MenuDialogClickListener(this)).show();

	}

	// release thumbnails in visible items
	void releaseThumbnails() {
		ListView lv = (ListView) findViewById(R.id.listview);
		if (lv != null) {
			// Walks as many child indices as the adapter has items and passes each child view to
			// PageAdapter.clearIcon.
			int cnt = pageAdapter.getCount();
			for (int i = 0; i < cnt; i++) {
				View v = lv.getChildAt(i);
				PageAdapter.clearIcon(v);
			}
		}
	}

	/**
	 * Paste appears in the context menu only when ProjectFile reports a marked selection, that is,
	 * after a copy.
	 */
	boolean canPaste() {
		return ProjectFile.hasMarkedSelection();
	}

	boolean canCopy() {
		// Always true, so onCreateContextMenu never removes the copy item.
		return true;
	}

	// lock the current screen orientation
	public void updateOrientation() {
		final Configuration config = getResources().getConfiguration();
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();

		// Maps display rotation plus current orientation to a fixed requested orientation. For
		// example, ROTATION_180 in portrait gives REVERSE_PORTRAIT, ROTATION_90 in landscape gives
		// LANDSCAPE, and ROTATION_270 in landscape gives REVERSE_LANDSCAPE. An unknown rotation is
		// treated like ROTATION_0.
		switch (rotation) {
			default:
			case Surface.ROTATION_0:
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			case Surface.ROTATION_180:
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
			case Surface.ROTATION_270:
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
			case Surface.ROTATION_90:
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
		}

	}

	// result from preferences, picture chooser or camera
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String str;
		String path;
		Boolean saved = false;

		// back from preferences
		if (requestCode == 4) {
			saved = false;
			ActivityHelper.applySettings(this, saved);
			MDScanActivity.prefLayoutMode = Prefs
					.getImageSize(this);
			str = Prefs.getLanguage2(this);
			if (!str.equals(MDScanActivity.displayLanguage)) {
				MDScanActivity.restartActivity(this);
			}
			if (undoManager != null) {
				undoManager.setSwipeDisabled(!Prefs.getSwipeToDel(this));
			}
			return;
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					if (data != null) {
						Uri uri = data.getData();
						// The uri path is the default; a MediaStore file path replaces it when the
						// lookup finds one.
						path = uri.getPath();

						str = getFilePathFromUri(uri);
						if (str != null) {
							path = str;
						}
						if (path != null) {
							openScanFile(path);
						}
					}
					break;
				case 2:
					// imagePath is the static value stored by takePhoto before the system camera
					// was started.
					MDScanActivity.openEditPage(this, imagePath, Boolean.valueOf(false));
					finish();
					break;
			}
		}

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is applied before setContentView, so the layout is inflated with the chosen
		// language.
		MDScanActivity.applyLocale(this);
		setContentView(R.layout.pages);
		boolean saved = false;
		ActivityHelper.applySettings(this, saved);

		adView = AdHelper.createAdView(this);

		View layout = findViewById(R.id.listview);

		registerForContextMenu(layout);

		bindButtons();

		// The long-tap tip is shown once; the static flag is cleared right after.
		if (MDScanActivity.showLongTapTip) {
			MessageToaster.show(this, getString(R.string.longtap), 1,
					false);
		}
		MDScanActivity.showLongTapTip = false;

		if (batchMode) {
			showTooManyBatchWarning(this);
		}

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// The UndoManager is created only when the list view exists, and starts with
		// swipe-to-delete set from Prefs.
		AbsListView lv = (AbsListView) findViewById(R.id.listview);
		if (lv != null) {
			undoManager = new com.zenvetec.mdscanlite.UndoManager(lv, this, UndoMode.SINGLE_UNDO);
			undoManager.setSwipeDisabled(!Prefs.getSwipeToDel(this));
		} else {
			undoManager = null;
		}

	}

	@Override
	public void onBackPressed() { // system "back" key
		// Goes back to the projects screen instead of the default Back behaviour, then closes this
		// activity.
		MDScanActivity.openProjects(null);
		finish();
	}

	@Override
	public void onClick(View v) {

		// A 50 ms vibration is given for each button press when the preference is on.
		if ((Prefs.getVibration(this)) && (vibrator != null)) {
			vibrator.vibrate(50);
		}
		switch (v.getId()) {

			case R.id.camera_id:
				com.a.a.e.a("Pages: Press Camera");
				takePhoto();
				break;

			case R.id.save_id:
				com.a.a.e.a("Pages: Press Save");
				MDScanActivity.showSaveDialog(this);
				return;

			case R.id.load_id:
				com.a.a.e.a("Pages: Press Load");
				Intent newIntent = new Intent();
				newIntent.setType("image/*");
				// The image chooser result arrives under request code 1, which opens the picked
				// file as a page.
				newIntent.setAction("android.intent.action.GET_CONTENT");
				Intent chooser = Intent.createChooser(newIntent,
						getString(R.string.selectpicture));
				startActivityForResult(chooser, 1);
				break;

			case R.id.new_id:
				showNewNameDialog();
				break;

			case R.id.share_id:
				com.a.a.e.a("Pages: Press Send");
				showShareDialog();
				break;

			case R.id.delete_id:
				confirmDeletePages();
				break;

			case R.id.reedit_id:
				showReeditDialog();
				break;

			case R.id.mark_id:
				com.a.a.e.a("Pages: Press Mark");
				ImageButton ibt = (ImageButton) findViewById(R.id.mark_id);
				// Flips mark mode, notifies the adapter while keeping the first visible row in
				// place, then swaps which toolbar set is visible.
				markMode = !markMode;
				pageAdapter.reorderMode = markMode;
				ListView lv = (ListView) findViewById(R.id.listview);
				int top = lv.getFirstVisiblePosition();
				pageAdapter.notifyDataSetChanged();
				lv.setSelectionFromTop(top, 0);
				if (markMode) {
					ibt.setImageResource(R.drawable.markoff);
					findViewById(R.id.delete_id).setVisibility(View.VISIBLE);
					findViewById(R.id.new_id).setVisibility(View.VISIBLE);
					findViewById(R.id.reedit_id).setVisibility(View.VISIBLE);
					findViewById(R.id.camera_id).setVisibility(View.GONE);
					findViewById(R.id.load_id).setVisibility(View.GONE);
					findViewById(R.id.save_id).setVisibility(View.GONE);
					findViewById(R.id.share_id).setVisibility(View.GONE);
				} else {
					ibt.setImageResource(R.drawable.mark);
					findViewById(R.id.delete_id).setVisibility(View.GONE);
					findViewById(R.id.new_id).setVisibility(View.GONE);
					findViewById(R.id.reedit_id).setVisibility(View.GONE);
					findViewById(R.id.camera_id).setVisibility(View.VISIBLE);
					findViewById(R.id.load_id).setVisibility(View.VISIBLE);
					findViewById(R.id.save_id).setVisibility(View.VISIBLE);
					findViewById(R.id.share_id).setVisibility(View.VISIBLE);
				}

				break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		ScanPage page;
		switch (item.getItemId()) {
			case R.id.preview:

				page = MDScanActivity.getPage(contextPosition);

				ListView lv = (ListView) findViewById(R.id.listview);
				// Converts the adapter position into a child index of the visible rows. For
				// example, position 12 with first visible row 10 gives child 2. The child is null
				// when the row is not on screen, and then no preview is shown.
				int top = contextPosition - lv.getFirstVisiblePosition();

				View v = ((ListView) findViewById(R.id.listview))
						.getChildAt(top);
				if (v != null) {
					PreviewToast.showScaledPreview(this,
							page.getCachePath(), v.getWidth(), v.getLeft() + 46,
							v.getTop() + 46);
				}
				break;

			case R.id.delete:
				confirmDeletePage(contextPosition);
				break;

			case R.id.help:
				MDScanActivity.openHelpPage(this, "screen_doc.html");
				break;

			case R.id.copy:
				copyPages(contextPosition);
				break;

			case R.id.paste:
				pastePages(contextPosition);
				break;

			case R.id.selectall:
				int cnt = selectedPages.size();
				for (int i = 0; i < cnt; i++) {
					// Marks every page, then refreshes the list without moving the scroll
					// position. The method returns true for every item, including unknown ones.
					selectedPages.set(i, true);
				}
				lv = (ListView) findViewById(R.id.listview);
				top = lv.getFirstVisiblePosition();
				pageAdapter.notifyDataSetChanged();
				lv.setSelectionFromTop(top, 0);
				break;

		}
		return true;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position is stored before the menu is shown, so the item handlers act on the row
		// that was long-pressed.
		contextPosition = info.position;
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pagescontextmenu, menu);

		if (!markMode) {
			menu.removeItem(R.id.selectall);
		}

		if (!canCopy()) {
			menu.removeItem(R.id.copy);
		}

		if (!canPaste()) {
			menu.removeItem(R.id.paste);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// API levels below 11 inflate a separate menu resource.
		if (Build.VERSION.SDK_INT < 11) {
			inflater.inflate(R.menu.menupages, menu);
		} else {
			inflater.inflate(R.menu.menupages_new, menu);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		AdHelper.destroyAdView(this, adView);
		super.onDestroy();
	}

	// click on a page
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if (markMode) { // multiselect
			// Toggles the page's mark and updates the row's mark icon at once, then notifies the
			// adapter.
			selectedPages.set(position, !selectedPages.get(position));
			ImageView iv = (ImageView) v.findViewById(R.id.mark);
			if (iv != null) {
				if (selectedPages.get(position).booleanValue()) {
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setVisibility(View.INVISIBLE);
				}
			}
			pageAdapter.notifyDataSetChanged();
		} else { // open page for edit
			// Passes the position to MDScanActivity.removePage and then to openEditImage. The
			// activity finishes whatever openEditImage returns.
			MDScanActivity.removePage(position);
			Boolean saved = false;
			if (MDScanActivity.openEditImage(this, Boolean.valueOf(saved))) {
			}

			finish();
		}

	}

	@Override
	public boolean onLongClick(View v) { // tooltips
		int str_id;
		// Unknown ids return false, so the long click is not consumed. The delete button uses the
		// plain delete string as its tip.
		switch (v.getId()) {
			default:
				str_id = -1;
				break;
			case R.id.camera_id:
				str_id = R.string.camera_tip;
				break;
			case R.id.load_id:
				str_id = R.string.load_tip;
				break;
			case R.id.new_id:
				str_id = R.string.newproject_tip;
				break;
			case R.id.delete_id:
				str_id = R.string.delete;
				break;
			case R.id.save_id:
				str_id = R.string.savescan_tip;
				break;
			case R.id.share_id:
				str_id = R.string.sharescan_tip;
				break;
			case R.id.reedit_id:
				str_id = R.string.reedit_tip;
				break;
			case R.id.mark_id:
				str_id = R.string.markpage_tip;
				break;
		}
		if (str_id != -1) {
			MessageToaster.show(this, getString(str_id), 1, false);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				// CLEAR_TOP brings an existing MDScanActivity to the top and closes the activities
				// above it.
				Intent upIntent = new Intent(this, MDScanActivity.class);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(upIntent);
				break;

			case R.id.settings:
				MDScanActivity.openPreferences(this);
				break;

			case R.id.about:
				MDScanActivity.openAbout(this);
				break;

			case R.id.help:
				MDScanActivity.openHelpPage(this, "screen_doc.html");
				break;

			case R.id.moresoft:
				MDScanActivity.openMarketSearch(this);
				break;

			case R.id.rename:
				showRenameDialog();
				break;

			case R.id.delete:
				confirmDeletePages();
				break;

			case R.id.prevscan:
				// The list is reloaded only when the switch to another scan succeeds.
				if (MDScanActivity.selectPreviousDoc()) {
					loadPages();
				}
				break;

			case R.id.nextscan:
				if (MDScanActivity.selectNextDoc()) {
					loadPages();
				}
				break;

			default:
				return false;
		}
		return true;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {

		super.onStart();

		com.a.a.e.a(this, "ANALYTICS_API_KEY_PLACEHOLDER");

		// Reloading on each start rebuilds the adapter and selection list and clears all marks.
		loadPages();

		if (pageAdapter != null) {
			pageAdapter.notifyDataSetChanged();
		}

		ActivityHelper.applySettings(this, false);
	}

	@Override
	public void onStop() {
		super.onStop();
		com.a.a.e.a(this);

		// Both steps run only after loadPages has created an adapter: the visible row icons are
		// cleared first, then the adapter recycles its thumbnails.
		if (pageAdapter != null) {
			releaseThumbnails();
			pageAdapter.recycleThumbnails();
		}
	}

}
