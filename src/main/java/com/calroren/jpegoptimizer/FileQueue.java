/*
 * Keeps one process-wide list of OptimizedImage entries that the optimizer screens display and
 * save. Adding a URI starts that image's asynchronous optimization at its list index, and
 * updateFiles restarts optimization for every entry after the settings change. Size totals for the
 * info text are sums over the entries. saveFiles hands a snapshot of the list to a background
 * DropboxTask, which either replaces the originals or exports to the gallery and reports back
 * through the activity's ImageCallback. The static saveResult lets callers flag a failure that
 * takes the place of that message.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.zenvetec.mdscan.DropboxTask;
import com.zenvetec.mdscanlite.R;

import calmera.StorageAccess;

import java.io.File;
import java.util.ArrayList;

public class FileQueue {
    private static final FileQueue INSTANCE = new FileQueue();
    /**
     * Raw list of OptimizedImage, created on first addFile and replaced as a whole by
     * restoreState; size and getFile treat null as an empty queue.
     */
    ArrayList files=null;
    private String lastPath;
    /**
     * Shared save status: while it is nonzero, showResult shows showSaveResult's toast instead of
     * the task's message, and showSaveResult sets it back to 0.
     */
    private static int saveResult=0;

    public static FileQueue getInstance() {
        return INSTANCE;
    }

    private FileQueue() {

    }

    public void addFile(Uri uri, Activity activity) {
        if (files == null)
            files = new ArrayList();
        OptimizedImage file=new OptimizedImage(uri,activity);
        // A file the queue already holds, by isSame, is ignored and not optimized again.
        if (containsFile(file))
            return;
        files.add(file);
        // The index passed is the new entry's position, size minus one, so the first file added
        // gets 0.
        file.optimizeAsync(activity,files.size()-1);
    }

    public void updateFiles(Context context) {
        if (files==null)
            return;
        int count=files.size();
        // Each entry is restarted with its current position as its index.
        for (int i=0;i<count;i++) {
            OptimizedImage file=(OptimizedImage)files.get(i);
            file.optimizeAsync(context,i);
        }
    }

    /**
     * Compares the given file's path with the path part of each entry's temp URI; entries whose
     * temp URI is null are skipped.
     */
    public boolean hasFile(File file, Context context) {
        for (int i = 0; i < files.size(); i++) {
            OptimizedImage optimizedImage = (OptimizedImage) files.get(i);
            Uri uri = optimizedImage.getTempUri(context);
            if (uri != null) {
                if (file.getPath().equals(uri.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Duplicates are detected with OptimizedImage.isSame rather than equals.
     */
    private boolean containsFile(OptimizedImage file) {
        for (OptimizedImage f : (ArrayList<OptimizedImage>) files)
            if (f.isSame(file))
                return true;
        return false;
    }

    /**
     * Returns 0 as soon as any entry reports an optimized size of 0 or less, so optimized sizes of
     * 100, 0 and 200 give 0 rather than 300; updateInfoText then leaves the estimate out.
     */
    public long getEstimatedSize() {
        long size = 0;
        for (OptimizedImage f : (ArrayList<OptimizedImage>) files) {
            long fsize=f.getOptimizedSize();
            if (fsize>0)
                size+=fsize;
            else
                return 0;
        }
        return size;
    }

    public void removeFile(int index) {
        // An index outside the list is ignored.
        if (index>=0 && index<files.size())
            files.remove(index);
    }

    public OptimizedImage getFile(int index) {
        if (files==null || index>=files.size() || index < 0)
            return null;
        return (OptimizedImage)files.get(index);
    }

    public long getOriginalTotalSize() {
        long size=0;
        for (OptimizedImage file:(ArrayList<OptimizedImage>)files)
            size+=file.getOriginalSize();
        return size;
    }

    public int size() {
        return files==null?0:files.size();
    }

    public void clear() {
        if (files != null)
            files.clear();
    }

    public void restoreState(Bundle savedState) {
        // Replaces the list with whatever the bundle holds under "files", which is null if nothing
        // was stored under that key.
        files=(ArrayList)savedState.getSerializable("files");
    }

    public void saveFiles(Activity activity) {
        // On Android O and later, when storage access is needed, the save stops after the request;
        // it continues only when saveFiles is called again, as JpegOptimizerActivity does on a
        // successful 1314 result.
        if (StorageAccess.needsStorageAccess(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StorageAccess.requestStorageAccess(activity);
                return;
            }
        }
        // Cleared before the task starts so a status left over from an earlier save cannot replace
        // this save's message.
        setSaveResult(0);
        if (files == null)
            return;
        if (files.size() == 0)
            return;

        new SaveFilesTask(activity).execute2(new Void[0]);
    }

    public void saveState(Bundle savedState) {
        savedState.putSerializable("files",files);

    }

    public void exportTo(Activity activity, Uri targetUri) {
        Uri uri=Uri.fromFile(new File(lastPath));
        ImageUtils.copyUri(activity, uri, targetUri);
    }

    /**
     * onPreExecute snapshots the queue into pendingFiles, doInBackground builds the save message
     * from that snapshot, and onPostExecute passes it to showResult.
     */
    class SaveFilesTask extends DropboxTask {
        Activity activity;
        ArrayList pendingFiles;
        SaveFilesTask(Activity activity) {
            this.activity=activity;
        }


        protected String buildResult(Void ... i) {
            return buildSaveMessage(activity, pendingFiles);
        }

        protected void showResult(String message) {
            // A nonzero status takes priority over the built message.
            if (saveResult!=0)
            {
                showSaveResult(activity);
                return;
            }
            // Activities that do not implement ImageCallback get no message.
            if (activity instanceof ImageUtils.ImageCallback)
                ((ImageUtils.ImageCallback) activity).showMessage(message);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildResult((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Copying first means that removeFile or clear calls made while the task runs do not
            // change the list being saved.
            pendingFiles=new ArrayList();
            for (int i = 0, count = files.size(); i < count; i++)
                pendingFiles.add((OptimizedImage) files.get(i));
            super.onPreExecute();
        }

    }

    /**
     * When isMultiSelect is true, every entry replaces its original and the first failure returns
     * "ERROR!". Otherwise every entry is exported to the gallery and the message names the
     * exported path or the cannot-save string. An empty list returns null.
     */
    private String buildSaveMessage(Activity activity, ArrayList files) {

        String saveMsg = null;
        boolean locked=false;
        if (activity instanceof  ImageUtils.ImageCallback)
            locked=((ImageUtils.ImageCallback)activity).isLocked();

        if (files.size() == 0)
            return null;

        if (((ImageUtils.ImageCallback)activity).isMultiSelect()) {
            for (OptimizedImage file : (ArrayList<OptimizedImage>) files) {
                if (!file.replaceOriginal(activity)) {
                    saveMsg = "ERROR!";
                    return saveMsg;
                }
            }
            saveMsg = activity.getString(android.R.string.ok);
            return saveMsg;

        } else {
            String path = null;
            if (files.size() != 1) {
                boolean failed = false;
                for (int i = 0, sz = files.size(); i < sz; i++) {
                    // Stops at the first export that returns null; on success path holds the last
                    // file's location, so saving three files reports only the third path.
                    path = ((OptimizedImage) files.get(i)).exportToGallery(activity, locked);
                    if (path == null) {
                        failed = true;
                        break;
                    }
                }

                if (!failed)
                    saveMsg = activity.getString(R.string.filesaved) + " " + path;
                else
                    saveMsg = activity.getString(R.string.cannotSaveFileMessage);
                return saveMsg;
            } else if (files.size() == 1) {
                path = ((OptimizedImage) files.get(0)).exportToGallery(activity, locked);

                if (path == null) {
                    saveMsg = activity.getString(R.string.cannotSaveFileMessage);

                } else {
                    saveMsg = activity.getString(R.string.filesaved) + " " + path;
                }
                return saveMsg;
            }
        }
        return saveMsg;
    }

    public static void setSaveResult(int result) {
        saveResult = result;
    }


    public static void showSaveResult(Activity activity) {
        int result = saveResult;
        int msgId=0;

        // Only values 1 and 2 produce the toast; any other value is cleared without a message.
        if (result == 1 || result == 2)
            msgId = R.string.cannotSaveFileMessage;

        if (msgId != 0)
            Toast.makeText(activity, msgId, Toast.LENGTH_LONG).show();
        saveResult = 0;
    }

}
