package com.zenvetec.mdscan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/** Runtime permissions of the in-app camera. */
public abstract class PermissionUtils {

    /** The permissions the in-app camera needs on this device, and whether each is granted. */
    public static class PermissionManager {
        private final Context context;
        private final ArrayList<String> permissions = new ArrayList<>();

        public PermissionManager(Context context) {
            this.context = context;
            permissions.add(Manifest.permission.CAMERA);
            // Before scoped storage the camera writes its shots to shared storage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        public int getPermissionCount() {
            return permissions.size();
        }

        public boolean isGranted(int index) {
            return ContextCompat.checkSelfPermission(context, permissions.get(index)) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
