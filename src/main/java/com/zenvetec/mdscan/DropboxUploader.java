/*
 * Uploads a local file to the "/MDScan PDFs" Dropbox folder and, on success, shares a link to it.
 * startUpload stores the file path, Dropbox path and activity in static fields, then looks for an
 * access token. It checks the "dropbox_send_link" preferences first, then DropboxAccountManager's
 * stored credentials. With a token it initialises the client and uploads at once. Without one it
 * starts an OAuth login and sets waitingForLogin, and a later resumeUpload call finishes the
 * upload. The statics let that later call pick up the request made before login.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.zenvetec.mdscanlite.R;

import java.io.File;

public class DropboxUploader {

	/**
	 * Static so that resumeUpload, called after the login flow, can reach the request stored by
	 * startUpload.
	 */
	private static String localPath;
	private static String dropboxPath;
	static Activity activity;

	static String getDropboxPath() {
		return dropboxPath;
	}

	/**
	 * Initialises the Dropbox client and the Picasso holder only; the caller must call uploadFile
	 * afterwards.
	 */
	private static void storeTokenAndUpload(Activity activity, String token) {
		DropboxClientHolder.initClient(activity, token);
		PicassoHolder.initPicasso(DropboxUploader.activity, DropboxClientHolder.getClient());
	}

	private static boolean waitingForLogin = false;

	/**
	 * Returns true whenever a login was pending, even when no token came back, so the caller knows
	 * the call was handled. The flag is cleared first, so a pending login is consumed once. It
	 * uses the stored static activity, not the parameter.
	 */
	public static boolean resumeUpload(Activity activity) {
		if (waitingForLogin)
		{
			waitingForLogin = false;
			String storedToken = DropboxAccountManager.getStoredCredentials();
			if (storedToken != null) {
				// Caches the token under the key startUpload reads, so the next upload skips the
				// login.
				DropboxUploader.activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE).edit().putString("access-token-cr", storedToken).apply();
				storeTokenAndUpload(DropboxUploader.activity, storedToken);
				uploadFile();
			}
			return true;
		}
		return false;
	}

	private static void uploadFile() {
		// Not cancelable; both callbacks dismiss it, so it stays up until the upload ends.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getString(R.string.uploading));
		progressDialog.show();

		Uri uri = Uri.fromFile(new File(localPath));
		(new DropboxUploadTask2(activity, DropboxClientHolder.getClient(),
				new DropboxUploadTask2.DropboxUploadCallback() {
					@Override
					public void onUploaded(FileMetadata result, DropboxUploadTask2 task) {
						progressDialog.dismiss();
						try {
							// The share link is read from the finished task; any failure while
							// reading or sharing it is shown as a generic toast.
							String link = task.getSharedUrl();

							AppUtils.shareLink(activity, getDropboxPath(), link);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(activity, "An error has occurred", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onError(Exception e) {
						progressDialog.dismiss();
						// Null or empty messages fall back to the generic text; others are
						// prefixed with "ERROR: ".
						String errorMessage = e == null ? null : e.getLocalizedMessage();
						if (errorMessage == null || errorMessage.length() == 0)
							errorMessage = "An error has occurred";
						else
							errorMessage = "ERROR: " + errorMessage;
						Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
					}
				}, true)
		).execute2(new String[]{uri.toString(), "/MDScan PDFs"});
	}

	/**
	 * Instance method, but it only writes static state, so the most recent call's path and
	 * activity are the ones used.
	 */
	public void startUpload(String path, Activity activity, String dropbox_path) {
		waitingForLogin = false;
		localPath = path;
		dropboxPath = dropbox_path;
		DropboxUploader.activity = activity;

		SharedPreferences prefs = activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
		String token = prefs.getString("access-token-cr", null);

		if( token == null ) {
			String storedToken = DropboxAccountManager.getStoredCredentials();
			if (storedToken != null) {
				prefs.edit().putString("access-token-cr", storedToken).apply();
				storeTokenAndUpload(DropboxUploader.activity, storedToken);
				uploadFile();
			}
			else {
				// The upload is deferred until resumeUpload sees this flag set.
				waitingForLogin = true;
				DropboxAccountManager.startOAuthLogin(DropboxUploader.activity);
			}
		}
		else {
			storeTokenAndUpload(DropboxUploader.activity, token);
			uploadFile();
		}
	}

}
