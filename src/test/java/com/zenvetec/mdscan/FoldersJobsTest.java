/*
 * Drives the Folders screen under Robolectric through its menu, dialogs and lists to check folder
 * sorting, folder creation, tag filtering and moving a document between folders. Each test first
 * calls folders(), which seeds three folders with one document each, tags only Beta's document,
 * and opens the screen with the given "ui_layout" value. tree() reads the folder order back from
 * the visible texts of the folder list. Menu, dialog and context-menu steps go through helpers on
 * DocumentsJobsTest, and assertions come after the steps that let queued main-thread work run.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs J29, J31 and J34 on the Folders screen that Home's "My scans" opens, one pane and two. */
@RunWith(RobolectricTestRunner.class)
public class FoldersJobsTest {

    /**
     * Kept out of alphabetical order on purpose, so a sort by name visibly changes the tree from
     * Beta, Alpha, Gamma to Alpha, Beta, Gamma.
     */
    private static final String[] NAMES = {"Beta", "Alpha", "Gamma"};

    /** One red document in each folder, the first tagged "tax"; the layout setting as given. */
    private static FoldersActivity folders(String layout) throws Exception {
        Activity host = TestApp.fresh();
        // commit() writes the layout setting synchronously, so the value is already stored when
        // the activity is opened at the end of this method.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("ui_layout", layout).commit();
        for (String name : NAMES)
            TestApp.document(host, name, 0xffff0000);
        // Beta's "Scan 0" is the open document, so the "tax" tag added next lands on Beta's
        // document only; the two-pane test relies on this when the tag filter leaves exactly one
        // row starting "Beta/".
        ScanDocument.openDocument(host, "Beta", "Scan 0");
        ScanDocument.getInstance().addTag("tax");
        return TestApp.open(FoldersActivity.class, new Intent(host, FoldersActivity.class));
    }

    /** The folders in the order the tree shows them. */
    private static List<String> tree(FoldersActivity a) {
        List<String> out = new ArrayList<>();
        // Only rows whose text starts with a folder name followed by " (" are kept, so other texts
        // in the list are skipped and the result follows the list's row order.
        for (String text : TestApp.texts(a.findViewById(R.id.folders_list)))
            for (String name : NAMES)
                if (text.startsWith(name + " (")) out.add(name);
        return out;
    }

    @Test
    public void foldersSortOnceAfterTheMenuIsRebuiltAndANewFolderIsMade() throws Exception {
        FoldersActivity a = folders("-1");
        // The menu is rebuilt before sorting, so the check that follows runs the sort item on the
        // rebuilt menu and expects the names in ascending order, not a reversed or unchanged
        // order.
        a.invalidateOptionsMenu(); // the menu is built again, as when the panes change
        TestApp.idle();
        DocumentsJobsTest.menu(a, R.id.sort_folder_name);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), tree(a));

        DocumentsJobsTest.menu(a, R.id.new_folder);
        DocumentsJobsTest.field().setText("Delta");
        DocumentsJobsTest.button(DialogInterface.BUTTON_POSITIVE);
        List<String> titles = new ArrayList<>();
        // The new folder is checked through FolderUtils, not the tree: listFolders yields ids, and
        // each id is cast to String and mapped to its title.
        for (Object f : FolderUtils.listFolders(a)) titles.add(FolderUtils.getFolderTitle(a, (String) f));
        assertTrue(titles.toString(), titles.contains("Delta"));
    }

    @Test
    public void twoPanesFilterByTagAndShowTheFolderMovedTo() throws Exception {
        FoldersActivity a = folders("1");
        DocumentsJobsTest.menu(a, R.id.sort_folder_name);
        ListView docs = a.findViewById(android.R.id.list);
        // With no tag chosen, the documents pane lists all three seeded documents, one from each
        // folder.
        assertEquals(3, docs.getAdapter().getCount()); // All

        DocumentsJobsTest.menu(a, R.id.tags);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tags_parent).getVisibility());
        Chip tax = (Chip) ((ChipGroup) a.findViewById(R.id.tags_group)).getChildAt(0);
        assertEquals("tax", tax.getText().toString());
        tax.setChecked(true);
        TestApp.idle();
        assertEquals(1, docs.getAdapter().getCount());
        assertTrue(TestApp.texts(docs.getAdapter().getView(0, null, docs)).get(0).startsWith("Beta/"));

        // The only filtered row, Beta's document, is moved into Gamma. The pane should then show
        // Gamma with 2 rows, its own document plus the moved one, and Gamma's tag list should now
        // hold "tax".
        DocumentsJobsTest.context(docs, 0, R.id.move_to_folder);
        DocumentsJobsTest.choose("Gamma");
        DocsListFragment pane = (DocsListFragment) a.getSupportFragmentManager().findFragmentById(R.id.documents_list);
        assertEquals("Gamma", pane.folderId);
        assertEquals(2, pane.adapter.getCount());
        assertEquals(List.of("tax"), FolderUtils.listFolderTags(a, "Gamma"));

        // a tapped document opens its pages beside its first page
        ListView rows = pane.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The row click starts PagesListActivity, and its intent is taken from the Folders
        // screen's started activities and opened.
        PagesListActivity pages = TestApp.open(PagesListActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals(1, ((ListView) pages.findViewById(android.R.id.list)).getAdapter().getCount());
        ViewPager page = pages.findViewById(R.id.page_detail_container).findViewById(R.id.page);
        assertEquals(1, page.getAdapter().getCount());
        // The opened document has one page, so the page list has one row and the pager beside it
        // one page, shown at item 0.
        assertEquals(0, page.getCurrentItem());
    }
}
