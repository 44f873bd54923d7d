package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The app's switch for the RaltaTia data-collection SDK. The SDK (com/raltatia) is not part of
 * the build: isAvailable finds it missing, so onActivityStart starts nothing, whatever the user
 * agreed to.
 */
public abstract class RaltaTiaHelper {

    private static final String SDK_CHECKER = "com.raltatia.datacollection.utils.RequiredLibrariesChecker";
    private static boolean started;

    /** The SDK and the library it needs are present. */
    public static boolean isAvailable(Context context) {
        try {
            Object ok = Class.forName(SDK_CHECKER).getMethod("isDependencyAvailable").invoke(null);
            return Boolean.TRUE.equals(ok);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Starts collection for this process when the user agreed and the SDK is there. */
    public static void onActivityStart(Activity activity) {
        if (started || !SettingsPrefs.isRaltaTia(activity))
            return;
        if (!isAvailable(activity)) {
            Log.i("RaltaTia", "data-collection SDK not in this build; nothing started");
            return;
        }
        started = true;
    }

    public static void disable(Context context) {
        SettingsPrefs.setRaltaTia(context, false);
        started = false;
    }
}
