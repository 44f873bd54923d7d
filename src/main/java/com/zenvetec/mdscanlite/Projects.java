/*
 * Activity that lists the scan projects in the projects directory. From it the user can open,
 * rename, paste into, preview, delete, mark and merge projects, or start a new scan from the
 * camera or a picked image. Project paths and their selection flags live in two static parallel
 * lists. loadProjects rebuilds them on every onStart and sorts them with a comparator fed from the
 * order saved in sort.dat, then writes that order back. List positions are turned into indexes for
 * these lists through adapter.getItemId. Dialog buttons, drag-drop and search go to separate
 * listener classes, each of which receives this activity.
 */
package com.zenvetec.mdscanlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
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
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Projects extends Activity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, SaveCallback, PageEventListener {

	
	/**
	 * Static, so a save still running when this activity is recreated is handed the new instance
	 * through refreshProgress in onCreate. onSuccess and onCancelled clear it.
	 */
	static SaveProgressController pendingCallback = null;
	private static Uri cameraUri; 

	private View adView = null;
	private UndoManager swipeUndo = null;

	/**
	 * The current search text. It is reset to empty when the options menu is built and when mark
	 * mode starts with a query set.
	 */
	public static String searchQuery = ""; 
	
	/**
	 * Parallel to selectedFlags: index i in both lists refers to the same project. loadProjects
	 * replaces both with new lists, so any reference to the old lists goes stale.
	 */
	public static ArrayList <String> projectPaths = new ArrayList<String>(); 
	public static ArrayList <Boolean> selectedFlags = new ArrayList<Boolean>(); 
	Menu optionsMenu; 
	/**
	 * Raw list position captured in onCreateContextMenu. The menu handlers map it through
	 * adapter.getItemId before indexing projectPaths.
	 */
	int contextPosition;

	/**
	 * When true, taps toggle selection instead of opening a project, rows show the grabber, and
	 * the delete and merge buttons replace camera and load.
	 */
	private Boolean markMode = false;
	private Vibrator vibrator;
	private File projectsDir = null; 

	ProjectListAdapter adapter;
	DragDropListView listView;
	

	private OnItemSwappedListener dropListener = new ProjectsSelectListener(this);

	private OnItemRemovedListener removeListener = new ProjectsItemClickListener(this);



	/**
	 * Passes the image file to MDScanActivity and closes this list.
	 */
	private void openScanFile(String path) {
		MDScanActivity.openPageFromFile(this, path, true);
		finish();
	}

	/**
	 * contextPosition here is already a projectPaths index. The first visible row is saved and
	 * restored around notifyDataSetChanged, so the list keeps its scroll position.
	 */
	private void pasteProject(int contextPosition) {
		int index;
		String targetPath; 
		ProjectFile projectFile;

		index = contextPosition; 
		targetPath = projectPaths.get(index);
		projectFile = new ProjectFile(targetPath);
		projectFile.pasteSelected();

		int idx = listView.getFirstVisiblePosition();
		adapter.notifyDataSetChanged();
		listView.setSelectionFromTop(idx, 0);


	}

	/**
	 * Shows a text dialog filled with the project's current title. ProjectRenameListener applies
	 * the new name when OK is pressed.
	 */
	private void renameProject(int contextPosition) {

		final ProjectFile editfile;
		int index;
		String startpath; 


		index = contextPosition; 

		startpath = projectPaths.get(index);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.rename_title));

		final EditText input = new EditText(this);

		editfile = new ProjectFile(startpath);
		String str = null;
		str = editfile.getTitle();
		input.setText(str);

		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new ProjectRenameListener(this, input, editfile));

		alert.setNegativeButton(getString(R.string.cancel), new ProjectsInfoClickListener(this));

		alert.show();

	}

	/**
	 * Rebuilds both lists from the files in the projects directory that MdsFileFilter accepts,
	 * sorts them, and installs a fresh adapter and the click, drop and remove listeners. The
	 * activity finishes if the directory path can't be obtained.
	 */
	private void loadProjects() {

		int i, count; 
		FilenameFilter filter;
		String[] flist;
		String name;

		if (projectsDir == null) {
			try {
				projectsDir = new File(MDScanActivity.getProjectsDir());
			} catch(Exception e) {
				finish();
				return;
			}
		}

		try {
			// mkdirs creates the directory on first use. A SecurityException is ignored, and the
			// exists() check below decides what happens.
			projectsDir.mkdirs();
		} catch(SecurityException e) {}

		if (projectsDir.exists())
		{
			filter = new MdsFileFilter(this);
			flist = projectsDir.list(filter);
			count = flist.length;

			projectPaths = new ArrayList <String> ();
			selectedFlags = new ArrayList <Boolean> (); 
			for (i = 0; i < count; i++)
			{
				name = flist[i];
				// The directory string is joined to the name with no separator, so
				// getProjectsDir() must already end with one.
				projectPaths.add(MDScanActivity.getProjectsDir() + name);
				selectedFlags.add(false);
			}
		} else {
			projectPaths = new ArrayList <String> (); 
			selectedFlags = new ArrayList <Boolean> (); 
		}

		// Sorting reorders only projectPaths, which keeps the two lists in step only because every
		// flag is false at this point.
		sortProjects();

		adapter = new ProjectListAdapter(this);
		listView = (DragDropListView) findViewById(R.id.listview);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);


	}

	final void reloadProjects() {
		loadProjects();
	}

	private void setupButtons() {

		View vw;

		vw = findViewById(R.id.camera_id);
		vw.setOnClickListener(this);
		vw.setLongClickable(true);
		vw.setOnLongClickListener(this);

		vw = findViewById(R.id.load_id);
		vw.setOnClickListener(this);
		vw.setLongClickable(true);
		vw.setOnLongClickListener(this);

		vw = findViewById(R.id.mark_id);
		vw.setOnClickListener(this);
		vw.setLongClickable(true);
		vw.setOnLongClickListener(this);

		vw = findViewById(R.id.delete_id);
		vw.setOnClickListener(this);
		vw.setLongClickable(true);
		vw.setOnLongClickListener(this);

		vw = findViewById(R.id.merge_id);
		vw.setOnClickListener(this);
		vw.setLongClickable(true);
		vw.setOnLongClickListener(this);

	}

	/**
	 * A confirmation is shown only when at least one flag is set. The deletion itself is done by
	 * ProjectsDeleteClickListener.
	 */
	private void deleteSelected() {

		Boolean oneSel = false;
		int i, count;
		String msg, yes, no;

		count = selectedFlags.size();
		for (i = 0; i < count; i++)
			if (selectedFlags.get(i)) {
				oneSel = true;
				break;
			}

		if (!oneSel) {
			MessageToaster.show(this, getString(R.string.projnotsel), Toast.LENGTH_LONG, true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			msg     = getString(R.string.askdeletescans);
			yes     = getString(R.string.yes);
			no      = getString(R.string.no);
			builder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(yes, new ProjectsDeleteClickListener(this))
			.setNegativeButton(no, new ProjectsCloseClickListener(this));

			AlertDialog alert = builder.create();
			alert.show();
		}

	}


	/**
	 * Returns the path list last written by saveSortOrder. It returns null when sort.dat is
	 * missing or can't be read or cast, and the comparator then receives that null.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> readSortOrder() {

		ArrayList<String> res = null;
		ObjectInputStream obj_in;
		File sortFile;

		sortFile = new File(MDScanActivity.getProjectsDir() + "sort.dat");
		if (sortFile.exists()) {

			try {
				obj_in = new ObjectInputStream (new FileInputStream(sortFile));
				res = (ArrayList<String>) obj_in.readObject();
				obj_in.close();
			} catch(final Exception ex) {
				res = null;
			}
		}
		return res;
	}


	/**
	 * Serializes the current projectPaths order to sort.dat. Any failure is dropped without a
	 * message.
	 */
	final void saveSortOrder() {

		ObjectOutputStream obj_out;
		File sortFile;

		sortFile = new File(MDScanActivity.getProjectsDir() + "sort.dat");

		try {
			obj_out = new ObjectOutputStream (new FileOutputStream(sortFile));
			obj_out.writeObject(Projects.projectPaths);
			obj_out.close();
		} catch(final Exception ex) {
		}
	}

	/**
	 * The order is saved right after sorting, so sort.dat matches the list as it is now shown.
	 */
	private void sortProjects() {
		ArrayList<String> invec;
		ProjectsSortComparator psc;

		invec = readSortOrder();
		psc = new ProjectsSortComparator(this, invec);
		Collections.sort(projectPaths, psc);

		saveSortOrder();

	}


	/**
	 * At least two projects must be flagged. For example, flags [true, false, true] give a count
	 * of 2 and open the name dialog, while a single flag shows the cantmerge toast. The suggested
	 * name comes from a ProjectFile built with an empty path.
	 */
	private void mergeSelected() {
		int i, count;
		String title, cont;
		AlertDialog.Builder alert;
		EditText input;
		final ProjectFile editfile;

		count = 0;
		for(i = 0; i < selectedFlags.size(); i++)
			if (selectedFlags.get(i))
				count++;

		if (count < 2) {
			MessageToaster.show(this, getString(R.string.cantmerge), Toast.LENGTH_LONG, true); 
		} else {
			alert = new AlertDialog.Builder(this);
			title = getString(R.string.mergenewname);
			alert.setTitle(title);

			input = new EditText(this);

			editfile = new ProjectFile("");
			cont = editfile.getTitle();
			input.setText(cont);

			alert.setView(input);
			alert.setPositiveButton(getString(R.string.ok), new ProjectsRenameDeleteListener(this, input, editfile));
			alert.setNegativeButton(getString(R.string.cancel), new ProjectsNoticeClickListener(this));

			alert.show();
		}

	}

	/**
	 * Maps the pressed row to its projectPaths index and posts the follow-up work to the UI
	 * thread.
	 */
	@Override
	public ScrollResult onItemLongPress (AbsListView pView, final int position) {

		final int finalPos = (int) adapter.getItemId(position);

		runOnUiThread(new ProjectsPositionRunnable(this, finalPos));

		return null;
	}




	/**
	 * Looks up the file path in the media store's DATA column for a content URI. Returns null when
	 * there is no cursor, no such column or no rows, so onActivityResult falls back to
	 * Uri.getPath().
	 */
	public String getPathFromUri(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;

		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = 
					cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				result = cursor.getString(column_index);
		} 

		return result;
	}


	@Override
	public void onSuccess() {
		pendingCallback = null; 
		Pages.startPages(this);
	}

	/**
	 * pos is a projectPaths index. The message is askdeleteonescan, a space, the project's summary
	 * and a question mark.
	 */
	void confirmDeleteScan(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg;

		msg = getString(R.string.askdeleteonescan);
		msg += " " + ProjectFile.getSummary(this, projectPaths.get(pos)) + "?";

		String yes     = getString(R.string.yes);
		String no      = getString(R.string.no);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(yes, new DeleteProjectListener(this, pos))
		.setNegativeButton(no, new ProjectsCancelClickListener(this));

		AlertDialog alert = builder.create();
		alert.show();

	}


	@Override
	public void onCancelled() {
		pendingCallback = null; 
	}



	/**
	 * Reports whether the current configuration orientation is portrait. The value goes to the
	 * in-app camera as the Portrait extra.
	 */
	boolean isPortrait() {
		Configuration config = getResources().getConfiguration();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		boolean isCameraNaturallyPortriat;

		isCameraNaturallyPortriat = config.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch (display.getRotation()) {
		case Surface.ROTATION_90: isCameraNaturallyPortriat = config.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
		case Surface.ROTATION_180: isCameraNaturallyPortriat = config.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
		case Surface.ROTATION_270: isCameraNaturallyPortriat = config.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
		default: isCameraNaturallyPortriat = config.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
		}
		return isCameraNaturallyPortriat;
	}

	/**
	 * Static, so the path set by launchCamera is still there when onActivityResult handles request
	 * 2.
	 */
	static private String cameraFilePath;
	/**
	 * Reserves the next shot path, deleting any file already there, then starts CameraActivity
	 * unless the system camera is preferred. If starting it throws, the system-camera preference
	 * is saved as true and ACTION_IMAGE_CAPTURE is used with request code 2. That result opens the
	 * shot in the editor.
	 */
	public void launchCamera() {
		File fi;
		
		if (!MDScanActivity.isCameraAvailable()) {
			MessageToaster.show(this, getString(R.string.cantcamera), 10000, true);
			return;
		}
 
		
		MDScanActivity.cameraFallback = Prefs.getSystemCamera(this);
 
		try {
			cameraFilePath = MDScanActivity.nextShotPath();
			fi = new File(cameraFilePath);
			fi.delete(); 
		} catch (Exception e) { 
			MessageToaster.show(this, getString(R.string.cantsdcard), 10000, true);
			return; 
		}
		
		cameraUri = Uri.fromFile(fi); 

		if (!MDScanActivity.cameraFallback) {
			try {
				// try the in-app camera first
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				intent.putExtra("Portrait", isPortrait()); 
				intent.putExtra("BatchMode", false);
				intent.putExtra("CreateNewDoc", true);

				// start the image capture Intent
				startActivity(intent);
				return;
				
			} catch (Exception e) {
				MDScanActivity.cameraFallback = true;
				Prefs.setSystemCamera(this, true);
			}
		}
		
		// fall back to the system camera
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

		startActivityForResult(intent, 2);
	}


	/**
	 * Works only on API 11 and later, and needs optionsMenu, which onCreateOptionsMenu sets.
	 * Entering mark mode clears any active query and hides the search view; leaving mark mode
	 * shows it again.
	 */
	void updateSearchVisibility() {

		SearchView searchView; 

		if (Build.VERSION.SDK_INT >= 11) {
			MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);
			searchView = (SearchView) searchItem.getActionView();
			if (searchView != null) {
				if (markMode) {
					if (!searchQuery.isEmpty()) {
						searchQuery = ""; 
						searchView.setQuery(searchQuery, false); 
					}
					searchView.setIconified(true);
					searchView.setVisibility(View.INVISIBLE);

				} else {
					searchView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	

	/**
	 * Clears thumbnails from the row views before onStop has the adapter release them.
	 */
	void releaseItemViews() {

		if (listView != null) {
			int count = adapter.getCount();
			View vg;

			for (int idx = 0; idx < count; idx++) {
				vg = listView.getChildAt(idx);
				ProjectListAdapter.clearThumbnail(vg);
			}
		}




	}


	/**
	 * Request 4 is handled whatever the result code. It reapplies settings: layout mode, language
	 * (the activity restarts when it changed) and swipe-to-delete. Requests 1 (gallery picker) and
	 * 2 (system camera) are handled only on RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 4) {
			ActivityHelper.configure(this, false);

			MDScanActivity.prefLayoutMode = Prefs.getImageSize(this);

			String oldLanguage = MDScanActivity.displayLanguage;
			String newLanguage = Prefs.getLanguage2(this); 

			if (!newLanguage.equals(oldLanguage))
				MDScanActivity.restartActivity(this);   

			if (swipeUndo != null) {
				// The inversion is deliberate: the swipe undo manager is on only while
				// swipe-to-delete is off.
				Boolean isEnabled = !Prefs.getSwipeToDel(this); 
				swipeUndo.setEnabled(isEnabled);
			}
		}
		else if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				Uri selectedImage = data.getData();
				String Path = selectedImage.getPath();
				// The media-store path is tried first, and the URI's own path is the fallback.
				String selectedImagePath = getPathFromUri(selectedImage);

				if (selectedImagePath != null) {
					openScanFile(selectedImagePath);
				} else if (Path != null) {
					openScanFile(Path);
				}

			} else if (requestCode == 2) { 
				// cameraFilePath is the path launchCamera handed to the capture intent as
				// EXTRA_OUTPUT.
				MDScanActivity.openEditPage(this, cameraFilePath, true);
				finish();
			}

		}
	}

	@Override 
	public void onClick(View vControl)
	{

		if (Prefs.getVibration(this))
			if (vibrator != null) vibrator.vibrate(50);

		switch (vControl.getId())
		{

		case R.id.camera_id:
		{
			com.a.a.e.a("Projects: Press Camera");
			launchCamera();
			break;
		}

		case R.id.load_id:
		{
			com.a.a.e.a("Projects: Press Load");
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.selectpicture)), 1); 
			break;
		}

		case R.id.mark_id:
		{
			com.a.a.e.a("Projects: Press Mark");
			ImageButton mark = (ImageButton) findViewById(R.id.mark_id);
			// Toggling mark mode swaps which buttons are visible and refreshes the rows so the
			// adapter shows or hides the grabber, keeping the scroll position.
			markMode = !markMode; 
			adapter.showGrabber = markMode; 

			int idx = listView.getFirstVisiblePosition();
			adapter.notifyDataSetChanged();
			listView.setSelectionFromTop(idx, 0);

			if (markMode) {
				mark.setImageResource(R.drawable.markoff);
				findViewById(R.id.delete_id).setVisibility(View.VISIBLE);
				findViewById(R.id.merge_id).setVisibility(View.VISIBLE);
				findViewById(R.id.camera_id).setVisibility(View.GONE);
				findViewById(R.id.load_id).setVisibility(View.GONE);

			} else {
				mark.setImageResource(R.drawable.mark);
				findViewById(R.id.delete_id).setVisibility(View.GONE);
				findViewById(R.id.merge_id).setVisibility(View.GONE);
				findViewById(R.id.camera_id).setVisibility(View.VISIBLE);
				findViewById(R.id.load_id).setVisibility(View.VISIBLE);
			}
			updateSearchVisibility(); 
			
			break;
		}

		case R.id.delete_id:
		{
			deleteSelected();
			break;
		}

		case R.id.merge_id:
		{
			mergeSelected();
			break;
		}
		}

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		boolean r;
		r = true;

		switch (item.getItemId())
		{

		case R.id.rename:
			try {
				// Any exception is swallowed and no message is shown.
				renameProject((int) adapter.getItemId(contextPosition));
			} catch (Exception e) {


			}
			break;

		case R.id.paste:
			try {
				pasteProject((int) adapter.getItemId(contextPosition));
			} catch (Exception e) {


			}
			break;

		case R.id.preview:
		{

			String filestr = ProjectFile.getFirstPagePath(projectPaths.get((int) adapter.getItemId(contextPosition)));

			ListView list = (ListView) findViewById(R.id.listview);

			int first = list.getFirstVisiblePosition();
			// getChildAt counts only visible children, so the raw position is offset by the first
			// visible row. For example, position 12 with first visible 9 is child 3. A row that is
			// off screen gives null, and no preview is shown.
			View entry = (View) list.getChildAt(contextPosition - first);
			// The preview is placed d pixels right of and below the row's top-left corner.
			final int d = 46;
			if (entry != null) {
				PreviewToast.showScaledPreview(this, filestr, entry.getWidth(),
						entry.getLeft()+d, entry.getTop()+d);
			}

			break;

		}

		case R.id.delete:
			confirmDeleteScan((int) adapter.getItemId(contextPosition));
			break;


		case R.id.help:             	MDScanActivity.openHelpPage(this, "screen_scans.html");         break;



		case R.id.selectall:
			{
				// Flags every project. This item is offered only in mark mode, because
				// onCreateContextMenu removes it otherwise.
				final int count = selectedFlags.size();
				for (int i = 0; i < count; i++) {
					selectedFlags.set(i, true);
				}

				int idx = listView.getFirstVisiblePosition();
				adapter.notifyDataSetChanged();
				listView.setSelectionFromTop(idx, 0);
			}
			break;
		}
		return r;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		MDScanActivity.applyLocale(this);
		setContentView(R.layout.projects);

		ActivityHelper.configure(this, false);

		//Ads
		adView = AdHelper.createAdView(this);

		registerForContextMenu(findViewById(R.id.listview));

		setupButtons();

		setTitle(getString(R.string.projects_title));


		// The static flag is cleared right after, so this hint shows once per process.
		if (MDScanActivity.showLongTapHint) MessageToaster.show(this, getString(R.string.longtap), Toast.LENGTH_LONG, false);
		MDScanActivity.showLongTapHint = false;

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// A save still running from an earlier instance gets this activity for its progress
		// display.
		if (pendingCallback != null) pendingCallback.refreshProgress(this);

		AbsListView list = (AbsListView) findViewById(R.id.listview);
		if (list != null) {
			UndoMode undoMode = UndoMode.SINGLE_UNDO;
			swipeUndo = new UndoManager(list, this, undoMode);

			Boolean isEnabled;

			isEnabled = !Prefs.getSwipeToDel(this);
			swipeUndo.setEnabled(isEnabled);

		} else {
			swipeUndo = null;

		}

	}


	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,	ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo temp;

		temp = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The menu position is saved for onContextItemSelected, which runs after the menu is
		// dismissed.
		contextPosition = temp.position;

		super.onCreateContextMenu(contextMenu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.projectscontextmenu, contextMenu);

		if (!markMode)
			contextMenu.removeItem(R.id.selectall);

		// Paste is offered only while some pages are marked for copying.
		if (!ProjectFile.hasMarkedSelection())
			contextMenu.removeItem(R.id.paste);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		MenuInflater inflater;

		super.onCreateOptionsMenu(menu);

		inflater = getMenuInflater();

		// SearchView exists only from API 11, so older devices get the menu without search.
		if (Build.VERSION.SDK_INT < 11) {
			inflater.inflate(R.menu.menuprojects, menu);
		} else {
			
			inflater.inflate(R.menu.menuprojects_search, menu);
			SearchManager searchManager =
					(SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView)
					menu.findItem(R.id.menu_search).getActionView();			
				
			Projects.searchQuery = "";
			searchView.setOnQueryTextListener(new ProjectsSearchListener(this));
			searchView.setSearchableInfo(
					searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(true); 

		}
		// Saved for updateSearchVisibility.
		optionsMenu = menu; 
		return true;
	}




	@Override 
	public void onDestroy() {
		// The ad view is torn down before the activity's own teardown.
		AdHelper.destroyAdView(this, adView);
		super.onDestroy();
	}

	@Override 
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {


		// In mark mode a tap flips that project's flag and its check mark. Otherwise the project
		// becomes the current document; if it has marked pages, the user is asked whether to
		// process them, and with none, Pages opens directly.
		final int idx = (int) adapter.getItemId(position);

		if (markMode == true){

			selectedFlags.set(idx, !selectedFlags.get(idx));
			ImageView mark = (ImageView) view.findViewById(R.id.mark);
			if (mark != null) {
				if (selectedFlags.get(idx))
					mark.setVisibility(View.VISIBLE);
				else
					mark.setVisibility(ImageView.INVISIBLE);
			}
			adapter.notifyDataSetChanged();
		} else {

			MDScanActivity.setCurrentDoc(projectPaths.get(idx));
			ProjectFile currentDoc = MDScanActivity.getCurrentDoc();

			ArrayList <ScanPage> marked = new ArrayList <ScanPage> ();
			currentDoc.collectMarked(marked);
			if (marked.size() > 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String msg = getString(R.string.askprocess);

				String s = currentDoc.getTitle();
				// askprocess must take a string and then an integer, for example the title and 3
				// marked pages.
				msg = String.format(msg, s, marked.size());

				builder.setMessage(msg).setPositiveButton(getString(R.string.yes), 
						new ProjectsOpenClickListener(this, marked, currentDoc))
						.setNegativeButton(getString(R.string.no),
								new ProjectsResetClickListener(this, currentDoc));

				AlertDialog alert = builder.create();

				alert.show();

			} else {
				Pages.startPages(this);
			}


		}
	}

	@Override
	public boolean onLongClick(View v) {

		// -1 means the button is not one of the five. Returning false then leaves the long click
		// unconsumed.
		int tipId = -1;
		boolean res = true;

		switch(v.getId())
		{
		case R.id.camera_id: 
		{
			tipId = R.string.cameraprojects_tip;
			break;
		}

		case R.id.load_id: 
		{
			tipId = R.string.loadprojects_tip;
			break;
		}

		case R.id.mark_id:
		{
			if (markMode) {
				tipId = R.string.back;
			} else {
				tipId = R.string.markproject_tip;
			}
			break;
		}

		case R.id.delete_id:
		{
			tipId = R.string.delete;
			break;
		}

		case R.id.merge_id:
		{
			tipId = R.string.merge;
			break;
		}

		}

		if (tipId != -1) { 
			String msg = getString(tipId);
			MessageToaster.show(this, msg, Toast.LENGTH_LONG, false);
		} else {
			res = false;
		}
		return res;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean r;

		r = true;

		switch (item.getItemId()) {

		case android.R.id.home:
		{
			Intent intent = new Intent(this, MDScanActivity.class);
			// CLEAR_TOP returns to an existing MDScanActivity instead of stacking a new one on
			// top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		case R.id.settings: MDScanActivity.openPreferences(this);           break;
		case R.id.moresoft:         MDScanActivity.openMarketSearch(this);          break;
		case R.id.help:             MDScanActivity.openHelpPage(this, "screen_scans.html");         break;
		case R.id.about:            MDScanActivity.openAbout(this);    break;

		default:
			r = false;
			break;
		}
		return r;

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
	public void onResume()
	{
		super.onResume();
		
	}


	@Override
	public void onStart() {

		super.onStart();
		com.a.a.e.a(this, "YOUR_ANALYTICS_API_KEY");

		// The list is rebuilt on every start, so changes made on other screens appear, and the row
		// views are refreshed.
		reloadProjects(); 
		if (adapter != null)
			adapter.notifyDataSetChanged();

		ActivityHelper.configure(this, false);
		
	
	}

	@Override
	public void onStop() {
		super.onStop();
		com.a.a.e.a(this);
		// Thumbnails are freed while the activity is stopped. The next onStart builds a new
		// adapter through reloadProjects.
		if (adapter != null) {
			releaseItemViews();
			adapter.releaseThumbnails();
		}
		
	}



}
