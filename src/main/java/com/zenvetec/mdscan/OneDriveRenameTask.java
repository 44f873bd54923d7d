/*
 * Renames a document's earlier uploaded OneDrive item to the document's safe title plus ".pdf",
 * picking a name not already used in the autosave folder. runInBackground hands off to uploadPdf,
 * which chains requests: load the drive, then the root, then read the stored item id from
 * DriveHelper, then on a new thread probe names and send a PATCH with the chosen name. uploadPdf
 * returns once the first request is queued, so onPostExecute runs before the rename finishes, and
 * every request failure is dropped without notice.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.Option;
import com.onedrive.sdk.options.QueryOption;

import java.util.LinkedList;
import java.util.List;

/**
 * Background task that renames the drive item whose id is stored under DriveHelper.getOneDriveItemId to
 * the document's title plus ".pdf".
 */
class OneDriveRenameTask extends BackgroundTask {
    private String title;
    private String rootName;
    private String folderPath;
    private Activity activity = null;
    private ScanDocument scanItem = null;

    /**
     * The constructor starts the OneDrive connection; uploadPdf reads the static client this
     * manager sets and quits at once while it is still null.
     */
    private OneDriveManager oneDriveHelper = new OneDriveManager();

    public OneDriveRenameTask(Activity context, ScanDocument scanItem, String rootName){
        this.activity = context;
        this.scanItem = scanItem;
        this.title = scanItem.getSafeTitle();
        // The folder named in settings is the one probed for name clashes, as a path from the
        // drive root.
        this.folderPath = SettingsPrefs.getAutosaveFolderName( context);
        this.rootName = rootName;

        oneDriveHelper.connectOneDrive(context);
    }

    protected Void uploadPdf( Void... params) {
        final IOneDriveClient client = OneDriveManager.oneDriveClient;
        if( client == null ) return null;

        // The drive and root loads complete through callbacks; only the final name probes and the
        // PATCH are blocking calls, run on their own thread.
        client.getDrive().buildRequest().get(new ICallback<Drive>() {
            @Override
            public void success(Drive drive) {
                onDriveLoaded(drive);
            }

            @Override
            public void failure(final ClientException error) {
            }

            public void onDriveLoaded(final Drive drive) {
                new Thread() {
                    @Override
                    public void run() {
                        client.getDrive().getRoot().buildRequest().get(new ICallback<Item>() {
                            @Override
                            public void success(Item item) {
                                onRootLoaded(item);
                            }

                            @Override
                            public void failure(final ClientException error) {
                            }

                            public void onRootLoaded(final Item item) {
                                // DriveHelper returns "" rather than null for a document never
                                // uploaded, so the length check is what stops the rename in that
                                // case.
                                final String itemUrl = DriveHelper.getOneDriveItemId(activity, scanItem);
                                if (itemUrl == null) return;
                                if (itemUrl.length() == 0) return;
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Item driveItem = new Item();
                                        String shortfilename = scanItem.getSafeTitle()+".pdf";
                                        Item fileItem = null;
                                        try {
                                            // A lookup that throws, as when no item has that path,
                                            // leaves fileItem null, which counts as the name being
                                            // free.
                                            fileItem = client.getDrive().getRoot().getItemWithPath(folderPath+"/"+shortfilename).buildRequest().get();
                                        } catch (Exception e) {
                                        }
                                        // The item being renamed does not count as taking its own name.
                                        if (fileItem != null && itemUrl.equals(fileItem.id)) fileItem = null;
                                        // find a file name not yet taken in the target folder
                                        int counter = 1;
                                        // Tries numbered names until a lookup finds nothing: for
                                        // title "Invoice" with "Invoice.pdf" held by another item,
                                        // it tries "Invoice 1.pdf", then "Invoice 2.pdf", stopping
                                        // at the first that is not found.
                                        while( fileItem != null ) {
                                            fileItem = null;
                                            try {
                                                shortfilename = scanItem.getSafeTitle() + " " + Integer.toString(counter) + ".pdf";
                                                counter++;
                                                fileItem = client.getDrive().getRoot().getItemWithPath(folderPath + "/" + shortfilename).buildRequest().get();
                                            } catch (Exception e) {
                                            }
                                        }

                                        driveItem.name = shortfilename;
                                        // Tells OneDrive to choose another name itself if the
                                        // chosen one has been taken by the time the PATCH arrives.
                                        QueryOption option = new QueryOption("@name.conflictBehavior", "rename");
                                        List<Option> options = new LinkedList<Option>();
                                        options.add(option);
                                        try {
                                            // Only the name is set on driveItem, so the patch
                                            // changes just the item's name.
                                            client.getDrive().getItems(itemUrl).buildRequest(options).patch(driveItem);
                                        } catch( Exception e ) {
                                        }
                                    }
                                }.start();
                            }
                        });
                    }
                }.start();
            }
        });
        return null;
    }

    /**
     * Left empty; it receives the result of uploadPdf, which is always null.
     */
    protected void onUploadFinished( Void result) {
    }

    @Override
    protected Object runInBackground( Object[] params) {
        return uploadPdf((Void[]) params);
    }

    @Override
    protected void onPostExecute( Object result) {
        onUploadFinished((Void) result);
    }
}
