/*
 * Hosts the signature editing screen. onCreate loads its layout, sets display options on the
 * action bar when there is one, and sets the edit_sign title. Scan results that arrive through
 * onScanResult go on to onActivityResult, so the usual result handling sees them.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;

import com.zenvetec.mdscanlite.R;

public class EditSignActivity extends FragmentActivityMDScan {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sign);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(30);
        }

        setTitle(R.string.edit_sign);
    }

    @Override
    protected String getHelpPage() {
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }
}
