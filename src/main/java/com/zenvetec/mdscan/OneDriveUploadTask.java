/*
 * Uploads a document's PDF to the configured autosave folder on OneDrive through a chunked upload
 * session and records the resulting item id for that document. The background step checks that the
 * client, drive and root can be fetched, exports the PDF if no local path was given, and compares
 * the document with any previously uploaded item to decide whether to skip, replace or add a new
 * copy. Failures at any of these steps end the task quietly with a null result.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.QueryOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;

class OneDriveUploadTask extends BackgroundTask {
	private Context context = null;
	private ScanDocument store = null;
	private String localPath;
	private String remoteFolder;
	private String documentName;
	private boolean replaceExisting;
	private OneDriveManager oneDriveSession = new OneDriveManager();

	@Override
	protected Object runInBackground(Object[] params) {
		return uploadInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onUploadFinished((Void) result);
	}

	public OneDriveUploadTask(Context context, ScanDocument store, String localPath, String documentName,
                              boolean replaceExisting) {
		this.context = context;
		this.store = store;
		this.localPath = localPath;
		this.documentName = documentName;
		this.replaceExisting = replaceExisting;

		// The remote folder is read once here, and the connection is started here too, ahead of
		// the background step that reads OneDriveManager.oneDriveClient.
		remoteFolder = SettingsPrefs.getAutosaveFolderName(context);

		oneDriveSession.connectOneDrive(context);
	}

	private void uploadFile(String localPath, String fileName, boolean replaceExisting) throws IOException {
		String remotePath = remoteFolder + "/" + fileName;

		QueryOption option;
		// replace overwrites an item at the same path, while rename lets the service choose
		// another name on conflict.
		if (replaceExisting) {
			option = new QueryOption("@name.conflictBehavior", "replace");
		} else {
			option = new QueryOption("@name.conflictBehavior", "rename");
		}


		File file = new File(localPath);
		int itemStreamSize = (int) file.length();

		FileInputStream in = new FileInputStream(file);

		// Both outcomes close the input stream; only success stores the new item id for the
		// document.
		IProgressCallback<Item> callback = new IProgressCallback<Item>() {
			public void progress(long current, long max) {
			}

			public void failure(ClientException ex) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (ex.isError(OneDriveErrorCodes.NameAlreadyExists)) {
					// ignore
				}
			}

			public void success(Item result) {
				onUploaded(result);
			}

			public void onUploaded(Item item) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				DriveHelper.setOneDriveItemId(context, store, item.id);
			}
		};

		try {
			// Creates an upload session for remoteFolder/fileName and uploads in chunks of 655360
			// bytes, that is 320 KiB times 2.
			OneDriveManager.oneDriveClient
					.getDrive()
					.getRoot()
					.getItemWithPath(remotePath)
					.getCreateSession(new ChunkedUploadSessionDescriptor())
					.buildRequest()
					.post()
					.createUploadProvider(
							OneDriveManager.oneDriveClient,
							in,
							itemStreamSize,
							Item.class)
					.upload(Collections.singletonList(option), callback, 320 * 1024 * 2, 5);
		} catch (RuntimeException ex) {
			// A runtime failure during session setup or upload closes the stream before
			// rethrowing, since the callback may not have been reached.
			in.close();
			throw ex;
		}
	}

	protected Void uploadInBackground(Void... params) {
		IOneDriveClient oneDriveClient = OneDriveManager.oneDriveClient;

		if (oneDriveClient == null) {
			return null;
		}

		// Get the drive object
		Drive drive = null;
		try {
			drive = oneDriveClient.getDrive().buildRequest().get();
		} catch (Exception ex) {
		}

		if (drive == null) {
			return null;
		}

		// Get the root item object
		Item root = null;
		try {
			root = oneDriveClient.getDrive().getRoot().buildRequest().get();
		} catch (Exception ex) {
		}

		if (root == null) {
			return null;
		}

		String pdfPath = localPath;

		// Without a local path the PDF is exported unencrypted under the document name.
		if (pdfPath == null) {
			pdfPath = AppUtils.getPdfPath(context, documentName);
			PdfExporter.savePdfToFile(store, context, pdfPath, false);
		}

		String fileName = documentName + ".pdf";

		String itemId = DriveHelper.getOneDriveItemId(context, store);

		// This local shadows the field; only a reachable remote item switches the upload to
		// replace.
		boolean replaceExisting = false;
		if (itemId != null && itemId.length() > 0) {
			Item item = null;
			try {
				item = oneDriveClient.getDrive().getItems(itemId).buildRequest().get();
			} catch (Exception ex) {
				// An item-not-found error lets the upload go on as a new file; any other error
				// stops the task.
				if (!(ex instanceof ClientException
						&& ((ClientException) ex).isError(OneDriveErrorCodes.ItemNotFound))) {
					return null;
				}
			}

			if (item != null) {
				long itemTime = item.lastModifiedDateTime.getTime().getTime(); // msec
				long docTime = store.getLastModified(context); // msec

				// A remote copy newer than the document, e.g. item at 2000 ms and document at 1500
				// ms, is left alone; otherwise the upload keeps the remote name and replaces that
				// item.
				if (docTime < itemTime) {
					return null;
				}

				fileName = item.name;
				replaceExisting = true;
			}
		}

		// Upload errors are swallowed, so the task still finishes with null.
		try {
			uploadFile(pdfPath, fileName, replaceExisting);
		} catch (Exception ex) {
		}

		return null;
	}

	protected void onUploadFinished(Void unused) {
		return;
	}
}
