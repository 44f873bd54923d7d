/*
 * Lets the user pick one or more images through the system content picker and imports them as
 * document pages. launchPicker and launchPickerForFragment start a chooser under requestCodeM. The
 * host passes the result to handlePickerResult or its fragment variant, which imports a single
 * image with importImage and hands several to a BatchDialog. importImage uses the image's file
 * path when that file exists, and otherwise copies the content stream into a new JPEG, before
 * creating a document or adding a page.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

abstract public class ImagePickerUtils {

    /**
     * Implemented by a host activity or fragment that wants import notices. This class calls
     * onImportFinished after single-image imports and hands the callback to BatchDialog for
     * multi-select.
     */
    public interface ImportCallback {
        void onImportStarted();
        void onImportFinished();
    }

    /**
     * GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets the picker return several images as ClipData; it
     * is wrapped in a chooser titled with the selectpicture string.
     */
    static void launchPicker(final Activity activity) {
        Intent multi_intent = new Intent();
        multi_intent.setType("image/*");
        multi_intent.setAction(Intent.ACTION_GET_CONTENT);
        multi_intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        AppUtils.startActivityForResultCompat(activity, Intent.createChooser(multi_intent, activity.getString(R.string.selectpicture)), AppEnvironment.requestCodeM);
    }

    static void launchPickerForFragment(final Fragment fragment) {
        Intent multi_intent = new Intent();
        multi_intent.setType("image/*");
        multi_intent.setAction(Intent.ACTION_GET_CONTENT);
        multi_intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        AppUtils.startFragmentForResultCompat(fragment, Intent.createChooser(multi_intent, fragment.getActivity().getString(R.string.selectpicture)), AppEnvironment.requestCodeM);
    }

    /**
     * Returns false unless requestCode is requestCodeM and the result is OK, so a cancel or
     * another request falls through to other handlers. More than one ClipData item goes to
     * BatchDialog. A single image, whether it arrives as one ClipData item or through getData(),
     * is imported directly and then onImportFinished is called. For example, picking 3 images goes
     * through importClipData.
     */
    static boolean handlePickerResult(final Activity activity, int requestCode, int resultCode, Intent data, boolean newDoc, String name) {
        if (requestCode == AppEnvironment.requestCodeM && resultCode == Activity.RESULT_OK) {
            ClipData clipData = data.getClipData();
            if(clipData != null && clipData.getItemCount() > 1)
                return importClipData(activity, clipData, newDoc, name);
            else if(clipData != null) {
                ClipData.Item item = clipData.getItemAt(0);
                Uri uri = item.getUri();
                importImage(uri, activity, newDoc, name);
                if(activity instanceof ImportCallback)
                    ((ImportCallback) activity).onImportFinished();
            }
            else {
                // With no ClipData, the single image URI is in getData().
                Uri image = data.getData();
                importImage(image, activity, newDoc, name);
                if(activity instanceof ImportCallback)
                    ((ImportCallback) activity).onImportFinished();
            }

            return true;
        }

        return false;
    }

    /**
     * Same as handlePickerResult, except that the callback is the fragment and images are imported
     * through the fragment's activity.
     */
    static boolean handlePickerResultForFragment(final Fragment fragment, int requestCode, int resultCode, Intent data, boolean newDoc, String name) {
        if (requestCode == AppEnvironment.requestCodeM && resultCode == Activity.RESULT_OK) {
            ClipData clipData = data.getClipData();
            if(clipData != null && clipData.getItemCount() > 1)
                return importClipDataForFragment(fragment, clipData, newDoc, name);
            else if(clipData != null) {
                ClipData.Item item = clipData.getItemAt(0);
                Uri uri = item.getUri();
                importImage(uri, fragment.getActivity(), newDoc, name);
                if(fragment instanceof ImportCallback)
                    ((ImportCallback) fragment).onImportFinished();
            }
            else {
                Uri image = data.getData();
                importImage(image, fragment.getActivity(), newDoc, name);
                if(fragment instanceof ImportCallback)
                    ((ImportCallback) fragment).onImportFinished();
            }

            return true;
        }

        return false;
    }

    /**
     * Looks up the MediaStore DATA column for the URI. Returns null when the query gives no cursor
     * or no rows, or lacks the DATA column.
     */
    public static String getPathFromUri(Activity activity, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor == null)
            return null;
        String ret = null;
        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column >= 0 && cursor.moveToFirst()) {
            ret = cursor.getString(column);
        }
        cursor.close();
        return ret;
    }

    /**
     * There are two routes. If the URI's path names an existing file (taken from getPath, or from
     * the MediaStore DATA column when getPath is null), that file is used in place with false as
     * the third argument. Otherwise the content is copied into a new "image" JPEG, which is used
     * with true. newDoc chooses createDocument or addPageFromFile, and filter reaches only
     * createDocument.
     */
    public static void importImage(Uri image, Activity activity, boolean newDoc, final String filter) {
        String imagePath = image.getPath();

        // getPathFromUri is tried only when getPath gives null; the exists check then decides
        // whether the direct route applies.
        if(imagePath == null)
            imagePath = getPathFromUri(activity, image);
        if(imagePath != null) {
            File fnamef = new File(imagePath);
            if(fnamef.exists()) { // found it
                if (newDoc)
                    ScanDocument.createDocument(activity, imagePath, false, filter, null);
                else
                    ScanDocument.getInstance().addPageFromFile(activity, imagePath, false);
                return;
            }
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            // A failure to open the stream, or any exception on this route, ends the import
            // silently with no page added.
            java.io.InputStream inputStream = resolver.openInputStream(image);
            // A null stream makes the read inside copyStreamToFile throw, which returns null, so
            // no page is added; a non-null stream is closed here after the copy.
            String ret = copyStreamToFile(activity, inputStream);
            if(inputStream != null) {
                try { inputStream.close(); } catch(Exception ignored) { }
            }
            if(ret != null) {
                File fnamef = new File(ret);
                if(fnamef.exists()) { // found it
                    if (newDoc)
                        ScanDocument.createDocument(activity, ret, true, filter, null);
                    else
                        ScanDocument.getInstance().addPageFromFile(activity, ret, true);
                }
            }
        }
        catch(Exception ex) {
            return;
        }
    }

    /**
     * Hands the URI list to BatchDialog, passing the activity as callback when it implements
     * ImportCallback; it always returns true.
     */
    public static boolean importImages(Activity activity, ArrayList<Uri> uris, boolean newDoc, String filter) {
        ImportCallback callback = activity instanceof ImportCallback ? (ImportCallback) activity : null;
        new BatchDialog(activity, callback, uris, newDoc, filter);
        return true;
    }

    /**
     * Collects each ClipData item's URI in order and passes the list to BatchDialog, which does
     * the actual import.
     */
    private static boolean importClipData(Activity activity, ClipData clipData, boolean newDoc, String filter) {
        int cnt = clipData.getItemCount();
        ArrayList<Uri> uris = new ArrayList<>();

        for(int i = 0; i < cnt; i++) {
            ClipData.Item item = clipData.getItemAt(i);
            uris.add(item.getUri());
        }

        ImportCallback callback = activity instanceof ImportCallback ? (ImportCallback) activity : null;
        new BatchDialog(activity, callback, uris, newDoc, filter);
        return true;
    }

    /**
     * Fragment counterpart of importClipData, with the fragment as the optional callback and its
     * activity as the dialog owner.
     */
    private static boolean importClipDataForFragment(Fragment fragment, ClipData clipData, boolean newDoc, String filter) {
        int cnt = clipData.getItemCount();
        ArrayList<Uri> uris = new ArrayList<>();

        for(int i = 0; i < cnt; i++) {
            ClipData.Item item = clipData.getItemAt(i);
            uris.add(item.getUri());
        }

        ImportCallback callback = fragment instanceof ImportCallback ? (ImportCallback) fragment : null;
        new BatchDialog(fragment.getActivity(), callback, uris, newDoc, filter);
        return true;
    }

    /**
     * Copies the stream into the path from AppUtils.getJpgPath(activity, "image") and returns that
     * path. On any failure it closes the output and returns null.
     */
    private static String copyStreamToFile(Activity activity, InputStream inputStream) {
        FileOutputStream outStream = null;
        try {
            String fnamed = AppUtils.getJpgPath(activity, "image");
            File fnamef = new File(fnamed);

            outStream = new FileOutputStream(fnamef);
            // Each read moves at most 16 KB, so a 40 KB image needs at least three reads before
            // read returns -1.
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
                outStream.write(buffer, 0, bytesRead);
            outStream.close();
            return fnamed;
        }
        catch(Exception ex) {
            if(outStream != null) {
                try { outStream.close(); } catch(Exception ignored) { }
            }
            return null;
        }
    }
}
