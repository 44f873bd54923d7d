/*
 * Runs under a German-region configuration, so the app asks for ad consent. The test answers the
 * consent dialog at Home's first start and again from Settings, and checks the stored consent and
 * the banner on the documents screen.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Ads and the consent that a region asks for (J66). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class AdsJobsTest {

    /**
     * Finds the consent dialog by its message and presses the given button. It idles so the
     * click's callbacks finish before the caller checks the stored consent.
     */
    private static void answerConsent(int button) {
        AlertDialog consent = (AlertDialog) StartupJobsTest.dialogWith("Ads: personalised or not personalised?");
        consent.getButton(button).performClick();
        TestApp.idle();
    }

    @Test
    public void consentAtTheFirstStartAndInSettingsAndTheBannerOnTheDocuments() {
        Activity host = TestApp.fresh();
        TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        answerConsent(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer stores 0; the positive answer from Settings later stores 1.
        assertEquals(0, SettingsPrefs.getGdprConsent(host));

        // An empty folder_id opens the documents screen; its ads placeholder must show text
        // containing "Ad".
        DocumentsActivity docs = TestApp.open(DocumentsActivity.class, new Intent(host, DocumentsActivity.class).putExtra("folder_id", ""));
        assertTrue(TestApp.texts(docs.findViewById(R.id.adsplace)).contains("Ad"));

        SettingsJobsTest.screen(host, "set_general").findPreference("gdprdata").performClick();
        answerConsent(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, SettingsPrefs.getGdprConsent(host));
    }
}
