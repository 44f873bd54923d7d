/*
 * Starts the RaltaTiaNdcSdk when the application is created.
 */
package com.zenvetec.mdscanlite;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

/**
 * Initialises the SDK.
 */
public class MyApplication extends android.support.d.b_2 {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every exception and error from initialisation is caught and dropped, so a failing SDK
        // cannot stop the application from starting.
        try {
            RaltaTiaNdcSdk.initialiseSdk(getApplicationContext(), true);
        } catch (SdkNotInitialisedException ignored) {
        } catch (Throwable e) {
        }
    }

}
