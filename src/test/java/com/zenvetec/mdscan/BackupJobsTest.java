package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.Window;
import android.widget.PopupMenu;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Home's backup and restore (J56, J57). */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /** A menu item of the screen's menu, clicked as the framework delivers the click (to its fragments too). */
    static void click(Activity screen, int menu, int id) {
        PopupMenu popup = new PopupMenu(screen, screen.getWindow().getDecorView());
        popup.inflate(menu);
        MenuItem item = popup.getMenu().findItem(id);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        TestApp.idle();
    }

    @Test
    public void backupToAFileRestoresOnlyItsDocuments() throws Exception {
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xFFFF0000);
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));

        // J56: Back up › To device storage: the archive is saved where the user picks
        File saved = new File(host.getCacheDir(), "saved.zip");
        click(home, R.menu.main, R.id.backup_store_onsd);
        assertTrue(TestApp.idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        answer(home, Intent.ACTION_CREATE_DOCUMENT, saved);
        assertTrue(TestApp.idleUntil(() -> saved.length() > 0));

        // J57: Restore › From device storage brings the deleted document back
        deleteAll(host);
        assertEquals(0, ScanDocument.countDocuments(host));
        restore(home, saved);
        assertTrue(TestApp.idleUntil(() -> ScanDocument.countDocuments(host) == 1));

        // a file that is no backup restores nothing (not the previous restore again) and says so
        deleteAll(host);
        File notBackup = new File(host.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notBackup)) {
            out.write("no backup".getBytes());
        }
        ShadowToast.reset();
        restore(home, notBackup);
        assertTrue(TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(home.getString(R.string.error_backup), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ScanDocument.countDocuments(host));
    }

    private static void deleteAll(Activity host) {
        for (File doc : new File(AppEnvironment.getProjectsDir(host), "Common").listFiles(File::isDirectory))
            ScanDocument.deleteDocument(host, "Common", doc.getName());
    }

    private static void restore(MainActivity home, File file) {
        click(home, R.menu.main, R.id.backup_restore_fromsd);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        answer(home, Intent.ACTION_OPEN_DOCUMENT, file);
    }

    /** The picker that Home opened answers with the file. */
    private static void answer(MainActivity home, String action, File file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        home.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestApp.idle();
    }
}
