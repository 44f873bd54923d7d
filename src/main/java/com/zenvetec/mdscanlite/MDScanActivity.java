/*
 * Runs the app's start screen and acts as a static hub for the other screens. It holds the one
 * open ProjectFile in a static field, creates the storage folders at startup, and offers static
 * helpers that open pages for editing, start the camera, build PDFs and ZIPs to save, share or
 * print, and step through saved projects. Input arrives through button clicks, the camera key,
 * share intents and activity results, which use request codes 1 (gallery), 2 (system camera), 3
 * (batch) and 4 (preferences). Many static helpers show toasts and start activities through the
 * static instance field, and the folder paths are also static. Both are set in onCreate, so these
 * helpers depend on onCreate having run.
 */
package com.zenvetec.mdscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

// Main Activity

@SuppressLint("NewApi")
public class MDScanActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener, SaveCallback, EventMonitorListener {

	/**
	 * Set to this activity in onCreate; static helpers use it as the Context for toasts, strings
	 * and startActivity.
	 */
	private static MDScanActivity instance;
	/**
	 * Per-app heap limit in megabytes, read from ActivityManager in onCreate.
	 */
	public static int memoryClass;
	/**
	 * The four folder paths below each end in a slash, so callers append a file name directly;
	 * createAppDirectories fills them.
	 */
	private static String projectsDir;
	private static String shotsDir;
	private static String pagesDir;
	private static String pdfsDir;
	private static String externalPagesDir;
	/**
	 * True when the package manager reports a rear or front camera; when false, startCamera shows
	 * an error toast instead of launching anything.
	 */
	private static boolean hasCamera;
	/**
	 * Target of the next capture; startCamera sets the path and URI, and onActivityResult reads
	 * the path back for request code 2.
	 */
	private static Uri shotUri;
	private static String shotPath;
	public static boolean localeReady = true; // if true, avoids changing locales
	public static boolean optionalFlag = false;
	public static boolean enabledFlag = true;
	/**
	 * When true, startCamera skips CameraActivity and uses the system capture intent; reloaded
	 * from Prefs on each startCamera call.
	 */
	public static boolean cameraFallback = false;
	public static boolean flagE2 = false;

	/**
	 * Refreshed from Prefs.getImageSize each time the preferences screen returns.
	 */
	public static int prefLayoutMode = 0;
	/**
	 * Selects layout main_cl over main; a change in the preference after the preferences screen
	 * returns restarts the activity.
	 */
	public static boolean useCompactLayout = true;
	/**
	 * Language the UI was last built for; onResume and the preferences result compare it with the
	 * stored preference to decide whether to rebuild.
	 */
	public static String displayLanguage = Locale.getDefault().getLanguage();
	/**
	 * Stays 0 when the platform lacks getLargeMemoryClass.
	 */
	public static int largeMemoryClass = 0;
	/**
	 * -1 until onCreate; showBatchOptions shows a slow-processing note when this is below 2 and a
	 * non-zero preset is chosen.
	 */
	public static int cpuCount = -1;

	public static boolean flagL = true;

	/**
	 * Supplies temporary paths for copied incoming images and for PDFs and ZIPs built to share or
	 * print.
	 */
	public static TempFileHelper fileHelper = new TempFileHelper(
			"MDScan");
	/**
	 * The single open document. Every method shown here that replaces it releases the old
	 * document's pages first.
	 */
	private static ProjectFile currentDoc;
	/**
	 * Gallery result as a media-store file path and as the raw URI path; onActivityResult tries
	 * them in that order.
	 */
	private String pickedPath;
	private String pickedUriPath;
	/**
	 * Carries startCamera's createNewDoc across the system-camera round trip; on request code 2 it
	 * becomes openEditPage's deleteFile argument.
	 */
	private static boolean newDocPending;
	/**
	 * Written only by updateOrientation, from the main view's measured size.
	 */
	private static int screenOrientation;
	private EventMonitor eventHandler;
	private Vibrator vibrator;
	/**
	 * Handed to AdHelper.destroyAdView in onDestroy.
	 */
	private View anchorView = null;

	/**
	 * Used as a case label in onLongClick and to find the optional full-version button in
	 * setupButtons.
	 */
	private final int fullVersionId = R.id.full_version;
	private final int fullVersionLabel = R.string.fullversion;

	// Exposed methods for other activities

	public static void createNewDoc() {
		if (currentDoc != null) {
			currentDoc.releasePages();
		}
		currentDoc = new ProjectFile("");
	}

	/**
	 * Delegates to the current document, so a document must already exist.
	 */
	public static ScanPage getPage(int n) {
		return currentDoc.getPage(n);
	}

	/**
	 * Uses the SD card only when the preference is on, more than one storage root is reported, and
	 * the "externalSdCard" entry exists. Otherwise it returns the primary-storage pages folder.
	 * For example, with a card at /storage/sdcard1 it returns "/storage/sdcard1/<app name> pages/"
	 * and creates that folder if needed.
	 */
	public static String getExternalPagesDir(Context context) {
		String ret;

		if (Prefs.getUseExternSd(context)) {
			Map<String, File> storageMap = StorageHelper.getStorageDirs();
			// Fewer than two roots means only primary storage is present, so the SD branch is
			// skipped.
			if (storageMap.size() < 2) {
				ret = externalPagesDir;
			} else {
				// use the external SD card
				File exFile = storageMap.get("externalSdCard");
				if (!exFile.exists()) {
					ret = externalPagesDir;
				} else {
					String appName = context.getString(R.string.app_name);
					ret = exFile.toString() + "/" + appName + " pages/";
					new File(ret).mkdirs();
				}
			}

		} else {
			ret = externalPagesDir;
		}
		return ret;
	}

	/**
	 * Copies the stream into a new temporary .jpg in 16 KB chunks and returns its path. On any
	 * failure it returns an empty string, which is the failure signal the callers check. Both
	 * streams are closed in the finally block whether or not the copy succeeds, so callers must
	 * not reuse the input stream.
	 */
	private String saveStreamToFile(InputStream stream) {
		String outputPageFilename = "";
		FileOutputStream outStream = null;

		try {
			outputPageFilename = fileHelper.getTempPath("Scanpage", "",
					".jpg");

			File out = new File(outputPageFilename);

			outStream = new FileOutputStream(out);

			final int bufferSize = 16 * 1024;
			byte[] pixels = new byte[bufferSize];
			for (;;) {
				int bytesRead = stream.read(pixels, 0, pixels.length);
				if (bytesRead == -1)
					break;
				outStream.write(pixels, 0, bytesRead);
			}
		} catch (Exception e) {
			outputPageFilename = "";
		} finally {
			closeQuietly(outStream);
			closeQuietly(stream);
		}

		return outputPageFilename;
	}

