package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Moving the data to the memory card from Home (J59); the autosave to the device folder (J55). */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    /** Home on a device with a memory card, the app's second storage volume. */
    public static class HomeWithCard extends MainActivity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            File card = new File(getFilesDir().getParentFile(), "card/Android/data/" + getPackageName() + "/files");
            card.mkdirs();
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    private static HomeWithCard start() {
        ReflectionHelpers.setStaticField(AppEnvironment.class, "initState", -1);
        ActivityController<HomeWithCard> start = Robolectric.buildActivity(HomeWithCard.class);
        start.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar); // as the manifest gives Home
        HomeWithCard home = start.setup().get();
        TestApp.idle();
        return home;
    }

    @Test
    public void theDataMovesToTheMemoryCardWithoutTheOcrPacksAndIsFoundThereNextStart() throws Exception {
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xFF0000FF);
        File pack = new File(host.getExternalFilesDir(null), StoreConfig.ocrDataFolder + "/tessdata/eng.traineddata");
        pack.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pack)) {
            out.write(1);
        }

        HomeWithCard home = start();
        File internal = home.getExternalFilesDirs(null)[0], card = home.getExternalFilesDirs(null)[1];
        BackupJobsTest.click(home, R.menu.main, R.id.move_scans);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // the memory card
        assertTrue(TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(home.getString(R.string.move_data_done, card.getPath()), ShadowToast.getTextOfLatestToast());

        assertTrue(pack.exists()); // the installed OCR pack stays where the app looks for it
        assertFalse(new File(internal, ".Projects").exists());
        assertEquals(1, ScanDocument.countDocuments(host));

        start(); // the next start keeps the data, PDF and image folders on the card
        assertEquals(card.getPath(), SettingsPrefs.getMdscanDir(host));
        assertEquals(card.getPath() + "/PDFs", SettingsPrefs.getPdfsDir(host));
        assertEquals(card.getPath() + "/Pages", SettingsPrefs.getPagesDir(host));
        assertEquals(1, ScanDocument.countDocuments(host));
    }

    @Test
    public void anOpenedDocumentIsAutosavedAsPdfToTheDeviceFolder() throws Throwable {
        StartupJobsTest.onAndroid(Build.VERSION_CODES.P, () -> { // the device folder is a plain folder without scoped storage
            Activity host = TestApp.fresh();
            TestApp.document(host, "Common", 0xFF0000FF);
            SettingsJobsTest.screen(host, "set_autosave").findPreference("autosave_dev").performClick(); // switched on
            TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
            File pdfs = new File(SettingsPrefs.getPdfsDir(host));
            assertTrue(TestApp.idleUntil(() -> { // after the sync's wait of 5 s
                File[] saved = pdfs.listFiles((dir, name) -> name.endsWith(".pdf"));
                return saved != null && saved.length == 1 && saved[0].length() > 0;
            }));
        });
    }
}
