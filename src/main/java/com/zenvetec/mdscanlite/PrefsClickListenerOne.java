/*
 * Preference click listener that shows the paid-feature dialog over the Prefs screen and returns
 * true to mark the click as handled.
 */
package com.zenvetec.mdscanlite;

import android.preference.Preference;

class PrefsClickListenerOne implements Preference.OnPreferenceClickListener {
    final Prefs prefs;

    PrefsClickListenerOne(Prefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MDScanActivity.showPaidFeatureDialog(prefs);
        return true;
    }
}