	/**
	 * Closes a stream and ignores errors from close; a null argument is a no-op.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	public static void setPage(int n, ScanPage newPage) {
		currentDoc.insertPage(n, newPage);
	}

	/**
	 * Runs only while localeReady is false. A stored language of "xx" means the system default. It
	 * sets the JVM default locale and updates the base context's resources, so it has to run
	 * before setContentView for inflated layouts to use the new strings.
	 */
	static void applyLocale(Activity act) {
		if (localeReady) {
			return;
		}

		String lang = Prefs.getLanguage2(act);
		if (lang.equals("xx")) {
			lang = Locale.getDefault().getLanguage();
		}
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		act.getBaseContext()
				.getResources()
				.updateConfiguration(config,
						act.getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * HelpActivity reads the page name from the extra "com.zenvetec.MDScan.helppage".
	 */
	public static void openHelpPage(Activity activity, String page) {
		Intent intent = new Intent(activity, HelpActivity.class);
		intent.putExtra("com.zenvetec.MDScan.helppage", page);
		activity.startActivity(intent);
	}

	/**
	 * Validates the image, optionally replaces the document with a fresh one, appends the page,
	 * and opens EditPage. The static instance is preferred over the passed activity as the
	 * launcher. Any exception on the way shows the cantopen toast, so a failed open never reaches
	 * the caller.
	 */
	public static void openPageFromFile(Activity activity, String path,
			Boolean deleteFile) {
		try {
			if (isValidImage(path)) {
				if (deleteFile) {
					if (currentDoc != null) {
						currentDoc.releasePages();
					}
					currentDoc = new ProjectFile("");
				}
				currentDoc.addPage(path, false);
				Intent intent = new Intent(instance, EditPage.class);
				if (instance != null) {
					// Records the main view's orientation before leaving this screen.
					instance.updateOrientation();
					String loading = instance.getString(R.string.loading);
					ToastHelper.show(instance, loading, Toast.LENGTH_SHORT,
							true);
					instance.startActivity(intent);
				} else if (activity != null) {
					String loading = activity.getString(R.string.loading);
					ToastHelper.show(activity, loading, Toast.LENGTH_SHORT, true);
					activity.startActivity(intent);
				}
			}
		} catch (Exception e) {
			if (instance != null) {
				String cantopen = instance.getString(R.string.cantopen);
				ToastHelper.show(instance, cantopen, Toast.LENGTH_SHORT, true);
			} else if (activity != null) {
				String cantopen = activity.getString(R.string.cantopen);
				ToastHelper.show(activity, cantopen, Toast.LENGTH_SHORT, true);
			}
		}
	}

	/**
	 * Picks the next free shot path and records its path and URI, then launches the in-app
	 * CameraActivity unless the system-camera preference is set. If that launch throws, the
	 * preference is switched on permanently and the system ACTION_IMAGE_CAPTURE intent is used
	 * instead, with request code 2. onActivityResult then opens the shot through openEditPage. The
	 * in-app branch returns right after launching, so shotUri is only consumed by the
	 * system-camera branch.
	 */
	public static void startCamera(Activity activity, boolean createNewDoc) {
		cameraFallback = Prefs.getSystemCamera(activity);

		File out;
		try {
			shotPath = nextShotPath();
			out = new File(shotPath);
			out.delete();
		} catch (Exception e) {
			String cantSd = activity.getString(R.string.cantsdcard);
			ToastHelper.show(activity, cantSd, Toast.LENGTH_LONG, true);
			return;
		}
		shotUri = Uri.fromFile(out);

		// Saved statically because the system camera result arrives later in onActivityResult.
		newDocPending = createNewDoc;

		if (!hasCamera) {
			String cantcamera = activity.getString(R.string.cantcamera);
			ToastHelper.show(activity, cantcamera, Toast.LENGTH_LONG, true);
		} else {
			if (!cameraFallback) {
				try {
					Intent intent = new Intent(activity, CameraActivity.class);
					intent.putExtra("Portrait", instance.isPortrait());
					intent.putExtra("BatchMode", false);
					intent.putExtra("CreateNewDoc", createNewDoc);
					instance.startActivity(intent);
					return;
				} catch (Exception e) {
					cameraFallback = true;
					// Persisting the switch means later calls go straight to the system camera.
					Prefs.setSystemCamera(activity, true);
					// proceed to native camera
				}
			}

			// native camera
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the system camera write the full image to shotPath, where the
			// result handler expects it.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, shotUri);
			instance.startActivityForResult(intent, 2);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the buttons' layout space. An exception, such as a missing
	 * view in the current layout, stops at that view and leaves the remaining views unchanged.
	 */
	static void setMainButtonsVisible(boolean newVisibility) {

		int visibilityValue = newVisibility ? View.VISIBLE : View.INVISIBLE;
		try {
			instance.findViewById(R.id.shotphoto_button).setVisibility(
					visibilityValue);
			instance.findViewById(R.id.import_button).setVisibility(
					visibilityValue);
			instance.findViewById(R.id.myscans_button).setVisibility(
					visibilityValue);
			instance.findViewById(R.id.settings_button).setVisibility(
					visibilityValue);
			instance.findViewById(R.id.batchmode_button).setVisibility(
					visibilityValue);
			instance.findViewById(R.id.help_button).setVisibility(
					visibilityValue);
			instance.findViewById(R.id.text).setVisibility(visibilityValue);

			instance.findViewById(R.id.version).setVisibility(visibilityValue);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Checks the current page's image, falls back to instance as the launcher, and tells EditImage
	 * whether the page is new. Returns the validity so the caller can react when nothing was
	 * opened.
	 */
	public static boolean openEditImage(Activity activity, Boolean isNewPage) {

		boolean valid = isValidImage(currentDoc.getCurrentPage()
				.getImagePath());

		if (valid) {
			if (activity == null) {
				activity = instance;
			}

			Intent intent = new Intent(activity, EditImage.class);
			intent.putExtra("com.zenvetec.mdscan.newpage", isNewPage);
			String loading = instance.getString(R.string.loading);
			ToastHelper.show(activity, loading, Toast.LENGTH_SHORT,
					false);
			activity.startActivity(intent);
		}
		return valid;
	}

	/**
	 * A bounds-only decode reads the image header without allocating pixels. BitmapFactory leaves
	 * outWidth at -1 when the file cannot be decoded, and that case returns false after showing
	 * the cantopen toast through instance.
	 */
	public static boolean isValidImage(String path) {

		BitmapFactory.Options dims = new BitmapFactory.Options();
		dims.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(path, dims);
		} catch (Exception e) {
			String cantopen = instance.getString(R.string.cantopen);
			ToastHelper.show(instance, cantopen, Toast.LENGTH_SHORT, true);
			return false;
		}

		if ((dims.outWidth == -1) || (dims.outWidth == -1)) {
			String cantopen = instance.getString(R.string.cantopen);
			ToastHelper.show(instance, cantopen, Toast.LENGTH_SHORT, true);
			return false;
		}
		return true;

	}

	/**
	 * Delegates to ProjectFile.takePage.
	 */
	public static ScanPage getPageByIndex(int n) {
		return currentDoc.takePage(n);
	}

	/**
	 * Same rules as getExternalPagesDir but with a " PDFs/" folder. For example, with the
	 * preference off it returns the primary-storage pdfsDir.
	 */
	public static String getPdfsDirFor(Context context) {
		String ret;

		if (Prefs.getUseExternSd(context)) {
			Map<String, File> storageMap = StorageHelper.getStorageDirs();
			if (storageMap.size() < 2) {
				ret = pdfsDir;
			} else {
				// use the external SD card
				File exFile = storageMap.get("externalSdCard");
				if (!exFile.exists()) {
					ret = pdfsDir;
				} else {
					String appName = context.getString(R.string.app_name);
					ret = exFile.toString() + "/" + appName + " PDFs/";
					new File(ret).mkdirs();
				}
			}

		} else {
			ret = pdfsDir;
		}
		return ret;
	}

	/**
	 * CLEAR_TOP reuses a Projects screen already in the back stack and removes the activities
	 * above it.
	 */
	public static void openProjects(Activity act) {
		if (act == null) {
			act = instance;
		}
		Intent intent = new Intent(act, Projects.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(intent);
	}

	/**
	 * Collects each page's cache path in page order and hands the array to PageZipper, which
	 * writes the archive to filename.
	 */
	private static void buildZip(Activity activity, String filename) {
		int nPages = getCurrentDoc().getPageCount();

		// build array of pages
		String strArray[] = new String[nPages];
		for (int i = 0; i < nPages; ++i) {
			strArray[i] = getCurrentDoc().getPage(i).getCachePath();
		}

		PageZipper pageZipper = new PageZipper(strArray, filename);
		pageZipper.zipPages(activity);
	}

	/**
	 * Works like openPageFromFile, but adds the page with addPage(path, true) and shows a nomemory
	 * toast when no document exists. That happens when deleteFile is false and nothing has been
	 * opened yet.
	 */
	public static void openEditPage(Activity activity, String path,
			Boolean deleteFile) {
		try {
			if (isValidImage(path)) {
				if (deleteFile) {
					if (currentDoc != null) {
						currentDoc.releasePages();
					}
					currentDoc = new ProjectFile("");
				}
				if (currentDoc == null) {
					String nomemory = instance.getString(R.string.nomemory);
					ToastHelper.show(instance, nomemory, Toast.LENGTH_SHORT, true);
				} else {
					currentDoc.addPage(path, true);
					Intent intent = new Intent(instance, EditPage.class);
					if (instance != null) {
						instance.updateOrientation();
						String loading = instance.getString(R.string.loading);
						ToastHelper.show(instance, loading, Toast.LENGTH_SHORT,
								false);
						instance.startActivity(intent);
					} else if (activity != null) {
						String loading = activity.getString(R.string.loading);
						ToastHelper.show(activity, loading, Toast.LENGTH_SHORT,
								false);
						activity.startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			if (instance != null) {
				String cantopen = instance.getString(R.string.cantopen);
				ToastHelper.show(instance, cantopen, Toast.LENGTH_SHORT, true);
			} else if (activity != null) {
				String cantopen = activity.getString(R.string.cantopen);
				ToastHelper.show(activity, cantopen, Toast.LENGTH_SHORT, true);
			}
		}
	}

	/**
	 * Releases the old document's pages, then loads the project at path.
	 */
	public static void setCurrentDoc(String path) {
		if (currentDoc != null) {
			currentDoc.releasePages();
		}
		currentDoc = new ProjectFile(path);
	}

	public static Boolean isCameraAvailable() {
		return hasCamera;
	}

	/**
	 * Only moves the document's current index to n.
	 */
	public static void removePage(int n) {
		currentDoc.setCurrentIndex(n);
	}

	/**
	 * The classic-start and restore-backup options are shown only when Prefs is opened from this
	 * screen. Request code 4 makes onActivityResult re-read layout and language on return.
	 */
	public static void openPreferences(Activity activity) {
		if (activity == instance) {
			Prefs.hideClassicStart = false;
			Prefs.hideRestoreBackup = false;
		} else {
			Prefs.hideClassicStart = true;
			Prefs.hideRestoreBackup = true;
		}
		activity.startActivityForResult(new Intent(activity, Prefs.class), 4);
	}

	/**
	 * Non-cancelable dialog; "yes" opens the store search through the static instance rather than
	 * the passed context.
	 */
	public static void showPaidFeatureDialog(Context activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String msg = activity.getString(R.string.notinfree);
		String yesString = activity.getString(R.string.yes);
		String noString = activity.getString(R.string.no);

		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Uses the static instance, not the dialog's context, to open the search.
						openMarketSearch((Activity) instance);
					}
				}).setNegativeButton(noString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Writes every page of the current document to a PDF at path.
	 */
	public static void exportPages(String path) {
		currentDoc.exportPdf(instance, path);
	}

	public static ProjectFile getCurrentDoc() {
		return currentDoc;
	}

	/**
	 * Exceptions are swallowed, so on a device with no app for the store URI nothing happens.
	 */
	public static void openMarketSearch(Activity activity) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pub:Example Vendor"));
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes only the current page to a PDF at path.
	 */
	public static void exportPdfTo(String path) {
		currentDoc.exportCurrentPage(instance, path);
	}

	public static String getProjectsDir() {
		return projectsDir;
	}

	public static void openAbout(Activity activity) {
		activity.startActivity(new Intent(activity, About.class));
	}

	public static String getPagesDir() {
		return pagesDir;
	}

	// draw up save parameters dialog

	public static void showSaveDialog(final Activity activity) {
		// Refuses with a toast when the document has no pages. The name field starts with the
		// document title. The SD checkbox, shown only when a second storage root exists, writes
		// the preference as soon as it is toggled. getPdfsDirFor then reads it on OK; for example,
		// title "Scan 2" with no SD gives pdfsDir + "Scan 2.pdf".
		if (getPageCount() == 0) {
			String noPages = activity.getString(R.string.scannopagesave);
			ToastHelper.show(activity, noPages, Toast.LENGTH_LONG, true);
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(activity.getString(R.string.saveas));

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		// Converts 8 dp to pixels; at density 2.0 that is 16 px at the sides and 8 px at the
		// bottom.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8.0f, metrics);
		layout.setPadding(padding, 0, padding, padding / 2);

		// File nameField
		final EditText nameField = new EditText(activity);
		nameField.setText(getCurrentDoc().getTitle());
		layout.addView(nameField);

		// external sdcard checkbox
		if (hasExternalSd()) {
			CheckBox externSdCheck = new CheckBox(activity);
			externSdCheck.setText(R.string.extern_sd);
			boolean externSd = Prefs.getUseExternSd(activity);
			externSdCheck.setChecked(externSd);
			// The preference is saved at toggle time, so it persists even if the dialog is
			// cancelled.
			externSdCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton compoundButton,
						boolean isChecked) {
					Prefs.setUseExternSd(activity, isChecked);
				}
			});
			layout.addView(externSdCheck);
		}
		alert.setView(layout);

		alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The typed name is placed in the PDFs directory and passed to exportPdfTo, which
				// exports only the current page.
				Editable valueFile = nameField.getText();
				String pdfFilename = getPdfsDirFor(activity) + valueFile.toString() + ".pdf";
				exportPdfTo(pdfFilename);
				String export = activity.getString(R.string.exported);
				ToastHelper.show(activity, export, Toast.LENGTH_SHORT, true);
			}
		});
		alert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	public static String getShotsDir() {
		return shotsDir;
	}

	/**
	 * Exports every page to a temporary PDF named after the title and hands it to ShareHelper.
	 * With zero pages it shows a toast and returns.
	 */
	public static void sendPdf(Activity activity) {
		if (getPageCount() == 0) {
			String noPages = activity.getString(R.string.scannopagesend);
			ToastHelper.show(activity, noPages, Toast.LENGTH_LONG, true);
			return;
		}
		String fileName = getCurrentDoc().getTitle();
		String pdfFilename = fileHelper.getTempPath(fileName, "",
				".pdf");

		exportPages(pdfFilename);

		new ShareHelper(pdfFilename,
				"application/pdf", activity, activity.getString(R.string.send_title), fileName);
	}

	/**
	 * Saves the document but keeps its pages loaded.
	 */
	public static void closeCurrentDoc() {
		currentDoc.save();
	}

	/**
	 * Exports all pages to a temporary PDF, then opens PrintDialogActivity with the file URI, the
	 * PDF MIME type and the title.
	 */
	public static void printPdf(Activity activity) {
		if (getPageCount() == 0) {
			String noPages = activity.getString(R.string.scannopagesend);
			ToastHelper.show(activity, noPages, Toast.LENGTH_LONG, true);
			return;

		}
		String fileName = getCurrentDoc().getTitle();
		String pdfFilename = fileHelper.getTempPath(fileName, "",
				".pdf");
		exportPages(pdfFilename);
		Intent intent = new Intent(activity, PrintDialogActivity.class);
		intent.setDataAndType(Uri.fromFile(new File(pdfFilename)), "application/pdf");
		intent.putExtra("title", fileName);
		activity.startActivity(intent);
	}

	/**
	 * Returns the first free name in the Shots folder. For example, if shot.jpg and shot_1.jpg
	 * exist, it returns shot_2.jpg. Nothing is reserved, so two calls before a file is written
	 * return the same path.
	 */
	public static String nextShotPath() {
		String filename = "shot";
		String filenamePath = shotsDir + filename + ".jpg";
		File f = new File(filenamePath);

		int count = 1; // file names start from 1

		if (f.exists()) {
			while (true) {
				filename = "shot_" + Integer.toString(count);
				filenamePath = shotsDir + filename + ".jpg";

				f = new File(filenamePath);
				if (!f.exists()) {
					break;
				}
				count++;
			}
		}

		filenamePath = shotsDir + filename + ".jpg";
		return filenamePath;

	}

	/**
	 * Unlike printPdf, this exports through exportPdfTo, so the temporary PDF holds only the
	 * current page.
	 */
	public static void printPdfFromStorage(Activity activity) {
		if (getPageCount() == 0) {
			String noPages = activity.getString(R.string.scannopagesend);
			ToastHelper.show(activity, noPages, Toast.LENGTH_LONG, true);
			return;

		}
		String fileName = getCurrentDoc().getTitle();
		String pdfFilename = fileHelper.getTempPath(fileName, "",
				".pdf");
		exportPdfTo(pdfFilename);

		Intent intent = new Intent(activity, PrintDialogActivity.class);
		intent.setDataAndType(Uri.fromFile(new File(pdfFilename)),
				"application/pdf");
		intent.putExtra("title", fileName);
		activity.startActivity(intent);

	}

	/**
	 * Same scheme as nextShotPath in the Pages folder; if only page.jpg exists, it returns
	 * page_1.jpg.
	 */
	public static String nextPagePath() {
		String filename = "page";
		String filenamePath = pagesDir + filename + ".jpg";
		File f = new File(filenamePath);

		int count = 1; // file names start from 1
		if (f.exists()) {
			while (true) {
				filename = "page_" + Integer.toString(count);
				filenamePath = pagesDir + filename + ".jpg";

				f = new File(filenamePath);
				if (!f.exists()) {
					break;
				}
				count++;
			}
		}

		filenamePath = pagesDir + filename + ".jpg";
		return filenamePath;

	}

	/**
	 * Zips every page's cache file into a temporary .zip named after the title and shares it; with
	 * zero pages it shows a toast instead.
	 */
	public static void zipAndSend(Activity activity) {
		if (getPageCount() == 0) {
			String noPages = activity.getString(R.string.scannopagesend);
			ToastHelper.show(activity, noPages, Toast.LENGTH_LONG, true);
			return;
		}

		String fileName = getCurrentDoc().getTitle();
		String zipFilename = fileHelper.getTempPath(fileName, "",
				".zip");

		buildZip(activity, zipFilename);

		new ShareHelper(zipFilename,
				"application/zip", activity, activity.getString(R.string.send_title), fileName);
	}

	/**
	 * Numbered names use a space, not an underscore; if Scan.mds exists, it returns "Scan 1.mds".
	 */
	public static String nextProjectPath() {
		String filename = "Scan";
		String filenamePath = projectsDir + filename + ".mds";
		File f = new File(filenamePath);

		int count = 1; // file names start from 1
		if (f.exists()) {
			while (true) {
				filename = "Scan " + Integer.toString(count);
				filenamePath = projectsDir + filename + ".mds";
				f = new File(filenamePath);
				if (!f.exists()) {
					break;
				}
				count++;
			}
		}

		filenamePath = projectsDir + filename + ".mds";
		return filenamePath;
	}

	/**
	 * Reapplies the locale, then finishes and relaunches with the same intent. Transitions are
	 * suppressed both before finish and before start so the rebuild shows no animation.
	 */
	public static void restartActivity(Activity activity) {

		applyLocale(activity);
		Intent intent = activity.getIntent();
		activity.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.finish();
		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
	}

	/**
	 * Parent of the Projects, Shots and Pages folders on primary external storage.
	 */
	public static String getAppDir() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/MDScan";
	}

	/**
	 * Opens EditPage on the current page when its image decodes; any exception shows the cantopen
	 * toast.
	 */
	public static void openCurrentPage() {
		try {
			if (isValidImage(currentDoc.getCurrentPage().getImagePath())) {
				Intent intent = new Intent(instance, EditPage.class);
				String loading = instance.getString(R.string.loading);
				ToastHelper.show(instance, loading, Toast.LENGTH_SHORT,
						false);
				instance.startActivity(intent);
			}
		} catch (Exception e) {
			String cantopen = instance.getString(R.string.cantopen);
			ToastHelper.show(instance, cantopen, Toast.LENGTH_SHORT, true);
		}
	}

	public static ScanPage getCurrentPage() {
		return currentDoc.getCurrentPage();
	}

	public static int getPageCount() {
		return currentDoc.getPageCount();
	}

	public static void openPages() {

		Pages.restartPages(instance, false);
	}

	public static CharSequence getCurrentTitle() {
		return currentDoc.getTitleChars();
	}

	/**
	 * Lists the .mds files, finds the current document's path among them, and opens the next one,
	 * wrapping to the first. It returns false with fewer than two projects, or when the current
	 * path is not in the list, such as a new document with an empty path. Example: three projects
	 * and current index 2 opens index 0. Order is whatever File.list returns.
	 */
	public static Boolean selectNextDoc() {
		String[] strArray = listProjectFiles();

		int nProjects = strArray.length;
		if (nProjects <= 1) {
			return false;
		}
		int newDocIndex = -1;
		String currentFilePath = currentDoc.getFilePath();
		for (int i = 0; i < nProjects; ++i) {
			if (strArray[i].equals(currentFilePath)) {
				newDocIndex = i;
				break;
			}
		}

		if (newDocIndex == -1) {
			return false;
		}

		newDocIndex++;
		if (newDocIndex >= nProjects) {
			newDocIndex = 0;
		}

		if (currentDoc != null) {
			currentDoc.releasePages();
		}
		currentDoc = new ProjectFile(strArray[newDocIndex]);

		return true;
	}

	/**
	 * Mirror of selectNextDoc; index 0 wraps to nProjects - 1.
	 */
	public static Boolean selectPreviousDoc() {
		String[] strArray = listProjectFiles();

		int nProjects = strArray.length;
		if (nProjects <= 1) {
			return false;
		}
		int newDocIndex = -1;
		String currentFilePath = currentDoc.getFilePath();
		for (int i = 0; i < nProjects; ++i) {
			if (strArray[i].equals(currentFilePath)) {
				newDocIndex = i;
				break;
			}
		}

		if (newDocIndex == -1) {
			return false;
		}

		newDocIndex--;
		if (newDocIndex < 0) {
			newDocIndex = nProjects - 1;
		}

		if (currentDoc != null) {
			currentDoc.releasePages();
		}
		currentDoc = new ProjectFile(strArray[newDocIndex]);

		return true;
	}

	/**
	 * Returns full paths of the .mds files in the Projects folder, or an empty array when the
	 * folder does not exist.
	 */
	private static String[] listProjectFiles() {
		File f = new File(getProjectsDir());
		String[] filenamesArray;

		if (f.exists()) {
			String[] list = f.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".mds");
				}
			});

			int listSize = list.length;

			filenamesArray = new String[listSize];
			for (int i = 0; i < listSize; i++) {
				String filename = list[i]; // filename
				String fullname = getProjectsDir() + filename;
				filenamesArray[i] = fullname;
			}
		} else {
			filenamesArray = new String[0];
		}

