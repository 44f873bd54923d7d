package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The home screen as the launcher opens it, with the licence check in force. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void freshApp() {
        // AppEnvironment.initialize runs once a process; each test is a fresh app whose data
        // folder (the "mdscandir" setting) must be set again, or the app falls back to "/"
        ReflectionHelpers.setStaticField(AppEnvironment.class, "initState", -1);
    }

    @Test
    public void homeShowsItsButtonsAndTheRefusedLicence() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.myscans_button, R.id.template_button, R.id.batchmode_button}) {
            assertTrue(home.findViewById(id).isShown());
        }

        // the licence server refuses: the "not licensed" dialog, which only exit or buy closes
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("This application is not licensed. Please purchase it from Android Market.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }
}
