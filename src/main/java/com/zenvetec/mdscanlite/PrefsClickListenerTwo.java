/*
 * Preference click listener that shows the paid-feature dialog over the Prefs screen and returns
 * true, so the preference does no default handling.
 */
package com.zenvetec.mdscanlite;

import android.preference.Preference;

class PrefsClickListenerTwo implements Preference.OnPreferenceClickListener {
    final Prefs prefs;

    PrefsClickListenerTwo(Prefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MDScanActivity.showPaidFeatureDialog(prefs);
        return true;
    }
}
