package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The documents list that Home's "My scans" opens, on an empty data folder and on one document. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsScreenTest {

    @Before
    public void freshApp() {
        // AppEnvironment.initialize runs once a process; each test is a fresh app whose data
        // folder (the "mdscandir" setting) must be set again, or the app falls back to "/"
        ReflectionHelpers.setStaticField(AppEnvironment.class, "initState", -1);
    }

    private static ListView open() throws InterruptedException {
        // as Home's "My scans" opens it without folders (PermissionHelper.openHome)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class).putExtra("folder_id", "");
        DocumentsActivity docs = Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return docs.findViewById(android.R.id.list);
    }

    @Test
    public void emptyDataFolderListsNothing() throws Exception {
        assertEquals(0, open().getAdapter().getCount());
    }

    @Test
    public void aScannedDocumentIsListed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppEnvironment.initialize(host); // as every screen does first: the data folder in app storage
        File shot = new File(host.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // a shot taken from Home: no folder named, so the default document folder
        ScanDocument.createDocument(host, shot.getPath(), true, "", null);
        String title = ScanDocument.getInstance().getTitle();

        ListView list = open();
        assertEquals(1, list.getAdapter().getCount());
        // all folders are listed, each document under its folder, with its page count
        assertEquals("Common/" + title + ", 1 pages", TestApp.texts(list.getAdapter().getView(0, null, list)).get(0));
    }
}
