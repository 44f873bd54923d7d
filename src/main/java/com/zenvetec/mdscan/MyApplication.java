/*
 * Enables vector resources for compat views before any instance exists and installs MultiDex while
 * attaching the base context. On creation it registers return schemes before super.onCreate and
 * runs the opt-in prompt check.
 */
package com.zenvetec.mdscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

public class MyApplication extends MultiDexApplication {
  static {
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  private final BroadcastReceiver emptyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {}
  };

  public MyApplication() {}

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    ReturnSchemeRegistry.init(this);

    super.onCreate();
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      boolean existsPrefs = prefs.getBoolean("opensignalasked", false);
      boolean isAvailable = true;
      // While the opensignalasked flag is unset, the prompt check always runs; once the flag is
      // set, it runs only when isRaltaTia returns true. Any Throwable from these steps is
      // swallowed, so start-up goes on.
      if (existsPrefs) {
        isAvailable = SettingsPrefs.isRaltaTia(getApplicationContext());
      }
      if (isAvailable)
        RaltaTiaPrompt.shouldAskRaltaTia(getApplicationContext());

      existsPrefs = prefs.getBoolean("opensignalasked", false);
      if (existsPrefs) {
        SettingsPrefs.isRaltaTia(getApplicationContext());
      }
    }
    catch (Throwable ignored) {}
  }

}
