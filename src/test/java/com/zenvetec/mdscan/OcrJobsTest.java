/*
 * Robolectric tests that drive OCR from start to finish. They draw pages as JPEGs of black text on
 * white with java.awt and copy an English traineddata from the Tesseract install on the test
 * machine into the app's tessdata folder. They then run "OCR all" from the pages list with the
 * purchase flag set, wait for its progress dialog to close, and check each page's text file and
 * the summary dialog. Other tests install and uninstall language packs from a local OcrServer
 * through the settings dialogs, copy, save and share the recognised text from the text viewer, and
 * translate it once a Play services package is registered. The helpers and assertions share the
 * open ScanDocument singleton, so a document is created before the pages list or text viewer is
 * opened.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import billing.StoreBilling;
import com.google.mlkit.nl.translate.TranslateLanguage;

import com.zenvetec.mdscanlite.R;

import ocrserver.OcrServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.imageio.ImageIO;

/** J25-J28: OCR of a document's pages, the OCR language packs, the recognised text, its translation. */
@RunWith(RobolectricTestRunner.class)
public class OcrJobsTest {

    /** The item of the screen's options menu or, on a narrow screen, of its toolbar. */
    private static MenuItem item(Activity screen, Menu toolbarMenu, int id) {
        // The shadow holds the options menu the activity built; when that is null or lacks the id,
        // the lookup falls back to the toolbar menu passed in.
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        return item != null ? item : toolbarMenu.findItem(id);
    }

