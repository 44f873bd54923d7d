/*
 * Backs up a file to Google Drive and restores one from it, behind a Google sign-in step.
 * startBackup or startRestore records the pending mode and target in the shared instance, then
 * launches the sign-in intent. The host activity must pass its results to onActivityResult, which
 * builds the static credential in onSignedIn and starts BackupTask or RestoreTask according to
 * backupMode. Both tasks build a Drive client from that credential, store its DriveService wrapper
 * in the outer driveApi field, and block on its Task results in the background. Restore hands the
 * opened stream to the caller's StreamConsumer, while backup uploads into the backup folder and
 * reports failures by toast or a recovery intent.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

public class DriveBackupHelper {

	/**
	 * Name of the Drive folder that both tasks look up, and that the first backup creates.
	 */
	final String backupFileName = "MDScan Backup";

	/**
	 * Set by every constructor call, so getInstance returns the most recently built helper and
	 * creates one only when none exists yet.
	 */
	static DriveBackupHelper instance = null;
	/**
	 * Static flag set by startBackup or startRestore and read later by onSignedIn, once sign-in
	 * returns, to pick which task to run.
	 */
	private static boolean backupMode = false;
	StreamConsumer callback=null;

	/**
	 * backupPath is set by requestBackupSignIn and read by doUpload; backupName is set by
	 * requestRestoreSignIn and read by doRestore, so each keeps its value across the round trip
	 * through the sign-in activity.
	 */
	private String backupPath;
	private String backupName;

	private DriveService driveApi;

	/**
	 * Shared by both tasks; null until a sign-in succeeds, and rebuilt on every successful
	 * sign-in.
	 */
	static GoogleAccountCredential credential = null;

	public DriveBackupHelper() {
		instance = this;
	}

	public static void reset() {
	}

	public static DriveBackupHelper getInstance() {
		if (instance == null) {
			new DriveBackupHelper();
		}

		return instance;
	}

	public static void startRestore(Activity activity, String name, StreamConsumer callback) {
		backupMode = false;

		DriveBackupHelper.getInstance().callback=callback;
		DriveBackupHelper.getInstance().requestRestoreSignIn(activity, name, callback);
	}

	private class RestoreTask extends BackgroundTask<Void, Void, Boolean> {
		private Drive driveService = null;

		Activity activity=null;
		StreamConsumer callback=null;
		InputStream restoredStream;

		public RestoreTask(Activity activity, StreamConsumer callback, GoogleAccountCredential credential) {
			this.activity = activity;
			this.callback=callback;

			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			driveService = new Drive.Builder(transport, jsonFactory, credential)
					.setRootUrl(SettingsPrefs.getDriveUrl(activity))
					.setApplicationName(activity.getString(R.string.app_name))
					.build();

			// Replaces the outer helper's driveApi, so doRestore and doUpload use the client built
			// for the latest task.
			driveApi = new DriveService(driveService);
		}


		/**
		 * Returns false when the backup folder or the named file is not found, or when any step
		 * throws; on true, restoredStream holds the opened file for showRestoreResult.
		 */
		protected Boolean doRestore(Void... params) {
			try {
				String folderID = null;

				DriveFile fold;
				// Tasks.await blocks the calling thread, so doRestore runs only from
				// runInBackground.
				fold = Tasks.await(driveApi.findFolderAsync(backupFileName));

				if (fold!=null)
					folderID = fold.getId();

				if (folderID == null) {
					return false;
				}

				String fileID = Tasks.await(driveApi.findFileIdAsync(backupName, folderID));

				if (fileID == null) {
					return false;
				}

				restoredStream = Tasks.await(driveApi.openFileStreamAsync(fileID));

				return true;

			} catch (Exception e) {
				return false;
			}
		}


		/**
		 * A failed restore only shows a toast; the callback is invoked just on success.
		 */
		protected void showRestoreResult(Boolean restoreResult) {
			if (!restoreResult)
				DriveBackupHelper.showToast(activity, "Cannot restore backup!");
			else {
				callback.consume(restoredStream);

			}
		}

		@Override
		protected Boolean runInBackground(Void... params) {
			return doRestore(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showRestoreResult(result);
		}

	}


	public static void startBackup(Activity activity, String backupPath) {
		backupMode=true;
		DriveBackupHelper.getInstance().requestBackupSignIn(activity, backupPath);
	}

	private class BackupTask extends BackgroundTask<Void, Void, String> {
		ProgressDialog  progressDialog=null;
		private Drive driveService = null;
		private Exception error = null;

		private Activity activity=null;

		public BackupTask(Activity activity,GoogleAccountCredential credential) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.uploading));
			progressDialog.setCancelable(false);
			this.activity=activity;

			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			driveService = new Drive.Builder(transport, jsonFactory, credential)
					.setRootUrl(SettingsPrefs.getDriveUrl(activity))
					.setApplicationName(activity.getString(R.string.app_name))
					.build();
			driveApi = new DriveService(driveService);

		}

		/**
		 * Finds or creates the backup folder, uploads backupPath as application/zip, then deletes
		 * the older files of the same name, keeping the new upload. Returns an empty string on
		 * success; on an exception it keeps the error, cancels the task so onCancelled can report
		 * it, and returns null.
		 */
		protected String doUpload(Void... params) {
			try {
				String folderID = null;

				DriveFile fold;
				fold = Tasks.await(driveApi.findFolderAsync(backupFileName));

				if (fold!=null)
					folderID = fold.getId();

				// The first backup creates the folder. Once the upload is stored, the other files
				// named like it, the last segment of backupPath (for example "backup.zip"), are
				// deleted, so the new upload does not sit beside an older copy.
				if (folderID == null) {
					fold = Tasks.await(driveApi.createFolderAsync(backupFileName, null));
					folderID=fold.getId();
				}

				if (folderID!=null) {
					DriveFile newFile = Tasks.await(driveApi.uploadFileAsync(new File(backupPath), "application/zip", folderID, false));
					String title=     new File(backupPath).getName();
					Tasks.await(driveApi.deleteFilesNamedAsync(title, folderID, newFile.getId()));
				}


				return "";
			} catch (Exception e) {
				error=e;

				cancel(true);
				return null;

			}
		}


		/**
		 * A null result, which is what doUpload returns on failure, gives a generic toast; success
		 * shows nothing beyond closing the progress dialog.
		 */
		protected void showBackupResult(String msg) {
			progressDialog.dismiss();

			if (msg==null) {
				DriveBackupHelper.showToast(activity, "Unknown error!");
			}

		}

		@Override
		protected String runInBackground(Void... params) {
			return doUpload(params);
		}

		@Override
		public void onCancelled() {
			progressDialog.dismiss();

			if (error!=null) {
				if (error instanceof GooglePlayServicesAvailabilityIOException)
					DriveUploader.showPlayServicesError(activity, ((GooglePlayServicesAvailabilityIOException) error).getConnectionStatusCode());
				else if (error instanceof UserRecoverableAuthIOException) {
					AppUtils.startActivityForResultCompat(activity, ((UserRecoverableAuthIOException) error).getIntent(), AppEnvironment.requestCodeA);
				} else {
					DriveBackupHelper.showToast(activity, error.getLocalizedMessage());
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			showBackupResult(result);
		}


		@Override
		protected void onPreExecute() {
			// Shown before the upload starts and not cancelable, so the user waits until
			// onPostExecute or onCancelled dismisses it.
			progressDialog.show();
		}


	};



	private void performRestore(Activity activity) {
		// Both tasks read the static credential, so these run only after onSignedIn has set it.
		new RestoreTask(activity, callback, credential).execute2();
	}

	private void performBackup(Activity activity) {
		new BackupTask(activity, credential).execute2();
	}

	private void requestRestoreSignIn(Activity activity, String title, StreamConsumer callback) {
		// Stored before sign-in is launched, because the result arrives later through
		// onActivityResult.
		backupName=title;
		// Requests the DRIVE_FILE scope, the same scope the credential in onSignedIn is built
		// with.
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope(DriveScopes.DRIVE_FILE))
				.build();
		GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

		AppUtils.startActivityForResultCompat(activity, client.getSignInIntent(), AppEnvironment.requestCodeY);
	}

	private void requestBackupSignIn(Activity activity, String backupPath) {
		this.backupPath=backupPath;

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope(DriveScopes.DRIVE_FILE))
				.build();
		GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

		// The result of the sign-in Intent is handled in onActivityResult.
		AppUtils.startActivityForResultCompat(activity, client.getSignInIntent(), AppEnvironment.requestCodeY);
	}

	public static boolean isPlayServicesAvailable(Context ctx) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		// True only when the store flag allows it and Play services are not missing; other
		// non-success states, such as an update being required, still count as available.
		return StoreConfig.storeUsable && (availability.isGooglePlayServicesAvailable(ctx) != ConnectionResult.SERVICE_MISSING);
	}


	private static void onSignedIn(Activity activity,GoogleSignInAccount account) {

		credential =
				GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE_FILE));
		// Use the signed-in Google account for this credential.
		credential.setSelectedAccount(account.getAccount());

		// Run the pending backup or restore.
		if (backupMode)
			DriveBackupHelper.getInstance().performBackup(activity);
		else
			DriveBackupHelper.getInstance().performRestore(activity);
	}

	private static void onSignInFailed(Activity activity,Exception e) {
		showToast(activity, e.getLocalizedMessage());
	}


	/**
	 * Exactly one of the two listeners runs, once the account Task completes.
	 */
	private static void handleSignInResult(Activity activity,Intent resultData) {
		GoogleSignIn.getSignedInAccountFromIntent(resultData)
				.addOnSuccessListener(googleAccount -> onSignedIn(activity, googleAccount))
				.addOnFailureListener(exception -> onSignInFailed(activity, exception));
	}


	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// Ignores other request codes and any non-OK result, so a cancelled sign-in starts neither
		// task and leaves the pending mode as it was.
		if (requestCode == AppEnvironment.requestCodeY) {
			if (resultCode == Activity.RESULT_OK) {
				handleSignInResult(activity, data);
			}
		}
	}


	private static void showToast(Activity activity, final String msg) {
		final Activity finalActivity = activity;
		final String msg2 = msg;

		// Posts to the UI thread so the toast can be requested from any thread; on the UI thread
		// it runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(finalActivity, msg2, Toast.LENGTH_LONG).show();
			}
		});
	}
}
