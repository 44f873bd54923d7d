package calmera;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import com.calroren.jpegoptimizer.ImageUtils;

/**
 * The folder the optimizer exports into (OptimizerPrefs.getJpegDir, a document tree): whether it
 * must be chosen again before a save, and the request that chooses it. The activity takes the
 * answer with request 1314, stores the folder and saves again.
 */
@SuppressWarnings("deprecation")
public abstract class StorageAccess {
    public static final int REQUEST_STORAGE_ACCESS = 1314;

    /**
     * True when a folder is stored but the app no longer holds write access to it. The locked
     * session writes over the page files in place, and without a stored folder the images go to
     * the shared Pictures collection, so neither needs a choice.
     */
    public static boolean needsStorageAccess(Activity activity) {
        if (activity instanceof ImageUtils.ImageCallback && ((ImageUtils.ImageCallback) activity).isLocked())
            return false;
        Uri dir = OptimizerPrefs.getJpegDir(activity);
        if (dir == null)
            return false;
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(dir) && permission.isWritePermission())
                return false;
        }
        return true;
    }

    public static void requestStorageAccess(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_STORAGE_ACCESS);
    }
}