    /**
     * The intent names no document; each test creates one first through printed or
     * TestApp.document, and the list shows that open document.
     */
    private static PagesListActivity pagesList(Activity host) {
        // as the documents list opens a document
        return TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Runs after every test, so a purchase flag set through the static billing call by ocrAll or
     * paidOnline does not reach the next test.
     */
    @After
    public void unpaid() {
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /** A document of pages whose pictures hold the lines of text (drawn with java.awt), the open document. */
    private static ScanDocument printed(Activity host, String... lines) throws Exception {
        // Each line becomes one page in order, so page i holds lines[i]: the first shot creates
        // the document and later shots are appended to it.
        for (int i = 0; i < lines.length; i++) {
            // A 640 x 160 RGB canvas filled white, with the text drawn in black 40-point sans
            // serif at x 30 on baseline y 95.
            BufferedImage picture = new BufferedImage(640, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 640, 160);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
            g.drawString(lines[i], 30, 95);
            // Releases the graphics context before the image is encoded to JPEG.
            g.dispose();
            File shot = new File(host.getCacheDir(), "printed" + i + ".jpg");
            ImageIO.write(picture, "jpg", shot);
            // createDocument makes the new document the open one, and the later shots are added
            // through that same instance.
            if (i == 0) ScanDocument.createDocument(host, shot.getPath(), true, "", null);
            else ScanDocument.getInstance().addPageFromFile(host, shot.getPath(), true);
        }
        // Returns the open document so the test can read each page's text path after OCR.
        return ScanDocument.getInstance();
    }

    /** As the app starts (MainActivity), with English installed in its tessdata and the engine the user picked. */
    private static void ocrReady(Activity host, String engine) throws Exception {
        // The traineddata goes under the app's external files folder in the OCR data folder's
        // tessdata, so the test machine needs Tesseract's data installed at that path.
        File tessdata = new File(host.getExternalFilesDir(null), StoreConfig.ocrDataFolder + "/tessdata");
        tessdata.mkdirs();
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(),
                new File(tessdata, "eng.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Rescans the folder so the copied English file counts as installed, as at app start.
        OcrLanguageManager.refreshInstalledLanguages(host);
        // commit writes synchronously, so the engine choice is stored before OCR runs; the tests
        // use "0" with Tesseract and "1" and "2" for ML Kit and cloud OCR.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("ocr_engine", engine).commit();
    }

    /** Runs "OCR all" from the pages list, paid, until its progress dialog has gone. */
    private static PagesListActivity ocrAll(Activity host) {
        // OCR all is used here as a paid feature, so the flag is set before the menu item is
        // chosen; unpaid() clears it afterwards.
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, true);
        PagesListActivity pages = pagesList(host);
        CloudJobsTest.menu(pages, R.id.action_ocr_all);
        // The latest dialog just after the menu action is taken as the progress dialog, and it
        // must already be showing, which proves the job started.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Allows up to three rounds of idleUntil for the background OCR to close the dialog; if it
        // is still showing after that, the next assertion fails.
        for (int i = 0; i < 3 && progress.isShowing(); i++) TestApp.idleUntil(() -> !progress.isShowing());
        assertTrue(!progress.isShowing());
        return pages;
    }

    @Test
    public void ocrAllWritesThePagesTextWithTesseract() throws Exception {
        Activity host = TestApp.fresh();
        ScanDocument doc = printed(host, "HELLO WORLD", "GOOD MORNING");
        // Engine "0" is the Tesseract run that the test name refers to.
        ocrReady(host, "0");
        ocrAll(host);
        // Tesseract's page text must match exactly, with no trim, unlike the check on the other
        // engines.
        assertEquals("HELLO WORLD", AppUtils.readTextFile(doc.getPageClamped(0).textPath()));
        assertEquals("GOOD MORNING", AppUtils.readTextFile(doc.getPageClamped(1).textPath()));
        // the summary: 4 words, the engine's confidence
        String summary = TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(summary, summary.contains("4 words recognized"));
        assertTrue(doc.getPageClamped(0).hasOcrFile());
    }

    @Test
    public void mlKitAndCloudEnginesRecogniseToo() throws Exception {
        // Each engine gets a fresh app and document, so nothing from one engine's run carries into
        // the other's.
        for (String engine : new String[]{"1", "2"}) { // ML Kit text (the Latin default), cloud OCR
            Activity host = TestApp.fresh();
            ScanDocument doc = printed(host, "HELLO WORLD", "GOOD MORNING");
            ocrReady(host, engine);
            ocrAll(host);
            // Only the second page is compared here, trimmed, with the engine code as the failure
            // message.
            assertEquals(engine, "GOOD MORNING", AppUtils.readTextFile(doc.getPageClamped(1).textPath()).trim());
            String summary = TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
            assertTrue(summary, summary.contains("4 words recognized"));
        }
    }

    @Test
    public void aFailedOcrEndsItsProgressAndTimer() throws Exception {
        Activity host = TestApp.fresh();
        ScanDocument doc = printed(host, "HELLO WORLD", "GOOD MORNING");
        ocrReady(host, "0");
        // Removing the second page's image file makes that page fail, yet ocrAll still requires
        // the progress dialog to close.
        new File(doc.getPageClamped(1).pagePath()).delete(); // Tesseract's page then fails
        ocrAll(host);
        // the Timer's thread ends once it is cancelled
        assertTrue("the timer polls no more", TestApp.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-"))));
    }

    /** The row of the latest dialog's language list that shows the text. */
    private static View row(String text) {
        // RecyclerView creates child rows only on layout, so the list is measured and laid out at
        // a fixed 480 x 800 first; rows beyond that height are not searched.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++)
            if (TestApp.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        // Fails with every text in the list when no laid-out row contains the wanted text.
        throw new AssertionError(text + " not in " + TestApp.texts(list));
    }

    /** Settings › Install OCR language: the pack's row tapped, a script pack with "Use the script model" checked. */
    private static void install(Activity host, String pack, boolean script) {
        // Clicking install_ocr opens a dialog whose list may come later, so the wait requires the
        // dialog to be showing and to have its list.
        SettingsJobsTest.screen(host, "set_ocr").findPreference("install_ocr").performClick();
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.script)).setChecked(script);
        row(pack).performClick();
    }

    @Test
    public void aPackOfTheOcrServerInstallsAndUninstalls() throws Exception {
        Activity host = CloudJobsTest.paidOnline(); // with the network permissions, granted when the app is installed
        OcrLanguageManager.refreshInstalledLanguages(host); // as the app starts
        // The server serves packs from this folder: eng.traineddata at the root, and the same file
        // copied as script/Latin.traineddata for the script model.
        File packs = new File(host.getCacheDir(), "packs");
        new File(packs, "script").mkdirs();
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(), new File(packs, "eng.traineddata").toPath());
        Files.copy(new File(packs, "eng.traineddata").toPath(), new File(packs, "script/Latin.traineddata").toPath());
        OcrServer server = new OcrServer(packs, 0);
        try {
            // The server's url() goes into ocr_server_url, so installs download from this local
            // server.
            PreferenceManager.getDefaultSharedPreferences(host).edit().putString("ocr_engine", "0")
                    .putString("ocr_server_url", server.url()).commit();
            install(host, "Latin", true); // a script pack first, before any tessdata folder
            // The install finishes in the background, so the test waits for script names to appear
            // before it reads the first one.
            assertTrue(TestApp.idleUntil(() -> OcrLanguageManager.getScriptNames() != null));
            assertEquals("Latin", OcrLanguageManager.getScriptNames()[0]);
            install(host, "English", false);
            File installed = new File(host.getExternalFilesDir(null), StoreConfig.ocrDataFolder + "/tessdata/eng.traineddata");
            // unzipped, then the installed languages listed again
            assertTrue(TestApp.idleUntil(() -> OcrLanguageManager.getLanguageNames() != null));
            assertEquals("English", OcrLanguageManager.getLanguageNames()[0]);
            // Equal lengths show the English file reached the tessdata path in full.
            assertEquals(new File(packs, "eng.traineddata").length(), installed.length());

            SettingsJobsTest.screen(host, "set_ocr").findPreference("uninstall_ocr").performClick();
            // Tapping the row's textView toggles its check box; the positive button of the
            // confirmation dialog then removes the language.
            row("English").findViewById(R.id.textView).performClick(); // its check box
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.idle();
            assertTrue(!installed.exists());
            // With the only language removed, the name list is null, not an empty array.
            assertEquals(null, OcrLanguageManager.getLanguageNames());
        } finally {
            // Placed in finally so the server stops even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void recognisedTextIsViewedCopiedSavedAndShared() throws Exception {
        Activity host = TestApp.fresh();
        // The two colour arguments make a two-page document with both pages white.
        ScanDocument doc = TestApp.document(host, "", 0xFFFFFFFF, 0xFFFFFFFF);
        // the texts an OCR run wrote
        AppUtils.writeTextFile("first page", doc.getPageClamped(0).textPath());
        AppUtils.writeTextFile("second page", doc.getPageClamped(1).textPath());
        PagesListActivity pages = pagesList(host);
        CloudJobsTest.menu(pages, R.id.view_as_text);
        // The menu action starts the text viewer by intent; the test takes that intent from the
        // shadow and opens the activity itself.
        ViewAsTextActivity text = TestApp.open(ViewAsTextActivity.class, shadowOf(pages).getNextStartedActivity());
        assertTrue(TestApp.texts(text.findViewById(R.id.pager)).contains("first page"));

        text.onOptionsItemSelected(item(text, text.toolbar.getMenu(), R.id.action_copy));
        ClipboardManager clipboard = (ClipboardManager) text.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying joins the pages with a blank line (CRLF twice), so "first page" and "second
        // page" become first page\r\n\r\nsecond page.
        assertEquals("first page\r\n\r\nsecond page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // saved through the system picker: the file the user picks gets the text
        text.onOptionsItemSelected(item(text, text.toolbar.getMenu(), R.id.action_save));
        // The save action must start ACTION_CREATE_DOCUMENT; the result sent back carries a file
        // Uri in the cache directory, and the joined text must end up in that file.
        Intent picker = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File picked = new File(text.getCacheDir(), "picked.txt");
        shadowOf(text).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("first page\r\n\r\nsecond page", AppUtils.readTextFile(picked.getPath()));

        text.onOptionsItemSelected(item(text, text.toolbar.getMenu(), R.id.share));
        // The started intent holds the send intent in EXTRA_INTENT, as a chooser does; the text is
        // also written to the txt path built from the document's safe title.
        Intent send = shadowOf(text).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("first page\r\n\r\nsecond page", AppUtils.readTextFile(AppUtils.getTxtPath(text, doc.getSafeTitle())));
    }

    @Test
    public void aPagesTextIsTranslated() throws Exception {
        Activity host = TestApp.fresh();
        ScanDocument doc = TestApp.document(host, "", 0xFFFFFFFF);
        AppUtils.writeTextFile("Good morning, my friend.", doc.getPageClamped(0).textPath());
        // a device with Play services, which the translation needs
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The package is registered with the shadow package manager so the app finds Play services
        // installed.
        shadowOf(host.getPackageManager()).installPackage(playServices);
        // as the pages list opens it
        ViewAsTextActivity text = TestApp.open(ViewAsTextActivity.class, new Intent(host, ViewAsTextActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        text.onOptionsItemSelected(text.menu.findItem(R.id.action_translate));
        // Two dialogs appear in turn, first for the source language and then for the target; each
        // item index is the code's position in TranslateLanguage.getAllLanguages().
        for (String language : new String[]{"en", "es"}) { // from, to
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog).clickOnItem(TranslateLanguage.getAllLanguages().indexOf(language));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.idle();
        }
        // A one-slot array lets the lambda keep the started intent it finds, because a lambda
        // cannot assign a local variable.
        Intent[] result = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (result[0] = shadowOf(text).getNextStartedActivity()) != null));
        assertEquals(TranslatedTextActivity.class.getName(), result[0].getComponent().getClassName());
        // The translated sentence arrives in the TEXT extra of the TranslatedTextActivity intent,
        // compared after trimming.
        assertEquals("Buenos días, mi amigo.", result[0].getStringExtra("TEXT").trim());
    }
}
