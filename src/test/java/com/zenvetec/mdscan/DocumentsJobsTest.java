/*
 * Robolectric tests that build documents in folder "Common" through TestApp, open
 * DocumentsActivity on that folder, and drive it as a user would: menu items, context menus,
 * dialog buttons and synthesized touch gestures. Results are read back from the list's adapter as
 * row titles, or from folders and tags on disk through FolderUtils. The package-visible helpers
 * (documents, settle, menu, context, choose, field, button, back) work on whatever dialog
 * ShadowDialog reports as latest, and each action helper ends in settle, so the next step sees
 * finished background work. Several tests open a second screen on the same folder to check that a
 * change was kept, not only shown.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import com.google.android.material.chip.ChipGroup;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs J29-J37 on the documents list of a folder, as the Folders screen opens it; the helpers serve the pages and folders tests too. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobsTest {

    /** Documents titled as given, one red page each, in folder "Common". */
    private static Activity titled(String... titles) throws Exception {
        // Each document is saved before the next one is made, so creation order follows the
        // argument order; the swipe test relies on the first title being the oldest.
        Activity host = TestApp.fresh();
        for (String title : titles) {
            ScanDocument doc = TestApp.document(host, "Common", 0xffff0000);
            doc.setTitle(host, title);
            doc.saveDocument();
        }
        return host;
    }

    static DocumentsActivity documents(String folder) {
        // The folder travels as the "folder_id" extra; TestApp.open builds the activity from this
        // intent and returns it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class).putExtra("folder_id", folder);
        return TestApp.open(DocumentsActivity.class, intent);
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static DocsListFragment fragment(DocumentsActivity a) {
        return (DocsListFragment) a.getSupportFragmentManager().findFragmentById(R.id.documents_list);
    }

    /** The documents' titles as the list shows them (its rows read "title, N pages"). */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asking the adapter for a fresh view (null convertView) renders every row, including
            // ones that are not laid out; the row's first text is taken.
            String row = TestApp.texts(list.getAdapter().getView(i, null, list)).get(0);
            // Cutting at the last ", " keeps titles that contain the separator: "a, b, 1 pages"
            // gives "a, b".
            out.add(row.substring(0, row.lastIndexOf(", ")));
        }
        return out;
    }

    /** Runs the looper until the app's background work (its progress dialog showing) has finished. */
    static void settle() {
        // Idling first lets posted work start before the wait begins.
        TestApp.idle();
        // The wait ends when the latest dialog is not a ProgressDialog (none at all counts) or is
        // no longer showing; assertTrue fails the test if TestApp.idleUntil returns false.
        assertTrue(TestApp.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** A tap on the item of the screen's menu: in the action bar, or else in the bottom bar. */
    static void menu(FragmentActivityMDScan a, int id) {
        // An item that exists but is hidden in the action bar goes through a.toolbar's menu
        // instead, so one id works whichever bar holds it.
        MenuItem item = a.menu.findItem(id);
        if (item != null && item.isVisible())
            a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        else
            a.toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** A long press on the row and a tap on the item of the context menu it opens. */
    static void context(ListView list, int position, int id) {
        // getChildAt takes an index among laid-out children, so the adapter position is shifted by
        // the first visible one: position 5 with first visible 3 is child 2.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu appears as an AlertDialog whose list rows are the MenuItems themselves,
        // which lets the loop match by id, not by text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                // Only the first matching item is clicked; the method then returns, so the error
                // below is reached only when no id matched.
                items.performItemClick(items.getChildAt(i), i, i);
                settle();
                return;
            }
        throw new AssertionError("no such item");
    }

    /** A tap on the item of the latest dialog's list that reads the text (a folder to move to). */
    static void choose(String text) {
        // Every row whose toString equals the text is clicked; when none matches, nothing is
        // clicked and no error is raised here.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(text))
                items.performItemClick(items.getChildAt(i), i, i);
        settle();
    }

    /** The text field of the latest dialog. */
    static EditText field() {
        // TestApp.find searches the dialog's whole view tree for an EditText.
        return TestApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    /**
     * which is a DialogInterface.BUTTON_* constant; the click is followed by settle so the work
     * the button starts has finished.
     */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** Back pressed on the latest dialog. */
    static void back() {
        // Pressing back on the dialog itself cancels it without a button being clicked.
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
    }

    private static float middle(ListView list, int row) {
        View v = list.getChildAt(row);
        // Vertical centre of a laid-out child row in the list's coordinates; row is a child index,
        // not an adapter position.
        return (v.getTop() + v.getBottom()) / 2f;
    }

    private static void drag(ListView list, float x, float y0, float y1) {
        // Four points at one x: down at y0, a move to the midpoint, a move to y1, then up at y1;
        // for y0 50 and y1 150 that is 50, 100, 150, 150.
        gesture(list, new float[]{x, x, x, x}, new float[]{y0, (y0 + y1) / 2, y1, y1});
    }

    /** A touch down, two moves and an up at the points on the list. */
    private static void gesture(ListView list, float[] xs, float[] ys) {
        // All four events carry one down time and event time, so they read as a single gesture.
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(now, now, actions[i], xs[i], ys[i], 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // Idling lets any work posted by the drop or swipe handling run before the test reads the
        // list.
        TestApp.idle();
    }

    @Test
    public void aSortSurvivesTheListsReload() throws Exception {
        titled("d", "b", "e", "a", "c");
        DocumentsActivity docs = documents("Common");
        menu(docs, R.id.sort_name);
        List<String> sorted = titles(list(docs));
        // Either direction passes, since one tap on sort_name is not pinned to ascending or
        // descending order.
        assertTrue(sorted.toString(), sorted.equals(List.of("a", "b", "c", "d", "e")) || sorted.equals(List.of("e", "d", "c", "b", "a")));
        // A new screen on the same folder must show the same order, so the sort is kept, not only
        // applied to this list.
        assertEquals(sorted, titles(list(documents("Common"))));
    }

    @Test
    public void rowsDragByTheirGrabberInEditModeOnly() throws Exception {
        titled("a", "b", "c");
        DocumentsActivity docs = documents("Common");
        ListView list = list(docs);
        List<String> before = titles(list);
        // The grabber's x from row 0 is reused for both drags; only the edit-mode switch differs
        // between them.
        View grabber = list.getChildAt(0).findViewById(R.id.grabber);
        float x = grabber.getLeft() + grabber.getWidth() / 2f;
        // Before edit mode, the drag by the grabber must leave the order as it was.
        drag(list, x, middle(list, 0), middle(list, 1));
        assertEquals(before, titles(list));

        menu(docs, R.id.menu_edit);
        drag(list, x, middle(list, 0), middle(list, 1));
        List<String> moved = new ArrayList<>(before);
        // Expected order after dragging row 0 onto row 1: [a, b, c] becomes [b, a, c].
        moved.add(1, moved.remove(0));
        assertEquals(moved, titles(list));
        // The reopened screen shows the dragged order, so the move was saved.
        assertEquals(moved, titles(list(documents("Common"))));
    }

    @Test
    public void swipeDeletesTheSearchedDocument() throws Exception {
        titled("a", "b", "c");
        DocumentsActivity docs = documents("Common");
        // The uppercase query still leaves "a" as the only row, so matching here ignores case.
        fragment(docs).searchView.setQuery("A", false); // the oldest: its index is not its position
        ListView list = list(docs);
        assertEquals(List.of("a"), titles(list));
        float y = middle(list, 0);
        // A horizontal touch from x 10 through 40 to 80% of the width at one y, which opens the
        // delete confirmation that the next line accepts.
        gesture(list, new float[]{10, 40, list.getWidth() * 0.8f, list.getWidth() * 0.8f}, new float[]{y, y, y, y});
        button(DialogInterface.BUTTON_POSITIVE);
        // The remaining titles are sorted before comparing, since their order is not what is
        // checked.
        assertEquals(List.of("b", "c"), sorted(titles(list(documents("Common")))));
    }

    private static List<String> sorted(List<String> l) {
        // A copy is sorted so the caller's list stays as it was.
        List<String> out = new ArrayList<>(l);
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void aMovedDocumentKeepsItsTags() throws Exception {
        Activity host = titled("a");
        // The tag goes to the document that ScanDocument currently holds, the one titled made.
        ScanDocument.getInstance().addTag("tax");
        // The target folder is made directly under the projects directory; mkdirs returning false
        // fails the test.
        assertTrue(new File(AppEnvironment.getProjectsDir(host), "Work").mkdirs());
        DocumentsActivity docs = documents("Common");
        context(list(docs), 0, R.id.move_to_folder);
        choose("Work");
        // The destination holds one document folder, and the tag came along with it.
        assertEquals(1, FolderUtils.listSubfolders(host, "Work").size());
        assertEquals(List.of("tax"), FolderUtils.listFolderTags(host, "Work"));
        assertEquals(List.of("a"), titles(list(docs)));
    }

    @Test
    public void aCancelledMergeLeavesNoDocumentAndOkMerges() throws Exception {
        Activity host = titled("a", "b");
        DocumentsActivity docs = documents("Common");
        // Edit mode is entered first; selectall and merge_docs are then used from the menus it
        // offers.
        menu(docs, R.id.menu_edit);
        menu(docs, R.id.selectall);
        menu(docs, R.id.merge_docs);
        // Cancelling must leave both document folders in place and both rows listed.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, FolderUtils.listSubfolders(host, "Common").size());
        assertEquals(List.of("a", "b"), sorted(titles(list(docs))));
        // The selection is made again before each merge attempt.
        menu(docs, R.id.selectall);
        menu(docs, R.id.merge_docs);
        // Dismissing the merge dialog with back must also leave both documents.
        back();
        assertEquals(2, FolderUtils.listSubfolders(host, "Common").size());

        menu(docs, R.id.selectall);
        menu(docs, R.id.merge_docs);
        button(DialogInterface.BUTTON_POSITIVE);
        ArrayList<String> left = FolderUtils.listSubfolders(host, "Common");
        assertEquals(1, left.size());
        // After OK one folder remains, holding both single-page documents' pages: 2.
        assertEquals(2, ScanDocument.countPagesIn(host, "Common", left.get(0)));
    }

    @Test
    public void aTappedRowOpensItsDocumentsPages() throws Exception {
        titled("a", "b");
        DocumentsActivity docs = documents("Common");
        ListView list = list(docs);
        String title = titles(list).get(1);
        // The row's id comes from the adapter, as a real tap would pass it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent next = shadowOf(docs).getNextStartedActivity();
        assertEquals(PagesListActivity.class.getName(), next.getComponent().getClassName());
        // The tapped document has become the ScanDocument instance that the pages screen reads.
        assertEquals(title, ScanDocument.getInstance().getTitle());
        // The pages list opened from the started intent has one row, the document's single page.
        assertEquals(1, list(TestApp.open(PagesListActivity.class, next)).getAdapter().getCount());
    }

    @Test
    public void aTagIsAddedToTheLongPressedDocument() throws Exception {
        Activity host = titled("a");
        DocumentsActivity docs = documents("Common");
        context(list(docs), 0, R.id.add_tag);
        field().setText("tax");
        button(DialogInterface.BUTTON_POSITIVE);
        // The tag is stored with the folder and also appears as a chip in tags_group.
        assertEquals(List.of("tax"), FolderUtils.listFolderTags(host, "Common"));
        assertEquals(List.of("tax"), TestApp.texts(docs.findViewById(R.id.tags_group)));
    }

    @Test
    public void theTagFilterHoldsWhenTheListComesBack() throws Exception {
        titled("a", "b");
        // Built through a controller rather than documents(), so its lifecycle can be driven
        // below.
        ActivityController<DocumentsActivity> screen = Robolectric.buildActivity(DocumentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class).putExtra("folder_id", "Common")).setup();
        DocumentsActivity docs = screen.get();
        settle();
        context(list(docs), 0, R.id.add_tag);
        field().setText("tax");
        button(DialogInterface.BUTTON_POSITIVE);
        // The tags menu shows the tag chips; checking the first one filters the list.
        menu(docs, R.id.tags);
        ((android.widget.Checkable) ((ChipGroup) docs.findViewById(R.id.tags_group)).getChildAt(0)).setChecked(true);
        settle();
        // Only the tagged one of the two documents remains.
        assertEquals(1, list(docs).getAdapter().getCount());
        screen.pause().stop().restart().start().resume(); // a document opened and left again
        settle();
        // The filter still holds after the screen has been stopped and restarted.
        assertEquals(1, list(docs).getAdapter().getCount());
    }

    @Test
    public void aSearchHitOnlyInTheDateLeavesTheTitlePlain() throws Exception {
        titled("a");
        DocumentsActivity docs = documents("Common");
        // The current year is used as the query because documents made now carry it in their row's
        // date.
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        fragment(docs).searchView.setQuery(year, false); // in the row's date, past the title's end
        // The row still matches, and its title text before ", " reads plain "a".
        assertEquals(List.of("a"), titles(list(docs)));
    }

    @Test
    public void aTagFilterAfterASearchHighlightsNothing() throws Exception {
        titled("a", "a long title that ends in q");
        DocumentsActivity docs = documents("Common");
        // The row is found by title, since list order is not fixed here.
        context(list(docs), titles(list(docs)).indexOf("a"), R.id.add_tag);
        field().setText("tax");
        button(DialogInterface.BUTTON_POSITIVE);
        fragment(docs).searchView.setQuery("Q", false); // at 26, past the end of the other row's text
        // The search is set and then cleared before the tag filter is applied.
        fragment(docs).searchView.setQuery("", false);
        menu(docs, R.id.tags);
        ((android.widget.Checkable) ((ChipGroup) docs.findViewById(R.id.tags_group)).getChildAt(0)).setChecked(true);
        settle();
        // Only the tagged document remains.
        assertEquals(List.of("a"), titles(list(docs)));
    }

    @Test
    public void nothingIsSelectedOnceAllDocumentsAreDeleted() throws Exception {
        titled("a", "b");
        DocumentsActivity docs = documents("Common");
        menu(docs, R.id.menu_edit);
        menu(docs, R.id.selectall);
        menu(docs, R.id.delete_doc);
        // Deleting every selected document must empty the list.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(docs).getAdapter().getCount());
        menu(docs, R.id.selectall);
        menu(docs, R.id.share);
        // With nothing left to select, share must start no activity.
        assertEquals(null, shadowOf(docs).getNextStartedActivity());
    }
}
