/*
 * Shows a dialog for picking a file or folder, starting at external storage, or at the system root
 * when that is unreadable, and lists the current directory through the selected filter. A list
 * click does one of four things: descends into a folder, goes up, copies a file name into the name
 * field, or opens one of the app's external files directories while storages are listed. Each
 * navigation step reloads the list through loadDirectory or showStorages and updates the title.
 * The OK button is handled by SaveLoadClickListener, which reads the result back through
 * getCurrentDir and getFileName. Storage directories exist only in FOLDER_SAVE_DATA mode, since
 * getStorageDirs returns null in every other mode.
 */
package fileselector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelectorDialog {


    private Button cancelButton;
    private Button newFolderButton;
    private Button saveLoadButton;
    private Spinner filterSpinner;


    /**
     * Package-visible so that SaveLoadClickListener can report the selection.
     */
    final FileSelectionListener listener;
    private final Dialog dialog;

    private Context context;
    private String[] filters;
    private File currentDir;
    /**
     * Starting directory, fixed in the constructor; canGoUp and isStorageRoot compare paths
     * against it.
     */
    private File rootDir;


    private ListView listView;
    private FileSelectorMode mode;
    private String initialName = null;


    /**
     * When true, canGoUp, isStorageRoot and isInStorage skip their storage rules; it starts false.
     */
    private boolean unrestricted = false;
    /**
     * Set by showStorages and cleared by loadDirectory; while it is set, the list positions index
     * getStorageDirs and updateButtons hides the action buttons.
     */
    private boolean showingStorages;  // the current list shows available storages


    public FileSelectorDialog(Context context, final FileSelectorMode mode, final FileSelectionListener listener, String[] filters) {
        this.mode = mode;
        this.context = context;
        this.listener = listener;
        this.filters = filters;

        switch (mode) {
            case FOLDER_SAVE_DATA:
            case FOLDER_SAVE_PDF:
            case FOLDER_SAVE_IMG:
                break;
            default:
                initialName = null;

        }


        // Falls back to the system root when external storage cannot be read; rootDir records
        // whichever directory was chosen.
        File d = Environment.getExternalStorageDirectory();
        if (d.canRead())
            currentDir = d;
        else
            currentDir = Environment.getRootDirectory();
        rootDir = currentDir;

        // The content view must be set before the setup calls, because each of them finds its
        // views inside this dialog.
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.fileselector_dialog);

        setTitle(currentDir.getAbsolutePath());

        // Must run before setupListView, whose initial load reads the selected filter from this
        // spinner. Without the spinner, currentFilterName would fall back to the filters array,
        // which may be null.
        setupFilterSpinner(filters);

        setupListView();

        setupSaveLoadButton(mode);

        setupNewFolderButton(mode);

        setupCancelButton();

    }

    /**
     * Opens the storage directory at list position i, so row "SD 1" maps to getStorageDirs()[1]. A
     * directory whose path starts with rootDir's path is replaced by rootDir. A missing directory
     * is created with mkdirs, and if it still does not exist or is not a directory, the click is
     * ignored.
     */
    private void openEntry(int i) {

        File[] dirs = getStorageDirs();

        if (dirs == null) {
            return;
        }

        File entry = dirs[i];
        if (entry == null) {
            return;
        }
        if (entry.toString().startsWith(rootDir.toString())) {
            entry = rootDir;
        }

        // if that is not a directory -- create it.
        if (!entry.exists()) {
            entry.mkdirs();
        }
        if (!entry.exists() || !entry.isDirectory()) {
            return;
        }

        // here we have no choice but to navigate to the storage
        currentDir = entry;
        String filterString = currentFilterName();
        loadDirectory(currentDir, filterString);

        setTitle(currentDir.getPath());

    }

    /**
     * Creates the typed name with mkdir directly inside currentDir, so parent folders are not
     * created and an empty or existing name fails. A toast reports the outcome, and the list is
     * reloaded in both cases.
     */
    private void showCreateFolderDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.createfolder);
        alert.setMessage(R.string.newFolderDialogMessage);

        final EditText input = new EditText(context);
        alert.setView(input);

        alert.setPositiveButton(R.string.createfolder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                File f = new File(currentDir.getAbsolutePath() + File.separator + input.getText().toString());
                if (f.mkdir()) {
                    Toast toast = Toast.makeText(
                            context,
                            R.string.folderCreationOk,
                            Toast.LENGTH_SHORT
                            );
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(
                            context,
                            R.string.folderCreationError,
                            Toast.LENGTH_SHORT
                            );
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                String filterString = currentFilterName();
                loadDirectory(currentDir, filterString);
            }
        });

        alert.show();

    }

    private void setupListView() {

        listView = (ListView) dialog.findViewById(R.id.fileList);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> av, View v, int i, long l) {
                EditText vEditText = (EditText) dialog.findViewById(R.id.fileName);
                vEditText.setText("");

                // FileListAdapter uses the position as the item id, so l == FileEntry.UP (0) means
                // the first row. The first row is ".." exactly when the current directory has a
                // parent and canGoUp allows leaving it. When either check fails here, the first
                // row is an ordinary entry and goes to selectFile.
                if (showingStorages) {
                    openEntry(i);
                } else if (l == FileEntry.UP) {
                    String parent = currentDir.getParent();
                    if (parent != null) {
                        if (canGoUp(currentDir)) {  // going up to parent
                            String filterString = currentFilterName();
                            // At a storage root, going up lists the storage directories instead of
                            // opening the parent folder.
                            if (isStorageRoot(currentDir)) {
                                showStorages(filterString);
                            } else {
                                currentDir = new File(parent);
                                loadDirectory(currentDir, filterString);
                            }
                        } else {
                            selectFile(av, i);
                        }
                    } else {
                        selectFile(av, i);
                    }

                } else
                    selectFile(av, i);

                // Runs after every click so the buttons match showingStorages, which the branches
                // above may have changed.
                updateButtons();
            }

        });


        String filterString = currentFilterName();
        loadDirectory(currentDir, filterString);

    }

    private void setupFilterSpinner(String[] filters) {

        filterSpinner = (Spinner) dialog.findViewById(R.id.fileFilter);

        // With no filters, only "*.*" is offered and the spinner is disabled.
        if (filters == null || filters.length == 0) {
            filters = new String[]{"*.*"};
            filterSpinner.setEnabled(false);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.fileselector_spinner_item, filters);

        filterSpinner.setAdapter(adapter);

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                    long id) {

                // The row text itself is the filter string handed to FileFilter2.accepts.
                String selected = ((TextView) view).getText().toString();

                loadDirectory(currentDir, selected);

            }

            public void onNothingSelected(AdapterView parent) {
            }

        };
        filterSpinner.setOnItemSelectedListener(listener);

    }

    private void setupCancelButton() {

        cancelButton = (Button) dialog.findViewById(R.id.fileCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
            }

        });

    }

    private void setupNewFolderButton(FileSelectorMode mode) {
        newFolderButton = (Button) dialog.findViewById(R.id.newFolder);
        View.OnClickListener newFolderClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                showCreateFolderDialog();
            }
        };

        // LOAD hides the new-folder button; every other mode shows it and opens the name prompt.
        switch (mode) {
            case LOAD:
                newFolderButton.setVisibility(View.GONE);
                break;
            default:
                newFolderButton.setVisibility(View.VISIBLE);
                newFolderButton.setOnClickListener(newFolderClickListener);
        }
    }

    private void setupSaveLoadButton(FileSelectorMode mode) {
        saveLoadButton = (Button) dialog.findViewById(R.id.fileSaveLoad);
        switch (mode) {
            case SAVE:
                saveLoadButton.setText(android.R.string.ok);
                break;
            case LOAD:
                saveLoadButton.setText(android.R.string.ok);
                break;
            default:
                saveLoadButton.setText(android.R.string.ok);
        }
        // The label is Android's OK text in every mode; the listener applies the mode-specific
        // checks.
        saveLoadButton.setOnClickListener(new SaveLoadClickListener(mode, this, context));

    }

    private void setTitle(String title) {

        TextView vTitle = (TextView) dialog.findViewById(R.id.title);
        vTitle.setText(title);

    }

    // dialog control

    /// this modifies the visibility of the buttons
    /// depending on whether storages are shown.
    private void updateButtons() {
        // Hidden views keep their space (INVISIBLE), so the layout does not shift while storages
        // are shown. In LOAD mode the new-folder button stays GONE as set up.
        saveLoadButton.setVisibility(showingStorages ? View.INVISIBLE : View.VISIBLE);
        if (mode != FileSelectorMode.LOAD) {
            newFolderButton.setVisibility(showingStorages ? View.INVISIBLE : View.VISIBLE);
        }

    }

    /**
     * Going up is allowed whenever dir differs from rootDir, or in LOAD mode. At rootDir in
     * another mode, it needs at least two storage directories. Example: SAVE mode at rootDir gets
     * null from getStorageDirs, so the answer is false; FOLDER_SAVE_DATA with two storage dirs
     * returns true.
     */
    private boolean canGoUp(File dir) {
        if (unrestricted) {
            return true;
        }

        //  regular filesystem navigation
        if (!dir.toString().equals(rootDir.toString())) {
            return true;
        }

        if (mode == FileSelectorMode.LOAD) {
            // for load, we can always go up to the root dir
            return true;
        }

        //  we are at the root dir: we can navigate between storages
        File dirs[] = getStorageDirs();

        if (dirs == null) {
            return false;
        }
        return dirs.length >= 2;
    }

    /**
     * Prefers the visible spinner's selection. Without one, a single configured filter applies
     * only outside the folder modes; otherwise "*.*" lets everything through.
     */
    private String currentFilterName() {
        // return file filter
        String name = "*.*";
        if (filterSpinner != null && filterSpinner.getVisibility() == View.VISIBLE) {
            name = filterSpinner.getSelectedItem().toString();
        } else {
            // do not apply filter if we are saving.
            if (!isFolderMode(mode)) {
                if (filters.length == 1) {
                    name = filters[0];
                }
            }
        }
        return name;
    }

    public static boolean isFolderMode(FileSelectorMode mode) {
        return mode == FileSelectorMode.FOLDER_SAVE_DATA
                || mode == FileSelectorMode.FOLDER_SAVE_PDF
                || mode == FileSelectorMode.FOLDER_SAVE_IMG;
    }

    /**
     * Lists one "SD n" row per storage directory, with n equal to its index, so openEntry can map
     * a clicked position back to the directory. When there are no storage dirs, the list, flag and
     * title are left unchanged.
     */
    private void showStorages(String filterString) {
        File[] dirs = getStorageDirs();

        ArrayList fileList = new ArrayList();

        if (dirs == null) {
            return;
        }

        for (int i = 0; i < dirs.length; ++i) {
            fileList.add(new FileEntry("SD " + Integer.toString(i), FileEntry.FOLDER));
        }
        if (listView != null) {
            FileListAdapter adapter = new FileListAdapter(context, fileList);
            listView.setAdapter(adapter);
        }
        showingStorages = true;
        setTitle("Storages");
    }

    // Load directory by path, also use filter by extension
    private void loadDirectory(File path, String filterString) {

        // Builds the listing: a ".." row when the directory has a parent and canGoUp allows
        // leaving it, then the filtered entries, restricted to folders in folder modes. Sorting by
        // FileEntry order puts the UP type (0) before folders (1) and files (2), then orders by
        // name, which keeps ".." at position 0 for the click handler.
        ArrayList fileList = new ArrayList();
        File dir = path;

        // Add entry ".." if we are not in root
        if (dir.getParent() != null) {
            if (canGoUp(path)) {
                fileList.add(new FileEntry("../", FileEntry.UP));
            }
        }

        // Get files and folders from current directory
        // Get them as files not strings
        File[] files = dir.listFiles();
        // When listFiles returns null, the list holds at most the ".." row.
        if (files != null) /* null if security restricted */ {
            // Here we will store the matching entries
            List dirs = new ArrayList();

            // Go through all entries and separate folders from files
            for (int i = 0; i < files.length; ++i) {
                // Skipping files which doesn't match input filter
                if (!FileFilter2.accepts(files[i], filterString)) {
                    continue;
                }

                // Switch over folder and file attributes
                int entryType = -1;
                if (files[i].isDirectory()) {
                    entryType = FileEntry.FOLDER;
                } else {
                    entryType = FileEntry.FILE;
                }

                // Only folders are listed when selecting folders
                if (isFolderMode(mode)) {
                    if (entryType == FileEntry.FOLDER) {
                        // Push new entry to appropriate list
                        dirs.add(new FileEntry(files[i].getName(), entryType));
                    }
                } else {
                    // Push new entry to appropriate list
                    dirs.add(new FileEntry(files[i].getName(), entryType));
                }
            }

            // Merge all entries to one list
            fileList.addAll(dirs);

            // Sort elements inside of new list
            Collections.sort(fileList);
        }

        if (listView != null) {
            FileListAdapter fileListAdapter = new FileListAdapter(context, fileList);
            listView.setAdapter(fileListAdapter);
        }
        // Cleared here so that later clicks are treated as directory entries, not storage
        // positions.
        showingStorages = false;
    }

    /**
     * True at rootDir, or when the path string starts with any storage directory's path. Always
     * false in LOAD mode or when unrestricted. A true result makes going up show the storage list.
     */
    private boolean isStorageRoot(File dir) {

        if (unrestricted) {
            return false;
        }

        // if we are loading, the path leads to the folder containing the file
        if (mode == FileSelectorMode.LOAD) {
            return false;
        }

        if (dir.toString().equals(rootDir.toString())) {
            return true;
        }

        File dirs[] = getStorageDirs();

        if (dirs == null) {
            return false;
        }

        for (int i = 0; i < dirs.length; ++i) {
            if (dirs[i] != null && dir.toString().startsWith(dirs[i].toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the clicked name against currentDir. An unreadable entry shows a toast, a directory
     * becomes the new current directory and is listed, and a file's name is put into the name
     * field and the title.
     */
    private void selectFile(AdapterView<?> av, int i) {
        String fileName = ((FileEntry) av.getItemAtPosition(i)).getName();
        String absPath = currentDir.getAbsolutePath() + File.separator + fileName;
        File sel = new File(absPath);

        // Handle user's behaviours on that file
        // If he clicked on folder, we must move deeper
        if (!sel.canRead()) {
            Toast.makeText(context, "Access denied!!!", Toast.LENGTH_SHORT).show();
        } else if (sel.isDirectory()) {
            // remember current directory
            currentDir = sel;

            // Load new directory and apply filter by extension
            String filterString = currentFilterName();
            loadDirectory(currentDir, filterString);

            if (showingStorages) {
                setTitle("Storages");
            } else {
                setTitle(currentDir.getPath());
            }
        } else if (sel.isFile()) {
            EditText vEditText = (EditText) dialog.findViewById(R.id.fileName);
            vEditText.setText(fileName);
            setTitle(fileName);
        }

    }

    // dialog control
    public void show2() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public File getCurrentDir() {
        return currentDir;
    }

    /**
     * Only FOLDER_SAVE_DATA yields directories, from Context.getExternalFilesDirs(null), whose
     * entries can be null for unavailable storage; callers check each entry.
     */
    File[] getStorageDirs() {
        if (mode == FileSelectorMode.FOLDER_SAVE_DATA) {
            File[] fs = context.getExternalFilesDirs(null);
            return fs;
        }
        return null;
    }

    /**
     * Returns the name field's text, which every list click clears and a file click fills.
     */
    public String getFileName() {
        EditText e = (EditText) dialog.findViewById(R.id.fileName);
        return e.getText().toString();

    }

    /**
     * Prefix match on path strings against each non-null storage directory; false when
     * unrestricted or outside FOLDER_SAVE_DATA.
     */
    public boolean isInStorage(String path) {
        if (unrestricted) {
            return false;
        }
        File[] dirs = getStorageDirs();
        if (dirs == null) {
            return false;
        }
        for (File d : dirs) {
            if (d != null && path.startsWith(d.toString())) {
                return true;
            }
        }
        return false;
    }
}
