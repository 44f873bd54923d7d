/*
 * Keeps one source JPEG together with a numbered cache file holding its recompressed copy, and
 * moves that copy to the gallery, a chosen folder or back over the source. The constructor
 * estimates the source's JPEG quality, which later caps requested qualities, and reserves the temp
 * file name. compress writes the temp file, and the export methods and replaceOriginal only copy
 * it out, so they return null or false until a compress has succeeded. optimizeAsync runs compress
 * on a BackgroundTask with the saved preferences and reports to the host when the context is an
 * ImageCallback. Both Uris are transient and travel as strings through the custom serialization
 * hooks.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.galdatec.ImageSDK.ImageSDK;
import com.zenvetec.mdscan.AppUtils;
import com.zenvetec.mdscan.BackgroundTask;
import calmera.JpegQualityEstimator;
import calmera.OptimizerPrefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class OptimizedImage implements Serializable {
    transient private Uri sourceUri;
    /**
     * Last quality written to the temp file, or -1 before any successful compress; compress
     * compares it to decide whether it can skip work.
     */
    private int quality = -1;
    /**
     * -1 means not yet estimated, 0 means the estimate failed and no cap applies, and a positive
     * value is the cap on requested quality.
     */
    private int maxQuality = -1;
    private boolean sharpen = false;
    /**
     * Taken from the source stream's available() count when the quality is estimated.
     */
    private long originalSize = 0;
    private long optimizedSize = 0;
    /**
     * File Uri in the cache "docs" folder, set by createTempFile; the file itself only exists once
     * compress has written it.
     */
    transient private Uri tempUri = null;

    public OptimizedImage(Uri uri, Context context) {
        sourceUri = uri;

        try {
            try (InputStream is = context.getContentResolver().openInputStream(sourceUri)) {
                // available() is read before the estimator consumes the stream, so it reflects the
                // unread source.
                originalSize = is.available();
                JpegQualityEstimator jqe = new JpegQualityEstimator(is);
                int maxQ = jqe.getQuality();
                maxQuality = maxQ;
            }
        } catch (Throwable e) {
            // Any failure, including a stream that cannot be opened, lands here, and 0 turns the
            // quality cap off in compress.
            maxQuality = 0;
        }

        // The name is reserved now so that each instance gets a temp file different from those
        // FileQueue already holds.
        createTempFile(context);
    }

    /**
     * Creates a new JPEG document in the tree from OptimizerPrefs.getJpegDir and copies the temp
     * file into it. It returns the tree's name, not the file's, on success, and null on a failed
     * copy or any exception.
     */
    private String saveToDocumentTree(Activity activity, Uri root, String filename) {
        try {
            Uri jpegTree = OptimizerPrefs.getJpegDir(activity);
            DocumentFile rootDir = DocumentFile.fromTreeUri(activity, OptimizerPrefs.getJpegDir(activity));
            DocumentFile jpegDir = rootDir.findFile(filename);
            // createDocument needs a document Uri, so the tree Uri is turned into the Uri of its
            // root document.
            Uri docTree = DocumentsContract.buildDocumentUriUsingTree(jpegTree, DocumentsContract.getTreeDocumentId(jpegTree));
            // The display name is checked against existing files so an earlier export is not
            // reused.
            String displayName = uniqueName(activity,filename, jpegTree);
            Uri uri = DocumentsContract.createDocument(activity.getContentResolver(), docTree, "image/jpeg", displayName);
            boolean ret = ImageUtils.copyUri(activity, tempUri, uri);
            if (ret) {
                rootDir = DocumentFile.fromTreeUri(activity, jpegTree);
                return rootDir.getName();
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Returns the name unchanged if it is free; otherwise it drops the extension and tries "
     * (1).jpg", " (2).jpg" and so on. For example, if "IMG.jpeg" and "IMG (1).jpg" both exist, the
     * result is "IMG (2).jpg". The loop ends only when a free name is found.
     */
    private String uniqueName(Activity activity, String displayName, Uri jpegTree) {
        DocumentFile rootDir = DocumentFile.fromTreeUri(activity, jpegTree);
        if (rootDir.findFile(displayName) == null) {
            return displayName;
        }
        String base = displayName;
        int dot = displayName.lastIndexOf(".");
        if (dot >= 0) {
            base = displayName.substring(0, dot);
        }
        for (int i = 1; ; i++) {
            String newName = base + " (" + i + ").jpg";
            if (rootDir.findFile(newName) == null) {
                return newName;
            }
        }
    }

    /**
     * Returns the folder name or path the copy went to, or null on failure. Synchronized with
     * compress so an export cannot read a half-written temp file.
     */
    public synchronized String exportToGallery(Activity activity, boolean overwrite) {
        if (!(new File(tempUri.getPath())).exists()) {
            return null;
        }
        if (overwrite) {
            // Overwrite mode ignores the storage routing below and copies straight onto the
            // source's path.
            return getLocalPath(activity);
        }
        String displayName = ImageUtils.getDisplayName(sourceUri, activity, true);
        // From API 26 output goes to the chosen document tree, and from API 29 otherwise to
        // MediaStore. In other cases it is written into Pictures directly with a media scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OptimizerPrefs.getJpegDir(activity) != null)) {
            return saveToExportFolder(activity, displayName);
        } else {
            String galleryName = OptimizerPrefs.getGalleryLocation(activity);
            if (galleryName == null) {
                galleryName = "Optimized JPEGs";
            }
            File jpegFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), galleryName);
            if (!jpegFolder.exists()) {
                if (!jpegFolder.mkdirs()) {
                    return null;
                }
            }
            // uniqueFile picks a name inside the folder that does not clash with an existing file.
            File f = ImageUtils.uniqueFile(displayName, jpegFolder.getPath());
            if (ImageUtils.copyFile(tempUri.getPath(), f.getPath())) {
                // EXIF is copied from the source onto the new file only when the preference asks
                // for it.
                if (OptimizerPrefs.isPreserveExif(activity)) {
                    ImageUtils.copyExifFrom(activity, sourceUri, f.getPath());
                }
                // force media scanner to index the new file
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(f));
                activity.sendBroadcast(intent);
                return f.getParent();
            } else {
                return null;
            }
        }
    }

    /**
     * Uses the path part of sourceUri as a file path and copies the temp file over it. It returns
     * that file's parent folder, or null if the copy fails.
     */
    private String getLocalPath(Activity activity) {
        String localPath;
        File sourceFile = new File(sourceUri.getPath());
        if (ImageUtils.copyFile(tempUri.getPath(), sourceFile.getPath())) {
            localPath = sourceFile.getParent();
        } else {
            localPath = null;
        }
        return localPath;
    }

    /**
     * A folder chosen by the user wins; otherwise the image goes into MediaStore under the gallery
     * name.
     */
    private String saveToExportFolder(Activity activity, String displayName) {
        Uri jpegTree = OptimizerPrefs.getJpegDir(activity);
        if (jpegTree != null) {
            // export to user-defined folder
            return saveToDocumentTree(activity, jpegTree, displayName);
        }
        // export to public folder using Scoped Storage
        String galleryName = OptimizerPrefs.getGalleryLocation(activity);
        if (galleryName == null) {
            galleryName = "Optimized JPEGs";
        }
        return saveToMediaStore(activity, galleryName, displayName);
    }

    /**
     * Finds a display name not yet used in MediaStore, then inserts a new row under
     * Pictures/galleryName and copies the temp file into it. Returns galleryName on success and
     * null if the copy fails.
     */
    private String saveToMediaStore(Activity activity, String galleryName, String displayName) {
        ContentResolver resolver = activity.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor c = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.RELATIVE_PATH + " LIKE?  AND " +
                        MediaStore.Images.Media.DISPLAY_NAME + " =? ",
                new String[]{"%" + galleryName + "%", displayName}, null);
        if (c.getCount() > 0) {
            c.close();
            String base = displayName;
            int dot = displayName.lastIndexOf(".");
            if (dot >= 0) {
                base = displayName.substring(0, dot);
            }
            // Tries " (1).jpg", " (2).jpg" and so on until a query returns no rows. The cursor
            // that broke the loop stays open for the close below.
            for (int i = 1; ; i++) {
                displayName = base + " (" + i + ").jpg";
                c = resolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.RELATIVE_PATH + " LIKE?  AND " +
                                MediaStore.Images.Media.DISPLAY_NAME + " =? ",
                        new String[]{"%" + galleryName + "%", displayName}, null);
                if (c.getCount() > 0) {
                    c.close();
                } else {
                    break;
                }
            }
        }
        // Closes either the first cursor, when it had no rows, or the empty cursor that ended the
        // loop.
        c.close();
        ContentValues newImageDetails = new ContentValues();
        newImageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        newImageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        newImageDetails.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + galleryName);

        // insert returns the Uri of the new entry, and copyUri writes the JPEG bytes through it.
        Uri dataUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newImageDetails);
        if (ImageUtils.copyUri(activity, tempUri, dataUri)) {
            return galleryName;
        } else {
            return null;
        }
    }

    /**
     * Writes the temp file through the content resolver onto the source itself. Returns false when
     * nothing has been compressed yet.
     */
    public boolean replaceOriginal(Activity activity) {
        if (!(new File(tempUri.getPath())).exists()) {
            return false;
        }
        return ImageUtils.copyUri(activity, tempUri, sourceUri);
    }

    /**
     * Two instances are the same only when both their temp Uris and their source Uris compare
     * equal.
     */
    public boolean isSame(OptimizedImage other) {
        if (tempUri.compareTo(other.tempUri) != 0) {
            return false;
        }
        return sourceUri.compareTo(other.sourceUri) == 0;
    }

    /**
     * The host is told of the selected index before the task starts and of the scroll target after
     * it ends. It gets no callbacks unless the context implements ImageCallback.
     */
    public void optimizeAsync(final Context context, final int position) {
        ImageUtils.ImageCallback listener;

        if (context instanceof ImageUtils.ImageCallback) {
            listener = (ImageUtils.ImageCallback) context;
        } else {
            listener = null;
        }

        if (listener != null) {
            listener.onIndexSelected(position);
        }

        // will call onScrollTo on finish
        new OptimizeTask(context, listener, position).execute2(new Void[0]);
    }

    /**
     * Decodes the source with its rotation applied, optionally sharpens it, shrinks it to fit the
     * limits and writes it into the temp file as JPEG. Failures report 1 through
     * FileQueue.setSaveResult and leave quality and sharpen unchanged.
     */
    public synchronized void compress(int newQuality, boolean newSharpen, int maxWidth, int maxHeight, Context context) {
        if (tempUri == null)
            return;

        // Work is skipped only when the temp file exists, the settings match the last successful
        // run and the current output already meets one of the size limits.
        if ((new File(tempUri.getPath())).exists()
                && newQuality == quality
                && newSharpen == sharpen) {
            int size[] = ImageUtils.getImageSize(tempUri, context);
            if (size[0] == maxWidth || size[1] == maxHeight)
                return; // image is already optimized
        }

        // A request of -1 means use the estimated source quality, and no request may exceed it.
        // For example, with maxQuality 85 a request of 90 becomes 85. After a failed estimate
        // there is no cap.
        if (maxQuality > 0 && (newQuality == -1 || newQuality > maxQuality)) {
            newQuality = maxQuality;
        }
        // Full resolution is decoded (windowSize false) so the output is not limited by the
        // on-screen downscale.
        Bitmap bitmap = loadSource(context, false);
        if (bitmap == null) {
            FileQueue.getInstance().setSaveResult(1);
            return;
        }

        if (newSharpen) {
            sharpen(bitmap);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            // resize image using FilterBitmap
            if (maxWidth * height > width * maxHeight) {  // keep the aspect ratio of the full image
                maxWidth = maxHeight * width / height;
            } else {
                maxHeight = maxWidth * height / width;
            }
            Bitmap out = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, maxWidth, maxHeight), paint);
            bitmap = out;
        }

        try {
            (new File(tempUri.getPath())).delete();
            try (OutputStream os = (OutputStream) context.getContentResolver().openOutputStream(tempUri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, newQuality, os);
            }
            InputStream is = (InputStream) context.getContentResolver().openInputStream(tempUri);

            // available() gives a first size; when the temp file exists on disk, its length
            // replaces it.
            optimizedSize = is.available();
            is.close();

            if ((new File(tempUri.getPath())).exists()) {
                optimizedSize = (new File(tempUri.getPath())).length();
            }
        } catch (Throwable e) {
            FileQueue.getInstance().setSaveResult(1);
            return;
        }

        // Recorded only after a successful write, so the skip check at the top matches what the
        // temp file actually holds.
        quality = newQuality;
        sharpen = newSharpen;
    }

    /**
     * Runs the ImageSDK filter on the bitmap; compress goes on with the same bitmap object and
     * uses no returned value.
     */
    private void sharpen(Bitmap bitmap) {
        new ImageSDK(bitmap.getWidth(), bitmap.getHeight())
                .applyFilter(bitmap, 10, 0);
    }

    /**
     * Decodes the temp file. Returns null when there is no temp file yet or decoding throws;
     * windowSize shrinks the result for display.
     */
    public Bitmap loadOptimized(Context context, boolean windowSize) {
        if (tempUri == null)
            return null;
        if (!(new File(tempUri.getPath())).exists()) {
            return null;
        }
        try {
            InputStream is = (InputStream) context.getContentResolver().openInputStream(tempUri);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (windowSize) {
                bitmap = downscale(bitmap);
            }
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }


    /**
     * Decodes the source and turns it upright by ImageUtils.getRotation degrees. If rotating
     * fails, the unrotated bitmap is kept. Any other failure returns null.
     */
    public Bitmap loadSource(Context context, boolean windowSize) {
        try {
            InputStream is = (InputStream) context.getContentResolver().openInputStream(sourceUri);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            try {
                float rotation = ImageUtils.getRotation(sourceUri, context);

                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation, 0, 0);
                    Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The unrotated bitmap is recycled once the rotated copy exists, so two
                    // full-size bitmaps are not kept alive.
                    bitmap.recycle();
                    bitmap = bm;
                }
            } catch (Exception | OutOfMemoryError e) {
            }

            if (windowSize) {
                bitmap = downscale(bitmap);
            }

            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    public Uri getTempUri(Context context) {
        if (sourceUri == null)
            return null;
        return tempUri;
    }

    public int getQuality(Context context) {
        return quality;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    /**
     * Estimates lazily, in the same way as the constructor, only while the value is still -1, and
     * also refreshes originalSize when it does.
     */
    public int getMaxQuality(Context context) {
        if (maxQuality == -1) {
            try {
                try (InputStream is = (InputStream) context.getContentResolver().openInputStream(sourceUri)) {
                    originalSize = is.available();
                    JpegQualityEstimator jqe = new JpegQualityEstimator(is);
                    int maxQ = jqe.getQuality();
                    maxQuality = maxQ;
                }
            } catch (Throwable e) {
                maxQuality = 0;
            }
        }
        return maxQuality;
    }

    public long getOriginalSize() {
        return originalSize;
    }

    public long getOptimizedSize() {
        return optimizedSize;
    }

    /**
     * Reads every EGL config of the default display and returns the largest EGL_MAX_PBUFFER_WIDTH
     * found, but never less than 2048. The first eglGetConfigs call passes no array and only
     * fetches the count.
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        int[] configCount = new int[1];
        egl.eglGetConfigs(display, null, 0, configCount);
        int total = configCount[0];
        EGLConfig[] configs = new EGLConfig[total];
        egl.eglGetConfigs(display, configs, total, configCount);
        int[] value = new int[1];
        int maxSize = 0;
        for (int i = 0; i < configCount[0]; i++) {
            // 12332 is EGL_MAX_PBUFFER_WIDTH
            egl.eglGetConfigAttrib(display, configs[i], 12332, value);
            int size = value[0];
            if (maxSize < size) {
                maxSize = size;
            }
        }
        egl.eglTerminate(display);
        // Example: if every config reports 0, the result is 2048.
        return Math.max(maxSize, 2048);
    }

    /**
     * Example: an 8000x6000 ARGB_8888 bitmap uses 192,000,000 bytes. The factor is
     * 0.9*sqrt(104,857,600/192,000,000), about 0.665, giving about 5320x3990. If the texture limit
     * is 4096, that is still too wide, so the factor becomes min(4096/8000, 4096/6000) = 0.512 and
     * the output is 4096x3072.
     */
    private Bitmap downscale(Bitmap bitmap) {
        // scale bitmap down if it exceeds 100 Mb or the maximum texture size
        int maxSize = getMaxTextureSize();
        if (bitmap.getByteCount() > 100 * 1024 * 1024
                || bitmap.getHeight() > maxSize || bitmap.getWidth() > maxSize) {
            // scale it down to less than 100 Mb
            float factor = 0.9f * (float) Math.sqrt(100.0f * 1024.0f * 1024 / bitmap.getByteCount());
            int outWidth = (int) (bitmap.getWidth() * factor);
            int outHeight = (int) (bitmap.getHeight() * factor);
            if (outWidth > maxSize || outHeight > maxSize) {
                factor = (float) Math.min((double) maxSize / bitmap.getWidth(), (double) maxSize / bitmap.getHeight());
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor),
                    (int) (bitmap.getHeight() * factor), true);
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Picks the first n for which cache/docs/n.jpg is not held by FileQueue and deletes any
     * leftover file with that name. As a result the temp file starts out absent until compress
     * writes it.
     */
    private void createTempFile(Context context) {
        File docDir = new File(AppUtils.getCacheDirectory(context), "docs");
        docDir.mkdirs();
        File outFile;

        // scan the docDir for 1.jpg, 2.jpg, ...
        // until find a name that is not used

        for (int i = 1; ; i++) {
            outFile = new File(docDir, Integer.toString(i) + ".jpg");
            if (!FileQueue.getInstance().hasFile(outFile, context)) {
                if (outFile.exists()) {
                    outFile.delete();
                }
                break; // use that name
            }
        }

        tempUri = Uri.fromFile(outFile);
    }

    /**
     * Reads in the same order writeObject writes: the default fields first, then the source Uri
     * string, then the temp Uri string.
     */
    private void readObject(ObjectInputStream stream)
            throws ClassNotFoundException, IOException {

        stream.defaultReadObject();
        String sourceUriStr = (String) stream.readObject();
        sourceUri = Uri.parse(sourceUriStr);
        String tempUriStr = (String) stream.readObject();
        tempUri = Uri.parse(tempUriStr);
    }

    /**
     * Uri is Parcelable, not Serializable, so both Uris are written as strings after the default
     * fields; both must be non-null here.
     */
    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        stream.defaultWriteObject();
        stream.writeObject(sourceUri.toString());
        stream.writeObject(tempUri.toString());
    }

    /**
     * Inner task, so it reads the enclosing instance's sourceUri and calls its synchronized
     * compress.
     */
    class OptimizeTask extends BackgroundTask<Void, Object, Void> {
        Context context;
        ImageUtils.ImageCallback listener;
        int position;

        OptimizeTask(Context context, ImageUtils.ImageCallback listener, int position) {
            this.context = context;
            this.listener = listener;
            this.position = position;
        }

        @Override
        protected Void runInBackground(Void ... voids) {
            // Preferences are read when the task runs, so changes made after optimizeAsync was
            // called still apply.
            int quality = OptimizerPrefs.getQuality(context);
            // The noise-reduction preference is what is passed as compress's sharpen flag.
            boolean noiseReduction = OptimizerPrefs.isNoiseReduction(context);
            int maxWidth = OptimizerPrefs.getSizeWidth(context);
            int maxHeight = OptimizerPrefs.getSizeHeight(context);

            // Without a size limit, the source's own dimensions are used, so compress is not asked
            // to shrink it.
            if (maxWidth <= 0 || maxHeight <= 0) {
                int size[] = ImageUtils.getImageSize(sourceUri, context);
                maxWidth = size[0];
                maxHeight = size[1];
            }

            compress(quality, noiseReduction, maxWidth, maxHeight, context);

            return null;
        }

        @Override
        protected void onPostExecute(Void ret) {
            if (listener != null) {
                listener.onScrollTo(position);
            }
        }

    }
}