		return filenamesArray;
	}

	/**
	 * Returns the document's date string.
	 */
	public static String getCurrentName() {
		return currentDoc.getDateString();
	}

	/**
	 * Any second storage root counts as an external SD card.
	 */
	static boolean hasExternalSd() {
		Map<String, File> storageMap = StorageHelper.getStorageDirs();
		return storageMap.size() > 1;
	}

	// license dialog texts

	private final String notLicensedTitle = "Application not licensed";
	private final String notLicensedMessage = "This application is not licensed. Please purchase it from Android Market.";
	private final String buyButtonText = "Buy app";
	private final String exitButtonText = "Exit";

	// Activity methods

	void applyConfiguration() {
		applyLocale(this);

		if (useCompactLayout) {
			setContentView(R.layout.main_cl);
		} else {
			setContentView(R.layout.main);
		}

		ActivityHelper.update(this, true);
		setupButtons();

		// Shown when the package lookup fails.
		String version = "2.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 128);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView textView = (TextView) findViewById(R.id.version);
		if (textView != null) {
			textView.setText("ver. " + version + " Lite");

		}
	}

	/**
	 * helper to retrieve the path of an image URI
	 */
	public String getPathFromUri(Uri uri) {
		// Queries the media store's DATA column. Returns null when there is no cursor, no such
		// column, or no row; managedQuery ties the cursor's lifetime to this activity.
		String path = null;

		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				path = cursor.getString(column_index);
		}
		return path;
	}

	@Override
	public void onSuccess() {

	}

	@Override
	public void onCancelled() {

	}

	/**
	 * Request code 4 is handled before the result-code check, because the preferences screen can
	 * return without RESULT_OK. A changed layout or language restarts the activity and stops here.
	 * Gallery picks (1) always start a new document. Camera results (2) open the shot. Batch (3)
	 * continues on RESULT_OK and ends otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 4) { // Preferences

			ActivityHelper.update(this, true);

			prefLayoutMode = Prefs.getImageSize(this);
			boolean tempClassicStart = Prefs.getClassicStart(this);
			String tempLanguage = Prefs.getLanguage2(this);
			// Example: the stored language changes from "en" to "de", so the activity restarts in
			// German.
			if ((tempClassicStart != useCompactLayout)
					|| (!tempLanguage.equals(displayLanguage))) {
				useCompactLayout = tempClassicStart;
				displayLanguage = tempLanguage;
				restartActivity(this);
				return;
			}
		}

		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// The content URI of the chosen image; it is resolved to a file path first and
				// copied through the content resolver only if that path is not a readable file.
				Uri mImageCaptureUri = data.getData();
				pickedUriPath = mImageCaptureUri.getPath();
				pickedPath = getPathFromUri(mImageCaptureUri);

				if (pickedPath != null) {
					if (new File(pickedPath).exists()) {
						openPageFromFile(this, pickedPath, true);
					} else {
						// The file is not directly reachable, so its bytes are copied through the
						// content resolver into a temporary .jpg.
						ContentResolver cr = getContentResolver();
						InputStream in;
						try {
							in = cr.openInputStream(mImageCaptureUri);
							String path = saveStreamToFile(in);
							if ((path != null) && (!path.equals(""))) {
								openPageFromFile(this, path, true);
							}
						} catch (Exception e) {
							return;
						}
					}
				} else {
					// The media store gave no path, so the raw URI path is tried the same way.
					if (pickedUriPath != null) {
						if (new File(pickedUriPath).exists()) {
							openPageFromFile(this, pickedUriPath, true);
						} else {
							ContentResolver cr = getContentResolver();
							InputStream in;
							try {
								in = cr.openInputStream(mImageCaptureUri);
								String path = saveStreamToFile(in);
								if ((path != null) && (!path.equals(""))) {
									openPageFromFile(this, path, true);
								}
							} catch (Exception e) {
								return;
							}
						}
					}
				}

			} else if (requestCode == 2) {

				// startCamera set shotPath, and the system camera wrote there because of
				// EXTRA_OUTPUT.
				openEditPage(this, MDScanActivity.shotPath, newDocPending);

			} else if (requestCode == 3) { // batch mode
				// Only a RESULT_OK from the batch screen continues the batch; the else branch
				// below ends it.
				BatchController.continueBatch();

			}
		} else { // resultcode not ok

			if (requestCode == 3) {
				BatchController.endBatch();
			}
		}

	}

	@Override
	public void onBackPressed() {

		// Asks for confirmation through QuitHelper; superBackPressed performs the real back
		// action.
		QuitHelper.confirmQuit(this, false);
	}

	@Override
	public void onClick(View v) {
		// A 50 ms pulse when the vibration preference is on and the service is available.
		if (Prefs.getVibration(this)) {
			if (vibrator != null) {
				vibrator.vibrate(50);
			}
		}

		switch (v.getId()) {
		case R.id.import_button:
			com.a.a.e.a("Use Gallery");
			// Opens a chooser for ACTION_GET_CONTENT; the result comes back as request code 1.
			Intent intent = new Intent();
			// Show only images, no videos or anything else
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent,
							getString(R.string.selectpicture)), 1);
			break;
		case R.id.shotphoto_button:
			com.a.a.e.a("Use Camera");
			// The camera button always starts a new document.
			startCamera(this, true);
			break;

		case R.id.camera_center:
			com.a.a.e.a("Press camera center");
			showShotSelector();
			break;

		case R.id.myscans_button:
			com.a.a.e.a("Use My Scans");
			// Records orientation before Projects opens.
			instance.updateOrientation();
			openProjects(null);
			break;

		case R.id.settings_button:
			com.a.a.e.a("Press Settings");
			openPreferences(this);
			break;

		case R.id.batchmode_button:

			com.a.a.e.a("Batch mode");
			showBatchOptions();
			break;

		case R.id.help_button:
			openHelpPage(this, "index.html");
			break;

		case R.id.full_version:

			com.a.a.e.a("Full version pressed");

			openMarketPage();
			break;

		}
	}
	
	/**
	 * The intent starts in a new task, and an exception is swallowed when no app handles the store
	 * URI.
	 */
	private void openMarketPage(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.example.docscan"));

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			this.startActivity(intent);
		} catch (Exception e) {
		}		
	}

	/**
	 * Locks orientation, then shows a title-less dialog listing shot options. Its click listener
	 * receives both this activity and the dialog.
	 */
	private void showShotSelector() {

		lockOrientation();
		Dialog dlg;
		dlg = new ShotSelectorDialog(this, this);
		// The window feature must be requested before setContentView, or Android throws.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dlg.setContentView(R.layout.shotselector);

		ListView lv = (ListView) dlg.findViewById(R.id.listview);
		lv.setAdapter(new ShotSelectorAdapter(this));
		lv.setOnItemClickListener(new ShotSelectorClickListener(this,
				dlg));

		dlg.show();
	}

	/**
	 * Compares the main view's measured size; for example, 1280x720 gives 0. Before layout both
	 * sizes are 0, which gives 1.
	 */
	private void updateOrientation() {

		View v = findViewById(R.id.mainview_id);

		int w = v.getWidth();
		int h = v.getHeight();

		// 0 = landscape, 1 = portrait
		if (w > h) {
			screenOrientation = 0;
		} else {
			screenOrientation = 1;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds layout and listeners for the new configuration.
		applyConfiguration();
	}

	/**
	 * The five main buttons and help must exist in both layouts, because their lookups are not
	 * null-checked. camera_center and the full-version button are optional. Setting a long-click
	 * listener also makes a view long-clickable.
	 */
	private void setupButtons() {
		View view;

		// Shot from camera
		view = findViewById(R.id.shotphoto_button);
		view.setOnClickListener(this);
		view.setLongClickable(true);
		view.setOnLongClickListener(this);

		// Import image
		view = findViewById(R.id.import_button);
		view.setOnClickListener(this);
		view.setLongClickable(true);
		view.setOnLongClickListener(this);

		// Saved projects
		view = findViewById(R.id.myscans_button);
		view.setOnClickListener(this);
		view.setLongClickable(true);
		view.setOnLongClickListener(this);

		// Settings
		view = findViewById(R.id.settings_button);
		view.setOnClickListener(this);
		view.setLongClickable(true);
		view.setOnLongClickListener(this);

		// BatchMode
		view = findViewById(R.id.batchmode_button);
		view.setOnClickListener(this);
		view.setLongClickable(true);
		view.setOnLongClickListener(this);

		// Camera center
		view = findViewById(R.id.camera_center);
		if (view != null) {

			view.setOnClickListener(this);
			view.setLongClickable(true);
			view.setOnLongClickListener(this);
		}

		// Help
		view = findViewById(R.id.help_button);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);

		view = findViewById(fullVersionId);
		if (view != null) {
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

	}

	/**
	 * Startup order matters. Memory and CPU data and instance come first, then camera detection.
	 * Next come the folders, where a missing storage medium exits the process. The locale is
	 * applied before the layout, followed by buttons and the version label. Incoming share intents
	 * are handled only after instance and the folders exist. The event monitor starts last and is
	 * stopped in onDestroy.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getResources().getDisplayMetrics();

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		memoryClass = am.getMemoryClass();
		// NoSuchMethodError covers platforms without getLargeMemoryClass.
		try {
			largeMemoryClass = am.getLargeMemoryClass();
		} catch (NoSuchMethodError e) {
			largeMemoryClass = 0;
		}

		cpuCount = Runtime.getRuntime().availableProcessors();

		instance = this;

		boolean rearCamera = false;
		boolean frontCamera = false;
		// Each feature check is guarded on its own, so a failure leaves that flag false without
		// affecting the other.
		try {
			rearCamera = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA);
		} catch (Exception e) {

		} catch (NoSuchMethodError e) {

		}

		try {
			frontCamera = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FRONT);
		} catch (Exception e) {

		} catch (NoSuchMethodError e) {

		}

		hasCamera = rearCamera || frontCamera;

		// setup dirs

		boolean status = createAppDirectories();
		// createAppDirectories has already shown the storage toast, so the process just ends.
		if (status == false) {
			finish();
			System.exit(0);
		}

		applyLocale(this);
		// The layout flag is loaded after the locale is set and before setContentView picks the
		// layout.
		useCompactLayout = Prefs.getClassicStart(this);

		if (useCompactLayout) {
			setContentView(R.layout.main_cl);
		} else {
			setContentView(R.layout.main);
		}

		ActivityHelper.update(this, true);
		setupButtons();

		String version = "2.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 128);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView textView = (TextView) findViewById(R.id.version);
		if (textView != null) {
			textView.setText("ver. " + version + " Lite");
		}

		// AppRater
		AppRater.countLaunch(this);

		// handle send intent

		handleIncomingIntent();

		vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		BatchController.attachActivity(this);

		// hide bottom text if window is too short
		View v = findViewById(R.id.bottom_text);

		// The bottom text is hidden when the visible window frame is under 300 pixels tall.
		if (v != null) {
			Rect r = new Rect();
			v.getWindowVisibleDisplayFrame(r);

			int th = r.height();

			if (th < 300) {
				v.setVisibility(View.GONE);
			}
		}

		eventHandler = new EventMonitor(this, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menumain, menu);
		return true;
	}

	@Override
	public void onDestroy() {

		// Ads are released and the event monitor stopped before super.onDestroy.
		AdHelper.destroyAdView(this, anchorView);
		AdHelper.onDestroyAds(this);

		eventHandler.stop();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware camera key starts a new-document capture and consumes the event; other keys
		// go to the default handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			startCamera(this, true);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Shows the button's label as a toast. An id with no label, such as camera_center, returns
	 * false so the long click is not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {

		String displayString = null;

		switch (v.getId()) {

		case R.id.import_button:
			displayString = getString(R.string.import_label);
			break;

		case R.id.shotphoto_button:
			displayString = getString(R.string.shotphoto_label);
			break;

		case R.id.myscans_button:
			displayString = getString(R.string.myscans_label);
			break;

		case R.id.settings_button:
			displayString = getString(R.string.settings_label);
			break;

		case R.id.batchmode_button:
			displayString = getString(R.string.batchmode_label);
			break;

		case R.id.help_button:
			displayString = getString(R.string.help);
			break;

		case fullVersionId:
			displayString = getString(fullVersionLabel);
			break;

		}

		if (displayString != null) {
			ToastHelper.show(this, displayString, Toast.LENGTH_LONG, false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the help item is handled; any other item returns false.
		switch (item.getItemId()) {
		case R.id.help:
			openHelpPage(this, "index.html");
			return true;

		}
		return false;
	}

	/**
	 * Re-reads the language preference because another screen may have changed it; the UI is
	 * rebuilt only when it differs.
	 */
	@Override
	public void onResume() {
		super.onResume();

		ActivityHelper.update(this, true);
		String language = Prefs.getLanguage2(this);
		if (!language.equals(displayLanguage)) {
			displayLanguage = language;
			applyConfiguration();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		com.a.a.e.a(this,
				"ANALYTICS_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		com.a.a.e.a(this);
	}

	/**
	 * Returns false only when external storage is not mounted. mkdirs results are not checked. A
	 * .nomedia file in Shots and Pages keeps media scanners from listing those images. The PDFs
	 * and external pages folders sit at the storage root, named after the app name.
	 */
	private boolean createAppDirectories() {

		boolean isSdPresent = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (!isSdPresent) {
			String msg = getString(R.string.cantsdcard);
			ToastHelper.show(this, msg, Toast.LENGTH_LONG, true);
			return false;
		}

		String appDir = getAppDir();

		// Projects (.mds)
		projectsDir = appDir + "/Projects/";
		new File(projectsDir).mkdirs();

		// Shots
		shotsDir = appDir + "/Shots/";
		new File(shotsDir).mkdirs();

		File nomedia = new File(shotsDir + ".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e1) {

		}

		// Pages (.jpg)
		pagesDir = appDir + "/Pages/";
		new File(pagesDir).mkdirs();

		nomedia = new File(pagesDir + ".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e1) {

		}

		// PDFs and pages on external storage
		String appName = getString(R.string.app_name);
		pdfsDir = Environment.getExternalStorageDirectory().toString() + "/"
				+ appName + " PDFs/";
		new File(pdfsDir).mkdirs();

		externalPagesDir = Environment.getExternalStorageDirectory().toString()
				+ "/" + appName + " pages/";
		new File(externalPagesDir).mkdirs();

		return true;
	}

	/**
	 * Handles images shared into the app. A single share is copied and added as a page, and it
	 * starts a new document only when none exists. Multiple shares are copied one by one, skipping
	 * failures. If at least one copy succeeded, they replace the current document in their
	 * original order and Pages opens. Text-only shares are ignored.
	 */
	void handleIncomingIntent() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		Uri uri;

		if (Intent.ACTION_SEND.equals(action)) {

			if (bundle.containsKey(Intent.EXTRA_STREAM)) {
				try {
					uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
					String path = saveStreamToFile(getContentResolver()
							.openInputStream(uri));
					// Example: no document open gives true, so a fresh document is created;
					// otherwise the image is appended to the open one.
					boolean newDoc = (currentDoc == null);

					openPageFromFile(this, path, newDoc);

				} catch (Exception e) {
					return;
				}

			} else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
				return;
			}
		}

		if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			ArrayList<Parcelable> list = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			if ((list != null) && (list.size() > 0)) {

				try {
					int nItems = list.size();
					String[] filenames = new String[nItems];
					int goodFiles = 0;

					ContentResolver cr = getContentResolver();
					for (int i = 0; i < nItems; ++i) {
						try {
							filenames[i] = saveStreamToFile(cr
									.openInputStream((Uri) list.get(i)));
							// An empty path from saveStreamToFile is turned into null so the loop
							// below skips it.
							if (filenames[i].equals("")) {
								filenames[i] = null;
							} else {
								goodFiles++;
							}
						} catch (Exception e) {
						}
					}

					if (goodFiles > 0) {
						String loading = instance.getString(R.string.loading);
						ToastHelper.show(instance, loading, Toast.LENGTH_SHORT,
								false);
						if (currentDoc != null) {
							currentDoc.releasePages();
						}
						currentDoc = new ProjectFile("");
						for (int i = 0; i < nItems; ++i) {
							if (filenames[i] != null) {
								currentDoc.addPage(filenames[i], false);
							}
						}

						Pages.restartPages(this, false);
					}
				} catch (Exception e) {
					return;
				}

			} else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
				return;
			}
		}
	}

	/**
	 * Releases pages, finishes, then ends the whole process.
	 */
	public void exitApp() {

		if (currentDoc != null) {
			currentDoc.releasePages();
		}
		finish();
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

	/**
	 * Default back behavior, bypassing the confirmation in onBackPressed.
	 */
	public void superBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Every branch returns conf.orientation == 1 (portrait), so the display rotation does not
	 * change the result.
	 */
	boolean isPortrait() {

		Configuration conf = getResources().getConfiguration();

		switch (((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return (conf.orientation == 1);

		case Surface.ROTATION_180:
			return (conf.orientation == 1);

		case Surface.ROTATION_270:
			return (conf.orientation == 1);

		default:
			return (conf.orientation == 1);
		}
	}

	// Lock the screen to its current orientation

	public void lockOrientation() {

		// Maps rotation plus the current orientation to a fixed requested orientation. For
		// example, ROTATION_270 in landscape requests reverse landscape. The value 1 here is
		// Configuration.ORIENTATION_PORTRAIT.
		Configuration conf = getResources().getConfiguration();

		switch (((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			if (conf.orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;

		case Surface.ROTATION_180:
			if (conf.orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;

		case Surface.ROTATION_270:
			if (conf.orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;

		default:
			if (conf.orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
	}

	/**
	 * Locks orientation, then fills the batch dialog from the stored autocrop, preset and spy-mode
	 * preferences. The spinner uses R.array.presets. A slow-processing note appears when a
	 * non-zero preset meets a single-CPU device. The spy checkbox is hidden when neither autocrop
	 * nor a preset is active. The start listener receives every control and the dialog.
	 */
	final void showBatchOptions() {

		lockOrientation();
		boolean initAutocrop = Prefs.getBatchAutoCrop(this);
		int initAlgo = Prefs.getBatchPreset(this);
		boolean initSpymode = Prefs.getBatchSpyMode(this);

		final Dialog dlg = new BatchOptionsDialog(this, this);
		// Must precede setContentView.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dlg.setContentView(R.layout.batchoptions);

		Spinner mSpinner = (Spinner) dlg.findViewById(R.id.processas_spinner);

		final CheckBox autoCroBox = (CheckBox) dlg.findViewById(R.id.autocrop);
		autoCroBox.setChecked(initAutocrop);

		final CheckBox spyBox = (CheckBox) dlg.findViewById(R.id.batchdelay);
		spyBox.setChecked(initSpymode);

		// Setting the ArrayAdapter data on the Spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.presets, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);

		final TextView noteText = (TextView) dlg
				.findViewById(R.id.batchnote_text);

		mSpinner.setSelection(initAlgo);
		// Covers only the initial state; later changes are handled by PresetSelectedListener.
		if ((initAlgo > 0) && (cpuCount < 2)) {
			// show warning text
			noteText.setText(R.string.slow_note);
		}
		mSpinner.setOnItemSelectedListener(new PresetSelectedListener(this, autoCroBox, spyBox, noteText));

		// Example: autocrop off and preset 0 hides the spy checkbox.
		if ((!initAutocrop) && (initAlgo == 0)) {
			spyBox.setVisibility(View.INVISIBLE);
		}

		autoCroBox.setOnClickListener(new AutoCropClickListener(this, autoCroBox, mSpinner, spyBox));

		Button batchStartButton = (Button) dlg.findViewById(R.id.batch_start);
		batchStartButton.setOnClickListener(new BatchStartClickListener(this, autoCroBox, spyBox, mSpinner, dlg));
		dlg.show();
	}

}
