/*
 * Shows the scanned documents of one folder in a list backed by a DocumentAdapter, or of all
 * folders when folderId is null or empty, and turns menu and gesture input into document
 * operations. onResume rebuilds the adapter and the search view each time, so most other methods
 * assume it has already run. Search text, checked tag chips and edit mode all change what the
 * adapter shows. Toolbar and context menu items both go through onOptionsItemSelected2, where a
 * non-null contextMenuInfo means the long-pressed row, and edit mode with a selection widens
 * context actions to the whole selection. Slow file work runs in BackgroundTask2 subclasses here
 * and in the Merge and Move task classes, whose onFinished parts refresh the list and, in a
 * FoldersActivity host, the folder list; scan, camera, PDF and image results arrive in
 * onActivityResult and open the next screen.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.ArrayList;

public class DocsListFragment extends ScannerFragment implements ImagePickerUtils.ImportCallback{

    /**
     * Pushes the currently checked chips to the adapter as its tag filter. An empty selection is
     * sent as null, the same value the tags menu case uses to remove the filter. Nothing happens
     * when onResume has not yet created the adapter.
     */
    private void updateTagFilter() {
        ArrayList<String> tags = getCheckedTags();
        if (adapter != null) {
            if (tags.size() > 0)
                adapter.setFilterTags(tags);
            else {
                adapter.setFilterTags(null);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads chip state directly from the activity's tags_group view, so the list is empty when
     * that view is not in the current layout. Children that are not Chip are skipped, and each
     * chip's displayed text is taken as the tag, so tags are matched by their shown label. The "no
     * tags" chip from loadTags is made non-checkable and so stays out of this list.
     */
    private ArrayList<String> getCheckedTags() {
        ArrayList<String> tags = new ArrayList<>();
        ChipGroup chipGroup = getActivity().findViewById(R.id.tags_group);
        if (chipGroup == null)
            return tags;
        final int chipSize = chipGroup.getChildCount();
        for (int chipIndex = 0; chipIndex < chipSize; chipIndex++) {
            final View chipView = chipGroup.getChildAt(chipIndex);
            if (!(chipView instanceof Chip))
                continue;

            final Chip chip = (Chip) chipView;
            if (!chip.isChecked())
                continue;

            String tag = chip.getText().toString();
            tags.add(tag);
        }

        return tags;
    }

    /**
     * Replaced with a new instance in every onResume and by MoveAllTask and MoveFolderTask after a
     * move. It is null until the first onResume, and most handlers dereference it without a check,
     * so they must only run after that.
     */
    DocumentAdapter adapter = null;
    /**
     * Set in onAttach when the host is a FoldersActivity; it guards each cast to FoldersActivity
     * here and in the list path of MoveAllTask and MoveFolderTask.
     */
    boolean attachedToFolders = false;

    /**
     * Folder whose documents are listed. Null or empty means all documents: the title becomes
     * R.string.all and tags come from listTags. It is set from the folder_id argument or the
     * default-folder setting in onResume, and overwritten with the destination folder after a
     * move.
     */
    String folderId;
    /**
     * True while the list is in selection/grab mode. It is turned on by menu_edit and turned off
     * by done, back, onStop and the move tasks. While it is on, a row tap toggles selection
     * instead of opening the document, and context actions apply to the whole selection.
     */
    boolean editMode = false;

    /**
     * Found inside the custom action bar view inflated in onResume. It is made invisible in edit
     * mode by onCreateOptionsMenu2, and every change of its text becomes the adapter filter.
     */
    SearchView searchView;

    /**
     * Exports each selected document to a PDF file in the background, then offers all produced
     * files in one ACTION_SEND_MULTIPLE intent.
     */
    class PdfShareTask extends BackgroundTask2{
        final ArrayList<Uri> pdfUris = new ArrayList<>();
        /**
         * The selection list is taken from the adapter when the task object is constructed on the
         * calling thread, not during the background loop.
         */
        final ArrayList<String> docPaths = adapter.getSelectedNames();
        private boolean watermark;

        public PdfShareTask(Activity activity, boolean watermark){
            super(activity);
            this.watermark = watermark;
        }

        @Override
        public void onFinished(){
            // No file was produced. A stored error is shown only if lastError differs from
            // ERROR_OK; otherwise the share ends silently, for example when every export left a
            // missing or empty file without setting an error.
            if (pdfUris.size() == 0){
                if (AppEnvironment.lastError != AppEnvironment.ErrorCode.ERROR_OK)
                    AppEnvironment.showError(getActivity());
                return;
            }

            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            intentShareFile.setType("application/pdf");
            intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pdfUris);

            startActivity(intentShareFile);
        }

        @Override
        public void runInBackground(){
            // save selected documents to PDF and gather URIs of these files

            int count = docPaths.size();
            // For each selected id: read the page paths, load the pages, then write a PDF to the
            // path getPdfPath gives for the document's title. Encryption follows the
            // isPdfEncryption setting.
            for (int docNum = 0; docNum < count; docNum++){

                ScanDocument doc = new ScanDocument(getActivity(), folderId, docPaths.get(docNum));

                String[] paths = doc.readDocument();

                doc.loadPages(getActivity(), paths);
                String title = doc.getSafeTitle();

                String path = AppUtils.getPdfPath(getActivity(), title);

                PdfExporter.savePdfToFile(doc, getActivity(), path, SettingsPrefs.isPdfEncryption(getActivity()));

                // Only a file that exists and is non-empty is shared. A failed export simply
                // leaves that document out, so the intent can carry fewer files than were
                // selected.
                File tempFile = new File(path);
                if (tempFile.exists() && (tempFile.length() > 0)){
                    Uri uri = AppUtils.getFileUri(getActivity(), tempFile);
                    pdfUris.add(uri);
                }
            }
        }
    }

    /**
     * Copies every page image of every selected document to its own .jpg file and shares all of
     * them together; two documents of three pages each yield six URIs when all copies succeed.
     */
    class JpegShareTask extends BackgroundTask2{
        final ArrayList<Uri> jpegUris = new ArrayList<>();
        final ArrayList<String> docPaths = adapter.getSelectedNames();

        public JpegShareTask(Activity activity){
            super(activity);
        }

        @Override
        public void onFinished(){
            // Same empty-result rule as in PdfShareTask: an error message only when one was
            // recorded.
            if (jpegUris.size() == 0){
                if (AppEnvironment.lastError != AppEnvironment.ErrorCode.ERROR_OK)
                    AppEnvironment.showError(getActivity());
                return;
            }

            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            intentShareFile.setType("image/jpeg");
            intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, jpegUris);

            startActivity(intentShareFile);
        }

        @Override
        public void runInBackground(){
            // copy selected document's pages to jpegs and gather URIs of these files

            int count = docPaths.size();
            for (int docNum = 0; docNum < count; docNum++){

                ScanDocument doc = new ScanDocument(getActivity(), folderId, docPaths.get(docNum));

                String paths[] = doc.readDocument();
                doc.loadPages(getActivity(), paths);
                int pageCount = doc.getPageCount();
                // Pages are numbered from 1 in the file name: index 0 of a document titled
                // "Invoice" becomes "Invoice Page 1", passed with the ".jpg" suffix to
                // getUniqueDocPath.
                for (int page = 0; page < pageCount; page++){
                    Page scanPage = doc.getPageClamped(page);
                    String title = doc.getSafeTitle() + " Page " + Integer.toString(page + 1);
                    String path = AppUtils.getUniqueDocPath(getActivity(), title, ".jpg");
                    // The page image at pagePath is copied to the new path. The existence and size
                    // check below drops any copy that failed or came out empty.
                    AppUtils.copyFile(scanPage.pagePath(), path);
                    File tempFile = new File(path);
                    if (tempFile.exists() && (tempFile.length() > 0)){
                        Uri uri = AppUtils.getFileUri(getActivity(), tempFile);
                        jpegUris.add(uri);
                    }
                }
            }
        }
    }

    /**
     * Only asks PermissionHelper for camera permission with this fragment and the list view.
     * Capture results coming back are handled in onActivityResult.
     */
    private void startCamera(){
        PermissionHelper.requestCameraPermissionForFragment(this, getListView());
    }

    /**
     * Returning false makes startRename always use the dialog in renameSelectedDoc instead of
     * editing the title inside the row.
     */
    private boolean isInlineRenameEnabled(){
        return false;
    }

    /**
     * Unlike adapter.hasSelection, this also shows a "not selected" alert when nothing is
     * selected, so callers can just return on false.
     */
    private boolean hasSelection(){
        if (adapter.hasSelection())
            return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.projnotsel)).setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();

        return false;
    }

    /**
     * Requires adapter.hasMultipleSelection(); otherwise an alert explains why merging is not
     * possible and false is returned.
     */
    private boolean canMerge(){
        if (adapter.hasMultipleSelection())
            return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.cantmerge)).setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();

        return false;
    }

    /**
     * Opens FolderMover's tag dialog for the single row at position. When the dialog reports a
     * change, loadTags rebuilds the chips so a new tag appears in the filter panel.
     */
    private void moveDocAt(int position){
        final ArrayList<String> docPaths = new ArrayList<>(); // ids of selected documents
        docPaths.add((String)adapter.getItem(position));
        FolderMover.showAddTagDialog(getActivity(), docPaths, folderId, false, new FolderMover.OnChangeListener() {
            @Override
            public void onChanged() {
                loadTags();
            }
        });
    }

    /**
     * Same dialog for the whole selection. A null or empty selection ends without any dialog or
     * message.
     */
    private void moveSelectedDocs(){

        final ArrayList<String> docPaths = adapter.getSelectedNames(); // ids of selected documents

        if ((docPaths == null) || (docPaths.size() == 0))
            return;

        FolderMover.showAddTagDialog(getActivity(), docPaths, folderId, false, new FolderMover.OnChangeListener() {
            @Override
            public void onChanged() {
                loadTags();
            }
        });
    }

    /**
     * Only acts after a long-press, when contextMenuInfo is set. In edit mode with a selection the
     * whole selection is tagged; otherwise only the long-pressed row is.
     */
    private void addTagToDocs() {

        if (contextMenuInfo == null)
            return;

        if (editMode && adapter.hasSelection()){
            moveSelectedDocs();
        } else {
            moveDocAt(contextMenuInfo.position);
        }
    }

    /**
     * Lets the user pick a destination for the long-pressed document, or hands off to
     * moveAllToFolder in edit mode with a selection. The dialog lists all folders except the
     * document's current one, and currentIndex goes to MoveFolderClickListener so the tapped row
     * can be mapped back to the full list.
     */
    private void moveDocToFolderDialog(){

        if (contextMenuInfo == null)
            return;

        if (editMode && adapter.hasSelection()) {
            moveAllToFolder();
            return;
        }

        final String docName = (String)adapter.getItem(contextMenuInfo.position);

        String folderName = adapter.getInfo(getActivity(), contextMenuInfo.position);

        // choose folder
        ArrayList<String> paths = FolderUtils.listFolders(getActivity());
        // Example: folders [A, B, C] with the document in B. B is removed, the dialog shows [A, C]
        // and currentIndex is 1. Tapping C (which = 1) is shifted to index 2 in MoveFolderTask,
        // which is C again.
        final int currentIndex;
        if (folderName != null) {
            // Only the last path segment is matched, so "x/B" matches a listed "B". split returns
            // an empty array only when folderName consists solely of '/' characters, which is the
            // case the else branch covers.
            String[] parts = folderName.split("/");
            if ((parts != null) && (parts.length > 0))
                currentIndex = paths.indexOf(parts[parts.length - 1]);
            else
                currentIndex = paths.indexOf(folderName);
            // When the current folder is not in the list (-1), nothing is removed and
            // MoveFolderTask uses the tapped index unchanged.
            if (currentIndex != -1)
                paths.remove(currentIndex);
        } else
            currentIndex = -1;

        // The dialog labels are display titles from getFolderTitle, while the dialog indexes still
        // refer to entries of paths.
        CharSequence[] folders = new CharSequence[paths.size()];
        int foldersCount = folders.length;
        for (int k = 0; k < foldersCount; k++)
            folders[k] = FolderUtils.getFolderTitle(getActivity(), paths.get(k));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectfoldername).setItems(folders, new MoveFolderClickListener(this, currentIndex, docName));
        builder.show();
    }

    /**
     * Loads the long-pressed document's pages on the calling thread before handing it to
     * EmailShareHelper. No reference to the helper is kept.
     */
    private void sendByEmail(){

        if (contextMenuInfo == null)
            return;

        ScanDocument doc = new ScanDocument(getActivity(), folderId, (String)adapter.getItem(contextMenuInfo.position));
        String[] paths = doc.readDocument();
        doc.loadPages(getActivity(), paths);

        // send by email
        new EmailShareHelper(getActivity(), doc, false);
    }

    /**
     * Context-menu share. In edit mode with a selection, the whole selection is shared as PDFs in
     * one intent; otherwise a single document goes through ScanDocument.sharePdf.
     */
    private void shareDoc() {

        if (contextMenuInfo == null)
            return;

        if (editMode && adapter.hasSelection()) {
            shareAllAsPdf();
            return;
        }

        sharePdfAt(contextMenuInfo.position);
    }

    /**
     * Same choice as shareDoc, but page images are shared instead of PDFs.
     */
    private void shareDocAsJpegs(){
        if (contextMenuInfo == null)
            return;

        if (editMode && adapter.hasSelection()) {
            shareAllAsJpegs();
            return;
        }

        shareJpegsAt(contextMenuInfo.position);
    }

    /**
     * Asks for confirmation, then deletes the selection off the UI thread. The list is refreshed
     * and the selection cleared only in onFinished, after the files are removed.
     */
    private void deleteAllSelected(){

        if (!hasSelection())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final String message = getString(R.string.askdeletescans);
        final String questionYes = getString(R.string.yes);
        final String questionNo = getString(R.string.no);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(questionYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // asynchronous operation
                        FragmentActivityMDScan mainActivity = (FragmentActivityMDScan) getActivity();
                        // The host must be a FragmentActivityMDScan here, or this cast throws
                        // ClassCastException.
                        mainActivity.backAsUp = true;

                        new BackgroundTask2(getActivity()){

                            @Override
                            public void onFinished(){

                                // Keeps the list near its old spot after rows disappear. Example:
                                // first visible row 8 with 5 rows left gives min(8, 4) = 4; with
                                // no rows left pos is -1 and no scroll is made.
                                int pos = getListView().getFirstVisiblePosition();

                                adapter.refresh();
                                adapter.clearSelection();

                                // scroll
                                long count = adapter.getCount();
                                pos = Math.min(pos, (int)(count - 1));
                                if (pos >= 0)
                                    getListView().setSelectionFromTop(pos, 0);

                                refreshFoldersActivity();
                            }

                            @Override
                            public void runInBackground(){
                                // The selection is read at background time, before onFinished
                                // clears it.
                                ScanDocument.deleteDocuments(getActivity(), folderId, adapter.getSelectedNames());
                            }
                        };
                    }
                })
                .setNegativeButton(questionNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a target ScanDocument from the first selected document's info and offers its title as
     * the name of the merged document. Both Cancel and dismissing the dialog delete
     * target.getDirPath(), so nothing built for the target is kept unless OK is chosen. OK passes
     * the target and the name field to MergeClickListener.
     */
    private void mergeDocs(){ // merge selected docs into one document

        if (!canMerge())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.mergenewname));

        final EditText nameField = new EditText(getActivity());

        final ScanDocument target = new ScanDocument(getActivity(), adapter.getFirstInfo(getActivity()));

        nameField.setText(target.getTitle());

        builder.setView(nameField);

        builder.setPositiveButton(getString(android.R.string.ok), new MergeClickListener(this, target, nameField));
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppUtils.deletePath(target.getDirPath());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                AppUtils.deletePath(target.getDirPath());
            }
        });

        builder.show();
    }

    /**
     * Same destination list and index mapping as moveDocToFolderDialog. Here the current folder
     * comes from adapter.getSelectionInfo for the whole selection, and the tapped row goes to
     * MoveAllClickListener.
     */
    private void moveAllToFolder(){

        if (!hasSelection())
            return;


        String folderName = adapter.getSelectionInfo(getActivity());

        // choose folder
        ArrayList<String> paths = FolderUtils.listFolders(getActivity());
        final int currentIndex;
        if (folderName != null) {
            String[] parts = folderName.split("/");
            if ((parts != null) && (parts.length > 0))
                currentIndex = paths.indexOf(parts[parts.length - 1]);
            else
                currentIndex = paths.indexOf(folderName);
            if (currentIndex != -1)
                paths.remove(currentIndex);
        } else
            currentIndex = -1;

        CharSequence[] folders = new CharSequence[paths.size()];
        int foldersCount = folders.length;
        for (int k = 0; k < foldersCount; k++)
            folders[k] = FolderUtils.getFolderTitle(getActivity(), paths.get(k));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectfoldername).setItems(folders, new MoveAllClickListener(this, currentIndex));
        builder.show();
    }

    /**
     * Tells a FoldersActivity host to refresh its folders and does nothing for any other host, so
     * the cast cannot fail. It is called after deletes, merges and moves, including from
     * MergeTask, MoveAllTask and MoveFolderTask.
     */
    final void refreshFoldersActivity(){
        if (!attachedToFolders)
            return;

        FoldersActivity ac = (FoldersActivity)getActivity();
        ac.refreshFolders();
    }


    private void registerContextMenu(){
        registerForContextMenu(getListView());
    }

    /**
     * Dialog rename for renamePosition, which the caller must set first (startRename does). The
     * position is copied into a final local because startRename sets renamePosition back to -1
     * right after this returns, before the user presses OK.
     */
    private void renameSelectedDoc(){ // rename selected doc by dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.rename));

        final EditText nameField = new EditText(getActivity());

        final int position = renamePosition;
        final String title = ScanDocument.getDocumentTitle(getActivity(), folderId, (String)adapter.getItem(position));

        nameField.setText(title);

        builder.setView(nameField);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newTitle = nameField.getText().toString();
                // An empty name is replaced by the platform "untitled" string.
                if (newTitle.length() == 0)
                    newTitle = getActivity().getString(android.R.string.untitled);
                ScanDocument.renameDocument(getActivity(), folderId, (String)adapter.getItem(position), newTitle);

                // rename new doc in list
                newTitle = ScanDocument.getDescription(getActivity(), folderId, (String)adapter.getItem(position));
                titleView.setText(newTitle);
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    /**
     * With encryption on and the advanced PDF writer selected, the export starts only from
     * showEncryptDialog's click. In every other case it starts at once. The task is given
     * watermark false either way.
     */
    private void shareAllAsPdf(){ // share PDF files of selected documents

        if (!hasSelection())
            return;

        if (SettingsPrefs.isPdfEncryption(getActivity()))
            if (SettingsPrefs.getPdfWriter(getActivity()) == PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED){
                PdfExporter.showEncryptDialog(getActivity(), new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        new PdfShareTask(getActivity(), false);
                    }
                });
                return;
            }

        new PdfShareTask(getActivity(), false);
    }

    /**
     * Loads the document on the calling thread and lets ScanDocument.sharePdf produce and share
     * the file.
     */
    private void sharePdfAt(int position){

        ScanDocument doc = new ScanDocument(getActivity(), folderId, (String)adapter.getItem(position));
        String[] paths = doc.readDocument();
        doc.loadPages(getActivity(), paths);
        doc.sharePdf(getActivity());
    }

    /**
     * Needs a selection; the page copies and the share happen in JpegShareTask.
     */
    private void shareAllAsJpegs(){ // share jpegs of all pages of selected documents

        if (!hasSelection())
            return;

        new JpegShareTask(getActivity());
    }

    /**
     * Single-document counterpart of JpegShareTask, through ScanDocument.shareImages.
     */
    private void shareJpegsAt(int position){

        ScanDocument doc = new ScanDocument(getActivity(), folderId, (String)adapter.getItem(position));
        String[] paths = doc.readDocument();
        doc.loadPages(getActivity(), paths);
        doc.shareImages(getActivity());
    }

    /**
     * Row views captured by startRename from the long-pressed row; they are used by both rename
     * paths and by cancelRename.
     */
    private TextView titleView = null;
    private TextView descriptionView = null;
    private TextView sizeView = null;
    private EditText renameEditor = null;

    /**
     * Restores the row's normal views and gives focus back to the list. A renamePosition of -1
     * means no rename is in progress, so repeated calls do nothing.
     */
    private void cancelRename(){
        if (renamePosition != -1){

            renameEditor.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            sizeView.setVisibility(View.VISIBLE);

            ListView list = getListView();
            if (!list.isFocused()){
                // FOCUS_BEFORE_DESCENDANTS lets the list take focus itself again, undoing the
                // FOCUS_AFTER_DESCENDANTS that startRename sets for the editor.
                list.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                list.requestFocus();
            }

            renamePosition = -1;
        }
    }

    /**
     * Context menu groups: edit actions only in edit mode, and paste only when ItemStore holds
     * copied items.
     */
    private void updateMenuVisibility(Menu menu){
        if (editMode){
            menu.setGroupVisible(R.id.group_edit, true);
        } else {
            menu.setGroupVisible(R.id.group_edit, false);
        }

        if (!ItemStore.hasItems())
            menu.setGroupVisible(R.id.group_paste, false);
        else
            menu.setGroupVisible(R.id.group_paste, true);
    }

    /**
     * Recreates every chip, so all chips come back unchecked. Global tags are used when folderId
     * is null or empty, otherwise only that folder's tags. Each chip reapplies the filter as soon
     * as it is toggled. With no tags, a single non-checkable "no tags" chip is shown.
     */
    private void loadTags() {
        ChipGroup chipGroup = getActivity().findViewById(R.id.tags_group);
        if (chipGroup == null)
            return;

        chipGroup.removeAllViews();
        ArrayList<String> tags;
        if ((folderId == null) || (folderId.length() == 0))
            tags = FolderUtils.listTags(getActivity());
        else
            tags = FolderUtils.listFolderTags(getActivity(), folderId);

        if (tags.size() == 0) {
            Chip chip = new Chip(getActivity());
            chip.setText(getActivity().getText(R.string.no_tags));
            chip.setCloseIconVisible(false);
            chip.setCheckable(false);
            chipGroup.addView(chip);
        } else {
            for (String tag : tags) {
                Chip chip = new Chip(getActivity());
                chip.setText(tag);
                chip.setCloseIconVisible(false);
                chip.setCheckable(true);
                chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateTagFilter();
                    }
                });
                chipGroup.addView(chip);
            }
        }
    }

    /**
     * Only acts in edit mode. It hides the tag panel when entering edit mode; when leaving,
     * editMode is already false, so it returns at once and the panel is left as it was.
     */
    final void hideTags(){
        if (!editMode)
            return;

        // hide tags if necessary
        View tagsParent = getActivity().findViewById(R.id.tags_parent);
        if (tagsParent != null)
            tagsParent.setVisibility(View.GONE);
    }

    /**
     * Back first leaves edit mode, then cancels an inline rename. It returns true only when
     * neither state was active.
     */
    boolean handleBack() {
        if (editMode) {
            editMode = false;
            refreshList();
            updateActionBar();
            hideTags();
            return false;
        }

        if (renamePosition != -1){
            cancelRename();
            return false;
        }

        return true;
    }

    /**
     * Context-menu delete: the whole selection in edit mode with a selection, otherwise only the
     * long-pressed row after a confirmation.
     */
    protected void deleteDoc() { // delete current or selected documents

        if (contextMenuInfo == null)
            return;

        if (editMode && adapter.hasSelection()) {
            deleteAllSelected();
            return;
        }

        confirmDeleteDoc(contextMenuInfo.position);
    }

    /**
     * Unlike deleteAllSelected, this deletes on the UI thread right after confirmation. It is also
     * reached from the long-click callback in setupDragDrop. The question shows the document's
     * title.
     */
    void confirmDeleteDoc(final int position){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getString(R.string.askdeleteonescan);
        title += " " + ScanDocument.getDocumentTitle(getActivity(), folderId, (String) adapter.getItem(position));
        title += "?";
        final String questionYes = getString(android.R.string.yes);
        final String questionNo = getString(android.R.string.no);

        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(questionYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentActivityMDScan mainActivity = (FragmentActivityMDScan) getActivity();
                        mainActivity.backAsUp = true;
                        ScanDocument.deleteDocument(getActivity(), folderId, (String) adapter.getItem(position));
                        // Same scroll clamp as after a bulk delete: first visible 8 with 5 rows
                        // left gives 4.
                        int pos = getListView().getFirstVisiblePosition();
                        adapter.refresh();

                        // scroll
                        long count = adapter.getCount();
                        pos = Math.min(pos, (int) (count - 1));
                        if (pos >= 0)
                            getListView().setSelectionFromTop(pos, 0);

                        getListView().setSelectionFromTop(pos, 0);

                        refreshFoldersActivity();
                    }
                })
                .setNegativeButton(questionNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Row of the last long-press, set in onCreateContextMenu and cleared after each context item.
     * Non-null tells onOptionsItemSelected2 that an action came from the context menu rather than
     * the toolbar.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
    /**
     * -1 while no rename is in progress.
     */
    private int renamePosition = -1;

    /**
     * Opens the page list with dontAskProcessExtra set as soon as an import begins. Any exception
     * from starting the activity is swallowed.
     */
    @Override
    public void onImportStarted() {
        try {
            Intent intent = new Intent(getActivity(), PagesListActivity.class);
            intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void reloadAdapter(){
        adapter.refresh();
    }

    /**
     * Shared dispatcher for toolbar and context items. It returns true for every id it handles, so
     * callers skip the super implementation. Several cases pick the long-pressed row or the
     * selection depending on whether contextMenuInfo is set.
     */
    @Override
    public boolean onOptionsItemSelected2(int itemId) {

        switch (itemId) {

            case R.id.menu_camera:
                startCamera();
                return true;

            case R.id.quickmail:
                if (contextMenuInfo != null)
                    sendByEmail();
                return true;

            case R.id.preview:
                previewDoc();
                return true;

            case R.id.add_tag:
                if (contextMenuInfo != null)
                    // add_tag single doc
                    addTagToDocs();
                else
                    // add_tag selected
                    moveSelectedDocs();
                return true;

            case R.id.move_to_folder:
                if (contextMenuInfo != null)
                    // move single doc
                    moveDocToFolderDialog();
                else
                    // move selected
                    moveAllToFolder();
                return true;

            case R.id.share:
                if (contextMenuInfo != null)
                    // share single doc
                    shareDoc();
                else
                    // share selected
                    shareAllAsPdf();
                return true;

            case R.id.shareasjpegs:
                if (contextMenuInfo != null)
                    // share single doc
                    shareDocAsJpegs();
                else
                    // share selected
                    shareAllAsJpegs();
                return true;

            case R.id.selectall:
                selectAll();
                return true;
            case R.id.selectnone:
                selectNone();
                return true;

            case R.id.tags:
                // Hiding the panel also clears the adapter's tag filter when any chip is checked.
                // The chips themselves keep their checked state.
                View tagsParent = getActivity().findViewById(R.id.tags_parent);
                if (tagsParent != null){
                    if (tagsParent.getVisibility() == View.VISIBLE) {
                        tagsParent.setVisibility(View.GONE);
                        // remove filter
                        if (getCheckedTags().size() > 0){
                            if (adapter != null){
                                adapter.setFilterTags(null);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else
                        tagsParent.setVisibility(View.VISIBLE);
                }
                return true;

            case R.id.merge_docs:
                mergeDocs();
                return true;

            // Same exit sequence as handleBack and onStop.
            case R.id.done:
                editMode = false;
                refreshList();
                updateActionBar();
                hideTags();
                return true;

            case R.id.delete_doc:
                if (contextMenuInfo != null)
                    // delete single doc
                    deleteDoc();
                else
                    // delete selected
                    deleteAllSelected();
                return true;

            case R.id.paste:
                pasteClipboard();
                return true;

            case R.id.rename_doc:
                startRename();
                return true;

            case R.id.action_load:
                PermissionHelper.requestExportPermissionForFragment(this, getView());
                return true;

            case R.id.action_load_pdf:
                PermissionHelper.requestStoragePermissionForFragmentFile(this, getView(), folderId);
                return true;

            // Each sort is carried out by the adapter; no notify call is made here.
            case R.id.sort_name:
                adapter.sortByName(getActivity());
                return true;

            case R.id.sort_date_create:
                adapter.sortByDateCreated(getActivity());
                return true;

            case R.id.sort_date_modif:
                adapter.sortByDateModified(getActivity());
                return true;

            case R.id.sort_size:
                adapter.sortBySize(getActivity());
                return true;

            case R.id.sort_num_pages:
                adapter.sortByPageCount(getActivity());
                return true;

            // Entering edit mode also clears the search filter through refreshList and hides the
            // tag panel.
            case R.id.menu_edit:
                editMode = true;
                refreshList();
                updateActionBar();
                hideTags();
                return true;

            default:
                return false;
        }
    }

    /**
     * Toolbar groups: normal and folder actions outside edit mode, edit actions inside it. The
     * search view is made INVISIBLE, so it keeps its space while editing.
     */
    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        if (menu == null)
            return;

        // update menu items if editable
        if (editMode){
            menu.setGroupVisible(R.id.group_normal, false);
            menu.setGroupVisible(R.id.group_folder, false);
            menu.setGroupVisible(R.id.group_edit, true);
            if (searchView != null)
                searchView.setVisibility(View.INVISIBLE);
        }
        else {
            menu.setGroupVisible(R.id.group_normal, true);
            menu.setGroupVisible(R.id.group_folder, true);
            menu.setGroupVisible(R.id.group_edit, false);
            if (searchView != null)
                searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends every ItemStore item, in store order, as a page of the long-pressed document. It
     * does nothing when the store is empty and runs on the UI thread.
     */
    protected void pasteClipboard(){ // paste pages from clipboard to selected document

        if (contextMenuInfo == null)
            return;

        int count = ItemStore.getCount();
        if (count == 0)
            return;

        ScanDocument doc = new ScanDocument(getActivity(), folderId, (String)adapter.getItem(contextMenuInfo.position));
        String[] paths = doc.readDocument();
        doc.loadPages(getActivity(), paths);

        for (int k = 0; k < count; k++){
            doc.addPage(ItemStore.getItem(k));
        }

        int pos = getListView().getFirstVisiblePosition();

        adapter.refresh();

        // scroll
        long views = adapter.getCount();
        pos = Math.min(pos, (int)(views - 1));
        if (pos >= 0)
            getListView().setSelectionFromTop(pos, 0);

        getListView().setSelectionFromTop(pos, 0);
    }

    /**
     * Pops up the document's thumbnail at the row's width, placed 46 pixels right of and below the
     * row's top-left corner.
     */
    protected void previewDoc() { // preview doc from context menu

        if (contextMenuInfo == null)
            return;

        View view = contextMenuInfo.targetView;
        String path = ScanDocument.getThumbnailPath(getActivity(), folderId, (String) adapter.getItem(contextMenuInfo.position));

        if (view != null)
            PagePreviewView.show(getActivity(), path, view.getWidth(), view.getLeft() + 46, view.getTop() + 46);
    }

    /**
     * Cancels any rename in progress and captures the long-pressed row's views. With inline rename
     * off, it opens the dialog and resets renamePosition. The inline path swaps the title views
     * for an EditText, moves focus into the row, forces the keyboard and commits on
     * IME_ACTION_DONE.
     */
    protected void startRename(){ // start document rename

        if (contextMenuInfo == null)
            return;

        cancelRename();

        renamePosition = contextMenuInfo.position;

        // The views come from contextMenuInfo.targetView, the row that was long-pressed.
        titleView = contextMenuInfo.targetView.findViewById(R.id.title);
        renameEditor = contextMenuInfo.targetView.findViewById(R.id.editTitle);
        descriptionView = contextMenuInfo.targetView.findViewById(R.id.description);
        sizeView = contextMenuInfo.targetView.findViewById(R.id.size);

        if (!isInlineRenameEnabled()){
            renameSelectedDoc();
            renamePosition = -1;
            return;
        } else
            renamePosition = contextMenuInfo.position;

        if (renameEditor == null)
            return;

        renameEditor.setText(ScanDocument.getDocumentTitle(getActivity(), folderId, (String)adapter.getItem(renamePosition)));
        renameEditor.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        descriptionView.setVisibility(View.INVISIBLE);
        sizeView.setVisibility(View.INVISIBLE);

        // FOCUS_AFTER_DESCENDANTS lets the editor inside the row take focus from the list.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        renameEditor.requestFocus();

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        renameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String newTitle = renameEditor.getText().toString();
                    if (newTitle.length() == 0)
                        newTitle = getActivity().getString(android.R.string.untitled);
                    ScanDocument.renameDocument(getActivity(), folderId, (String) adapter.getItem(renamePosition), newTitle);

                    // rename new doc in list
                    newTitle = ScanDocument.getDescription(getActivity(), folderId, (String) adapter.getItem(renamePosition));
                    titleView.setText(newTitle);

                    cancelRename();
                }
                // Returning false leaves the editor action to default handling as well, including
                // after a commit.
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Adds the toolbar items, then asks for an action bar update so the groups match the
        // current mode.
        addMenuItems(menu, menuInflater);
        updateActionBar();
    }

    @Override
    public int getMenuId() {
        return R.menu.docs_tbar;
    }

    protected void selectAll(){
        adapter.selectAll();
        adapter.notifyDataSetChanged();
    }

    protected void selectNone(){
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getTitleId() {
        return R.menu.docs;
    }

    @Override
    public int getIconId() {
        return R.menu.docs_abar;
    }

    /**
     * Applies editMode to the adapter through setGrabMode and keeps the scroll position. Entering
     * edit mode also clears the search filter. Example: first visible 12 with 10 rows gives pos 9;
     * with no rows pos is -1.
     */
    void refreshList() {
        if (editMode) {
            adapter.setFilter(""); // reset filter before edit
        }

        int pos = getListView().getFirstVisiblePosition();
        adapter.setGrabMode(editMode);

        // scroll to the same position
        int count = adapter.getCount();
        pos = Math.min(pos, (int) (count - 1));
        if (pos >= 0)
            getListView().setSelectionFromTop(pos, 0);

        getListView().setSelectionFromTop(pos, 0);
    }

    /**
     * Created in setupDragDrop and set to null when there is no list view.
     */
    private SwipeUndoHelper dragController = null;

    /**
     * Forwards scanner results to this fragment's onActivityResult.
     */
    @Override
    public void onScanResult(Fragment caller, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A swipe asks to delete through confirmDeleteDoc, posted to the UI thread. Swipe is
     * switched off for the length of a drag and restored from the setting afterwards.
     */
    void setupDragDrop() {
        ListView list = getListView();
        if (list != null) {
            dragController = new SwipeUndoHelper(
                    list,
                    new SwipeUndoHelper.UndoCallback() {
                        @Override
                        public SwipeUndoHelper.UndoAction onItemLongClick(AbsListView listView, int position) {
                            Activity activity = getActivity();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    confirmDeleteDoc(position);
                                }
                            });
                            return null;
                        }
                    }, SwipeUndoHelper.UndoMode.SINGLE_UNDO);
            dragController.setSwipeDisabled(!SettingsPrefs.isSwipeToDel(getActivity()));
        } else
            dragController = null;

        // The layout's list must be a DragDropListView for the drop, remove and drag listeners
        // below.
        DragDropListView dropList = (DragDropListView) list;
        dropList.setDropListener(new DragDropListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves the item in the adapter, keeps the moved row selected, then saves the new
                // order with saveDocuments.
                adapter.moveItem(from, to);
                dropList.setSelection(to);
                adapter.saveDocuments();
            }
        });

        dropList.setRemoveListener(new DragDropListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // A remove gesture is passed to adapter.onSelect for that row; nothing is deleted.
                adapter.onSelect(adapter.getItem(which));
            }
        });

        dropList.setDragListener(new DragDropListView.DragListener() {
            @Override
            public void onDragStarted() {
                dragController.setSwipeDisabled(true);
            }

            @Override
            public void drag(int start, int current) {
            }

            @Override
            public void onDragStopped() {
                dragController.setSwipeDisabled(!SettingsPrefs.isSwipeToDel(getActivity()));
            }
        });
    }

    /**
     * Wires drag and drop once the list exists, and makes the activity's floating button start the
     * camera when that button is present.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupDragDrop();

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null)
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCamera();
                }
            });

    }

    /**
     * Delegates to notifyActivityUpdate; it is called after every change to editMode.
     */
    protected void updateActionBar(){
        notifyActivityUpdate();
    }



    /**
     * Checks result handlers in a fixed order and stops at the first that accepts: PDF import for
     * requestCodeX, then scanner, camera and finally the image picker. Non-OK results pass through
     * every branch and are ignored. folderId falls back to the default folder first because
     * activity results are delivered before onResume, where it is normally set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (folderId == null)
            folderId = SettingsPrefs.getDefaultFolder(getActivity());

        if ((resultCode == Activity.RESULT_OK) && (requestCode == AppEnvironment.requestCodeX)) {
            PdfExporter.onActivityResult(getActivity(), requestCode, resultCode, data, true, folderId);
            return;
        }

        // Scanner path, taken only outside batch mode and when a current page exists:
        // SelectAreaActivity if the select-area setting is on, otherwise PageActivity for layout 0
        // or PagesListActivity for any other value, with start_expanded only for layout 1. When
        // handleScannerResult accepts but this test fails, control goes on to the camera check
        // below.
        if ((resultCode == Activity.RESULT_OK) &&
                CameraUtils.handleScannerResult(getActivity(), requestCode, resultCode, data, CameraUtils.ScanAction.NEW_DOC, "", null)
                && !CameraUtils.getBatchMode()
                && (ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()) != null)) {

            if (SettingsPrefs.isScannerShowSelArea(getContext())){
                Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
                startActivity(intent);
            } else {
                int uiLayout = SettingsPrefs.getUiLayout(getContext());
                Intent intent;
                if (uiLayout == 0)
                    intent = new Intent(getActivity(), PageActivity.class);
                else
                    intent = new Intent(getActivity(), PagesListActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (uiLayout == 1) {
                    intent.putExtra("start_expanded", true);
                }

                startActivity(intent);
            }
            return;
        }

        if ((resultCode == Activity.RESULT_OK) &&
                CameraUtils.handleCameraResult(getActivity(), requestCode, resultCode, data, CameraUtils.ScanAction.NEW_DOC, folderId, null)) {

            if (CameraUtils.getBatchMode())
                return;

            // Camera path: a page with valid ScanMetadata goes straight to the page screens.
            // Otherwise SelectAreaActivity opens, after bounds calculation is started when
            // auto-select is on. In batch mode nothing more happens.
            Page page = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());
            if ((page != null)
                    && new ScanMetadata(page.pagePath()).isValid()) {
                int uiLayout = SettingsPrefs.getUiLayout(getActivity());
                Intent intent;
                if (uiLayout == 0)
                    intent = new Intent(getActivity(), PageActivity.class);
                else
                    intent = new Intent(getActivity(), PagesListActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (uiLayout == 1) {
                    intent.putExtra("start_expanded", true);
                }
                startActivity(intent);
                return;
            }

            // start select area activity
            if (SettingsPrefs.isAutoSelect(getActivity()))
                AppEnvironment.startPrimaryScan(getActivity(), ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
            Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
            startActivity(intent);
            return;
        }

        // Any other OK result goes to the image picker handler, which receives this fragment as
        // its ImportCallback.
        if (resultCode == Activity.RESULT_OK)
            ImagePickerUtils.handlePickerResultForFragment(this, requestCode, resultCode, data, true, folderId);

    }

    /**
     * Same step as the camera fallback: optional bounds calculation, then the select-area screen.
     */
    @Override
    public void onImportFinished() {
        if (SettingsPrefs.isAutoSelect(getActivity()))
            AppEnvironment.startPrimaryScan(getActivity(), ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
        Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        if  (activity instanceof FoldersActivity)
            attachedToFolders = true;
        else
            attachedToFolders = false;
    }

    /**
     * contextMenuInfo is cleared on both outcomes so that a later toolbar action is not taken for
     * a context action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!onOptionsItemSelected2(item.getItemId())){
            contextMenuInfo = null;
            return super.onContextItemSelected(item);
        }

        contextMenuInfo = null;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editMode = false;
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates docs_context, then records the row only for the list view. The menu is built before
     * contextMenuInfo is set, so updateMenuVisibility cannot use the new row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.docs_context, menu);

        updateMenuVisibility(menu);

        if (v == getListView()) {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cust_drop_list_content, container, false);

        // The adsplace view is hidden when isPaidFeatureAllowed returns false for
        // opt_out_ads_watermarks or adProvider is 0.
        if ((!StoreConfig.isPaidFeatureAllowed(getActivity(), R.id.opt_out_ads_watermarks) || (AdsManager.adProvider == 0)) && (view.findViewById(R.id.adsplace) != null))
            view.findViewById(R.id.adsplace).setVisibility(View.GONE);

        return view;
    }

    /**
     * Static, so it outlives this fragment instance. onResume scrolls back to it when it is still
     * within the list.
     */
    static public int lastClickedPosition = -1;

    /**
     * In edit mode a tap only toggles selection. Otherwise it remembers the row, opens the
     * document and starts PagesListActivity with CLEAR_TOP.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (editMode) {
            adapter.toggleSelection(position);
            return;
        }

        lastClickedPosition = position;

        ScanDocument.openDocument(getActivity(), folderId, (String) adapter.getItem(position));

        Intent intent = new Intent(getActivity(), PagesListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!onOptionsItemSelected2(item.getItemId()))
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper gets the first chance; unhandled codes go to the default
        // implementation.
        if (!PermissionHelper.handleFragmentPermissionResult(this, requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // A folder_id argument takes priority and is stored as the default folder, with null
        // stored as "". Without it, the saved default is used. Either way a new adapter replaces
        // the old one, along with its selection and filters.
        if (getArguments().containsKey("folder_id")) {
            folderId = getArguments().getString("folder_id");
            if (folderId != null)
                SettingsPrefs.setDefaultFolder(getActivity(), folderId);
            else
                SettingsPrefs.setDefaultFolder(getActivity(), "");

            adapter = new DocumentAdapter(getActivity(), folderId);
            setListAdapter(adapter);
        } else {
            folderId = SettingsPrefs.getDefaultFolder(getActivity());
            adapter = new DocumentAdapter(getActivity(), folderId);
            setListAdapter(adapter);
        }

        // Checked chips are reapplied to the new adapter only when the tag panel is visible.
        View tagsPanel = getActivity().findViewById(R.id.tags_parent);
        if ((tagsPanel != null) && (tagsPanel.getVisibility() == View.VISIBLE))
            updateTagFilter();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            // The action bar's custom view is replaced by a new search layout on every resume.
            // Typing filters the adapter live; returning false from submit leaves it to default
            // handling.
            View customSearch = View.inflate(actionBar.getThemedContext(), R.layout.search, null);
            actionBar.setCustomView(customSearch
                    , new ActionBar.LayoutParams(Gravity.RIGHT)
            );

            searchView = customSearch.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapter != null) {
                        adapter.setFilter(newText);
                        adapter.notifyDataSetChanged();
                    }
                    return false;
                }
            });
        }

        String title;
        if ((folderId == null) || (folderId.length() == 0))
            title = getActivity().getString(R.string.all);
        else
            title = FolderUtils.getFolderTitle(getActivity(), folderId);
        getActivity().setTitle(title);

        // Scrolls back to the last opened document if that index is still valid for the new list.
        int pos = lastClickedPosition;
        if ((pos >= 0) && (pos < adapter.getCount()))
            getListView().setSelectionFromTop(lastClickedPosition, 0);
    }

    @Override
    public void onStop(){
        super.onStop();

        // Leaving the screen always ends edit mode, with the same steps as done.
        if (editMode) {
            editMode = false;
            refreshList();
            updateActionBar();
            hideTags();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner is shown only when StoreConfig.watermarkEnabled is set.
        if (StoreConfig.watermarkEnabled)
            AdsManager.showBanner(getActivity());

        registerContextMenu();

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // Builds the chips, then starts with the tag panel hidden until the tags menu item shows
        // it.
        loadTags();

        // hide tags if any
        View tagsParent = getActivity().findViewById(R.id.tags_parent);
        if (tagsParent != null)
            tagsParent.setVisibility(View.GONE);
    }

}
