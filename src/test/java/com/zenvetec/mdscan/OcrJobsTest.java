package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** J25-J28: OCR of a document's pages, the OCR language packs, the recognised text, its translation. */
@RunWith(RobolectricTestRunner.class)
public class OcrJobsTest {

    /** The item of the screen's options menu or, on a narrow screen, of its toolbar. */
    private static MenuItem item(Activity screen, Menu toolbarMenu, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        return item != null ? item : toolbarMenu.findItem(id);
    }

    private static PagesListActivity pagesList(Activity host) {
        // as the documents list opens a document
        return TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Test
    public void recognisedTextIsViewedCopiedSavedAndShared() throws Exception {
        Activity host = TestApp.fresh();
        ScanDocument doc = TestApp.document(host, "", 0xFFFFFFFF, 0xFFFFFFFF);
        // the texts an OCR run wrote
        AppUtils.writeTextFile("first page", doc.getPageClamped(0).textPath());
        AppUtils.writeTextFile("second page", doc.getPageClamped(1).textPath());
        PagesListActivity pages = pagesList(host);
        pages.onOptionsItemSelected(shadowOf(pages).getOptionsMenu().findItem(R.id.view_as_text));
        ViewAsTextActivity text = TestApp.open(ViewAsTextActivity.class, shadowOf(pages).getNextStartedActivity());
        assertTrue(TestApp.texts(text.findViewById(R.id.pager)).contains("first page"));

        text.onOptionsItemSelected(item(text, text.toolbar.getMenu(), R.id.action_copy));
        ClipboardManager clipboard = (ClipboardManager) text.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first page\r\n\r\nsecond page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // saved through the system picker: the file the user picks gets the text
        text.onOptionsItemSelected(item(text, text.toolbar.getMenu(), R.id.action_save));
        Intent picker = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File picked = new File(text.getCacheDir(), "picked.txt");
        shadowOf(text).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("first page\r\n\r\nsecond page", AppUtils.readTextFile(picked.getPath()));

        text.onOptionsItemSelected(item(text, text.toolbar.getMenu(), R.id.share));
        Intent send = shadowOf(text).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("first page\r\n\r\nsecond page", AppUtils.readTextFile(AppUtils.getTxtPath(text, doc.getSafeTitle())));
    }
}
