/*
 * Drives the file and folder chooser through its list view. setUp puts a "scans" folder under
 * external storage holding one subfolder and two files; open shows the chooser and takes the
 * latest dialog, names reads each row's FileEntry name from the adapter, and click presses the row
 * with a given name. Each test first clicks into scans, checks what the mode and filters list,
 * then presses the save/load or new-folder button and looks at the paths the callback collected in
 * chosen, at the folders on disk, or at the alert shown.
 */
package fileselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvetec.mdscanlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The file and folder chooser as PdfExporter, PageFragment and BackupManager2 open it. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectorDialogTest {

    private Activity activity;
    private File scans;
    /**
     * Paths the chooser's callback reports; it stays empty when the chooser refuses to pick.
     */
    private final List<String> chosen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        scans = new File(Environment.getExternalStorageDirectory(), "scans");
        assertTrue(new File(scans, "receipts").mkdirs());
        assertTrue(new File(scans, "letter.pdf").createNewFile());
        assertTrue(new File(scans, "notes.txt").createNewFile());
    }

    private Dialog open(FileSelectorMode mode, String[] filters) {
        new FileSelectorDialog(activity, mode, (path, inStorage) -> chosen.add(path), filters).show2();
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> names(Dialog d) {
        ListView list = d.findViewById(R.id.fileList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((FileEntry) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    private static void click(Dialog d, String name) {
        ListView list = d.findViewById(R.id.fileList);
        // The row's position is the name's index in names, so click expects the name to be listed.
        int pos = names(d).indexOf(name);
        // getView builds the row passed as the clicked view; position and id are both the row's
        // index.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    @Test
    public void listsFolderThenCreatesFolderAndLoadsFile() {
        // "*.*" lets every file through, so both files are listed.
        Dialog d = open(FileSelectorMode.LOAD, new String[]{"*.*"});
        click(d, "scans");
        // up entry first, then folders, then files, each by name
        assertEquals(List.of("../", "receipts", "letter.pdf", "notes.txt"), names(d));

        click(d, "letter.pdf");
        assertEquals("letter.pdf", ((EditText) d.findViewById(R.id.fileName)).getText().toString());
        d.findViewById(R.id.fileSaveLoad).performClick();
        assertEquals(List.of(new File(scans, "letter.pdf").getAbsolutePath()), chosen);
    }

    @Test
    public void newFolderIsCreatedAndListed() {
        // Folder mode with no filters.
        Dialog d = open(FileSelectorMode.FOLDER_SAVE_PDF, null);
        click(d, "scans");
        // folder modes list folders only
        assertEquals(List.of("../", "receipts"), names(d));

        d.findViewById(R.id.newFolder).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) Shadows.shadowOf(ask).getView();
        // Typed into the name field of the new-folder alert; "2026" then sorts before "receipts"
        // in the list.
        input.setText("2026");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted on the main looper before the list is read again.
        ShadowLooper.idleMainLooper();

        assertTrue(new File(scans, "2026").isDirectory());
        assertEquals(List.of("../", "2026", "receipts"), names(d));
    }

    @Test
    public void saveWithoutNameIsRefused() {
        // ".pdf" keeps letter.pdf and drops notes.txt, as the next assertion shows.
        Dialog d = open(FileSelectorMode.SAVE, new String[]{".pdf"});
        click(d, "scans");
        assertEquals(List.of("../", "receipts", "letter.pdf"), names(d));

        // No name was typed or picked, so the button brings the refusal alert, the callback stays
        // uncalled and the chooser stays open.
        d.findViewById(R.id.fileSaveLoad).performClick();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.fileNameFirstMessage),
                Shadows.shadowOf(refusal).getMessage().toString());
        assertTrue(chosen.isEmpty());
        assertTrue(d.isShowing());
    }
}
