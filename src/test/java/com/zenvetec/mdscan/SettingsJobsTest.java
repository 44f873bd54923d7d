/*
 * Opens the settings screens as Home's Settings does and checks what picking or saving a value
 * changes there. screen() opens the settings activity, clicks a header and returns the fragment
 * shown afterwards. pick() copies what a list dialog does with a chosen value. The tests cover the
 * OCR engine list and its install entry, the saved quick-mail address, the memory manager's
 * freeing of originals and its mailed report, and a data folder picked on an Android without
 * scoped storage. @After clears the purchase flag because the OCR test sets it.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import billing.StoreBilling;

/** Settings screens as Home's Settings opens them (J60). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Opens the settings screen of the header, as a tap on it does. */
    static PreferenceFragmentCompat screen(Activity host, String header) {
        // Reads the fragment in R.id.settings once to find the header, clicks it, then reads the
        // same container again, because after the click that container holds the header's own
        // screen.
        SettingsActivityX settings = TestApp.open(SettingsActivityX.class, new Intent(host, SettingsActivityX.class));
        PreferenceFragmentCompat headers = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        headers.findPreference(header).performClick();
        TestApp.idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** What the list's dialog does with the picked value. */
    private static void pick(ListPreference list, String value) {
        // The value is stored only if the change listener accepts it, as the list dialog does; a
        // rejected value leaves the list as it was.
        if (list.callChangeListener(value))
            list.setValue(value);
        TestApp.idle();
    }

    @After
    public void unpaid() {
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    @Test
    public void changingTheOcrEngineKeepsTheInstallEntry() {
        Activity host = TestApp.fresh();
        // The flag alone is not enough: refreshPaymentState makes the app read it again before the
        // screen opens.
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, true); // the OCR screen is locked until bought
        StoreConfig.refreshPaymentState(host);
        PackageInfo services = new PackageInfo(); // Play services are installed: engines 1 and 2 are offered
        services.packageName = "com.google.android.gms";
        shadowOf(host.getPackageManager()).installPackage(services);
        PreferenceFragmentCompat ocr = screen(host, "set_ocr");
        ListPreference engine = ocr.findPreference("ocr_engine");
        // Three values are offered once the package is installed, and the install entry is present
        // while the first value is in use.
        assertEquals(3, engine.getEntryValues().length);
        assertNotNull(ocr.findPreference("install_ocr"));

        // Picking "1" must remove the install entry.
        pick(engine, "1");
        assertNull(ocr.findPreference("install_ocr"));
        // Picking the same value twice in a row and then going back to "0" must restore the
        // install entry and set the summary to the first entry's label.
        pick(engine, "1");
        pick(engine, "0");
        assertNotNull(ocr.findPreference("install_ocr"));
        assertEquals(engine.getEntries()[0], engine.getSummary());
    }

    @Test
    public void theQuickMailAddressIsShownOnceSaved() {
        Activity host = TestApp.fresh();
        PreferenceFragmentCompat general = screen(host, "set_general");
        Preference mail = general.findPreference("home_mail");
        // The click opens the address dialog; typing in its field and pressing OK must save the
        // value to SettingsPrefs and show it as the summary.
        mail.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("me@example.org");
        dialog.findViewById(R.id.ok).performClick();
        TestApp.idle();
        assertEquals("me@example.org", SettingsPrefs.getHomeMail(host));
        assertEquals("me@example.org", mail.getSummary().toString());
    }

    @Test
    public void theMemoryManagerFreesTheOriginalsAndMailsItsReport() throws Exception {
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xFFFF0000);
        // Takes the page's original file from the open document, so the test can check that the
        // same file is deleted.
        File shot = new File(ScanDocument.getInstance().getPageClamped(0).shotPath()); // the original of the page
        assertTrue(shot.exists());
        PreferenceFragmentCompat memory = screen(host, "set_memory");
        memory.findPreference("memory_manager").performClick();
        AlertDialog manager = (AlertDialog) ShadowDialog.getLatestDialog();
        // Freeing originals deletes the file at once, with no need to run pending work first.
        manager.findViewById(R.id.free_originals).performClick();
        assertFalse(shot.exists());

        // The neutral button starts an activity whose EXTRA_INTENT carries the mail; its text must
        // contain that marker string.
        manager.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestApp.idle();
        Intent mail = shadowOf(memory.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("*****DATA*******"));
    }

    @Test
    public void anotherDataFolderIsSetUpAtOnceWithoutScopedStorage() throws Throwable {
        // The SDK is set to P so the app takes its path without scoped storage.
        StartupJobsTest.onAndroid(Build.VERSION_CODES.P, () -> {
            Activity host = TestApp.fresh();
            screen(host, "set_folder").findPreference("mdscandir").performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.fileSaveLoad).performClick(); // the folder it opens at
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // not the app's own
            TestApp.idle();
            File picked = Environment.getExternalStorageDirectory();
            // The storage root picked in the dialog is stored as the data folder, and the document
            // folder is created under it straight away.
            assertEquals(picked.getPath(), SettingsPrefs.getMdscanDir(host));
            assertTrue(new File(picked, ".Projects/Common").isDirectory());
        });
    }
}
