/*
 * Shows the scan folders as a tree: an All entry at the top, one entry per folder under it,
 * ordered by the stored SortMode, and, in single-pane layout, one child entry per scan. Clicks
 * reach c, which passes the picked entry's uuids to the hosting activity's StatusListener. g and a
 * record the entry in selectedFolder and selectedNode and show a popup menu whose items, like the
 * options menu, go through onOptionsItemSelected2 to create, rename, delete, move or re-sort
 * folders. onCreateView builds the tree once, and rebuildTree replaces it after a sort change.
 */
package com.zenvetec.mdscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import s6.b_2;

public class FoldersFragment2 extends DocumentScanFragment
        implements b_2.b_3, b_2.c, s6.a_2 {
    /**
     * The view returned by treeView.l(); kept so rebuildTree can remove the old one from
     * tree_container and the rename dialog can invalidate it.
     */
    private View treeLayout = null;
    com.calroren.treeview.view.a_2  treeView;
    /**
     * Set in onAttach only when the activity implements StatusListener and cleared in onDetach;
     * while it is null, c and selectFolder report nothing.
     */
    StatusListener callbacks = null;
    /**
     * Set in onCreateView when the activity has a documents_list view; when true, buildTree adds
     * no scan entries and the two-pane menu is used.
     */
    boolean twoPane = false;

    /**
     * Stored through SettingsPrefs; buildTree maps DATE to newest first, DATE_DES to oldest first,
     * NAME and NAME_DES to title order, and NO to the order listFolders returns.
     */
    enum SortMode {NO, DATE, DATE_DES, NAME, NAME_DES};

    /**
     * The All entry, kind 0. buildTree adds every folder entry under it, and onCreateView and
     * rebuildTree must recreate it before buildTree runs.
     */
    b_2 rootNode;
    /**
     * selectedFolder and selectedNode are set together by g and a when a popup is shown, and the
     * menu actions read them; they are not cleared after an action.
     */
    r6.b_2 selectedFolder = null;
    b_2 selectedNode = null;

    /**
     * Returns false without a selection; for a folder that FolderUtils reports as non-empty it
     * also shows a cancelable message dialog, so callers only need to return.
     */
    private boolean canDeleteSelected() {
        // return false if we cannot delete the selected Folder

        if (selectedFolder == null) return false;
        String uuid = selectedFolder.c;

        if (FolderUtils.isFolderEmpty(getActivity(), uuid) == false) {
            // display "cannot delete folder" dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.cantdeletenotemptyfolder))
                    .setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();

            return false;
        }

        return true;
    }

    private void deleteSelectedFolder() {
        if (selectedFolder == null) return;

        if (canDeleteSelected() == false) return;

        // Storage is deleted first; the tree entry is only removed once that call returns.
        FolderUtils.deleteFolder(getActivity(), selectedFolder.c);

        // remove & destroy tree node(s)
        treeView.o(selectedNode);
    }

    // Add Node for each scan in a folder
    final void addScanNodes(b_2 fnode, String uuid) {
        // Each subfolder of the folder is taken as one scan; its entry is kind 2 and carries both
        // the folder uuid and the scan uuid, which c passes on to onDocumentSelected.
        ArrayList<String> docs = FolderUtils.listSubfolders(getContext(), uuid);
        for (String docuuid : docs) {
            String title = ScanDocument.getDocumentTitle(getActivity(), uuid, docuuid);
            b_2 doc = new b_2(new r6.b_2(R.drawable.scan, title, uuid, docuuid, 2));
            doc.t(this);
            fnode.a(doc);
        }
    }

    /**
     * Adds folder entries to the rootNode field, not to root, so rootNode must already exist; both
     * callers create it first. Returns the folder entry matching the default opened folder
     * preference, or null when none matches.
     */
    private b_2 buildTree(b_2 root) {
        // build folders node
        b_2 ReopenNode = null;
        ArrayList<String> dirs = FolderUtils.listFolders(getContext());

        // sort folders according to the Preferences
        Comparator folderNameComparator = null;

        // There is no case for NO, so the comparator stays null and the folders keep the order
        // listFolders returns.
        switch (SettingsPrefs.getFoldersSort(getContext())) {
            case DATE:
                folderNameComparator = new NewestFirstComparator(getContext());
                break;
            case DATE_DES:
                folderNameComparator = new OldestFirstComparator(getContext());
                break;
            case NAME:
                folderNameComparator = new NameComparator(getContext());
                break;
            case NAME_DES:
                folderNameComparator = new NameDescComparator(getContext());
                break;
        }

        if (folderNameComparator != null) {
            Collections.sort(dirs, folderNameComparator);
        }

        // An empty value means no folder is reopened; see the isEmpty check below.
        String RestoreFolder = SettingsPrefs.getDefaultOpenedFolder(getContext());  // open the folder specified in the Preferences

        for (String uuid : dirs) {
            String title = FolderUtils.getFolderTitle(getContext(), uuid);

            int nd =  FolderUtils.listSubfolders(getContext(),uuid).size();
            // The label is the title followed by the count and the R.string.scans word in
            // parentheses, e.g. a folder with 4 subfolders shows 4 before that word. The same
            // format is built in showNewFolderDialog, showRenameDialog, refreshFolderLabel and for
            // the All entry, so a change must be made in each of them.
            String fulltitle = title + " (" + Integer.toString(nd)+ " " + getContext().getString(R.string.scans) + ")";

            int icon = FolderUtils.getIconResId(getContext(), AppEnvironment.getProjectsDir(getContext()) + "/" + uuid);
            // A result of 0 means the folder has no custom icon resource, so the default folder
            // icon is used.
            if (icon == 0) icon = R.drawable.folder;

            b_2 fnode = new b_2(new r6.b_2(icon, fulltitle, uuid, "", 1));
            fnode.t(FoldersFragment2.this);

            // Add Node for each scan in the folder
            // for 2 pane layout, the scan nodes are added when clicking folder
            if (twoPane == false) {
                addScanNodes(fnode, uuid);
            }

            rootNode.a(fnode);

            if (!RestoreFolder.isEmpty()  && RestoreFolder.compareTo(uuid) == 0) {
                ReopenNode = fnode;
            }
        }

        // root gets rootNode only after every folder entry has been added to it.
        root.b(rootNode);

        return ReopenNode;
    }

    /**
     * Needs a non-null selectedFolder; onOptionsItemSelected2 checks this before calling. The
     * selected folder is dropped from the choices, so the picked position refers to the shortened
     * list, and its old index goes to FolderPickListener with it. Example: folders A, B, C with B
     * selected give uuid0index 1 and choices A, C; picking C yields position 1 with excludeIndex
     * 1.
     */
    private void showMoveDialog() {
        String uuid0 = selectedFolder.c;
        ArrayList<String> dirs = FolderUtils.listFolders(getActivity());

        // Stays -1 when the uuid is null or not listed, and then no entry is removed.
        int uuid0index = -1;
        // Only the last path segment is compared with the listFolders entries; a uuid without a
        // slash is used whole.
        String uuid0name = uuid0;
        if (uuid0 != null) {
            String [] parts = uuid0.split("/");
            if (parts != null && parts.length > 0) {
                uuid0name = parts[parts.length - 1];
            }

            uuid0index = dirs.indexOf(uuid0name);
            if (uuid0index != -1) dirs.remove(uuid0index);
        }

        int len = dirs.size();
        CharSequence[] cs = new CharSequence[len];
        for (int i = 0; i < len; i++) {
            cs[i] = FolderUtils.getFolderTitle(getActivity(), dirs.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the dialog title
        builder.setTitle(R.string.selectfoldername)
                .setItems(cs, new FolderPickListener(this, uuid0index));

        builder.show();
    }

    /**
     * The folder is created under the name from nextCustomFolderName, computed before the dialog
     * shows, with the typed text only as its title; unlike rename, an empty title is passed on
     * unchanged.
     */
    private void showNewFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.newfolder));

        // Set up the input
        final EditText input = new EditText(getActivity());

        final String defaultName = FolderUtils.nextCustomFolderName(getActivity());
        input.setText(defaultName);

        builder.setView(input);

        // Set up the buttons

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String title = input.getText().toString();
                final String uuid = FolderUtils.createFolder(getActivity(), defaultName, title);

                // build node
                    String ftitle = FolderUtils.getFolderTitle(getContext(), uuid);
                    int nd = FolderUtils.listSubfolders(getContext(), uuid).size();
                    String fulltitle = ftitle + " (" + Integer.toString(nd) + " " + getContext().getString(R.string.scans) + ")";

                    // New entries always get the default folder icon and are not sorted here; the
                    // sort order is only applied when buildTree runs again.
                    b_2 fnode = new b_2(new r6.b_2(R.drawable.folder, fulltitle, uuid, "", 1));
                    fnode.t(FoldersFragment2.this);
                    treeView.e(rootNode, fnode);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nop
            }
        });

        builder.show();
    }

    private void showRenameDialog()
    {
        if (selectedFolder == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.rename));

        // Set up the input
        final EditText input = new EditText(getActivity());

        // For kind 0, the All entry, the prefilled text is R.string.all rather than a stored
        // folder title.
        String oldTitle = (selectedFolder.e == 0) ? getActivity().getString(R.string.all)
                : FolderUtils.getFolderTitle(getActivity(), selectedFolder.c);

        input.setText(oldTitle);

        builder.setView(input);

        // Set up the buttons

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString();
                if (title.length() == 0) {
                    // Empty input is saved as the platform untitled string instead.
                    title = getActivity().getString(android.R.string.untitled);
                }

                FolderUtils.saveFolderTitle(getActivity(), selectedFolder.c, title);

                // The title is read back after saving so the label shows what FolderUtils stored.
                final String ftitle = FolderUtils.getFolderTitle(getContext(),  selectedFolder.c);
                int docscount = FolderUtils.listSubfolders(getContext(),  selectedFolder.c).size();
                final String fulltitle = ftitle + " (" + Integer.toString(docscount)+ " " + getContext().getString(R.string.scans) + ")";

                // The stored label and the already shown TextView are both updated, because the
                // tree is not rebuilt after a rename.
                selectedFolder.b = fulltitle;

                final TextView nameView = (TextView) selectedNode.n().f().findViewById(R.id.node_value);
                if (nameView != null) {
                    nameView.setText(fulltitle);
                }

                selectedNode.v(selectedFolder);

                treeLayout.invalidate();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nop
            }
        });

        builder.show();
    }

    private  void  toggleSortByDate() {
        // The first press sets DATE (newest first); pressing again while DATE is active switches
        // to DATE_DES, and from any other mode it starts at DATE. The tree is rebuilt so buildTree
        // reapplies the order.
        SortMode mode = SortMode.DATE;
        if (SettingsPrefs.getFoldersSort(getContext()) == SortMode.DATE)
            mode = SortMode.DATE_DES;

        SettingsPrefs.setFoldersSort(getContext(), mode);
        rebuildTree();
    }

    private void  toggleSortByName() {
        // Same toggle as toggleSortByDate: NAME, then NAME_DES on a second press, back to NAME
        // from any other mode.
        SortMode mode = SortMode.NAME;
        if (SettingsPrefs.getFoldersSort(getContext()) == SortMode.NAME)
            mode = SortMode.NAME_DES;

        SettingsPrefs.setFoldersSort(getContext(), mode);
        rebuildTree();
    }

    private void clearSort() {
        // Returns early without a rebuild when sorting is already off.
        if (SettingsPrefs.getFoldersSort(getContext()) == SortMode.NO) return;

        SettingsPrefs.setFoldersSort(getContext(), SortMode.NO);
        rebuildTree();
    }

    private void updateAllNodeLabel() {
        String fds = getContext().getString(R.string.all);
        String txt = Integer.toString(FolderUtils.listSubfolderPaths(getContext()).size());
        String scans = getContext().getString(R.string.scans);

        // The All entry's count covers every scan path from listSubfolderPaths, not just one
        // folder.
        final  r6.b_2 node =  (r6.b_2) rootNode.m();
        int docscount = FolderUtils.listSubfolderPaths(getContext()).size();
        String FullTitle = getContext().getString(R.string.all) + " (" + Integer.toString(docscount)+ " " + getContext().getString(R.string.scans) + ")" ;
        node.b = FullTitle;

        final TextView nameView = (TextView) rootNode.n().f().findViewById(R.id.node_value);
        if (nameView != null) {
            nameView.setText(FullTitle);
        }
    }

    /**
     * Recomputes one folder entry's label from storage and hides its arrow when the folder holds
     * no scans; INVISIBLE keeps the arrow's space in the layout. Example: after the last scan
     * leaves a folder, the count reads 0 and the arrow disappears.
     */
    final void  refreshFolderLabel(b_2 fnode) {
        String uuid = ((r6.b_2) fnode.m()).c;
        r6.b_2 node = ((r6.b_2) fnode.m());

        int docscount = FolderUtils.listSubfolders(getContext(), uuid).size();
        String FullTitle = FolderUtils.getFolderTitle(getContext(), uuid) + " (" + Integer.toString(docscount)+ " " + getContext().getString(R.string.scans) + ")" ;
        node.b = FullTitle;

        View nodeView = fnode.n().f();
        final TextView nameView = (TextView) nodeView.findViewById(R.id.node_value);
        if (nameView != null ) nameView.setText(FullTitle);

        final View pic = nodeView.findViewById(R.id.arrow_icon);
        if (pic != null ) pic.setVisibility(docscount == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Repeats onCreateView's tree construction but first removes the previous treeLayout from the
     * activity's tree_container, so it needs the fragment's view attached. The selection fields
     * keep pointing at entries of the old tree.
     */
    private void rebuildTree() {
        b_2 root = b_2.r();

        rootNode = new b_2(new r6.b_2(R.drawable.allfolder,
                getContext().getString(R.string.all) + " (" +
                        Integer.toString(FolderUtils.listSubfolderPaths(getContext()).size()) + " " +
                        getContext().getString(R.string.scans) + ")", "", "", 0))
                .w(new r6.a_2(getActivity()));
        rootNode.t(this);
        b_2 ReopenNode = buildTree(root);

        // remove the old tree layout from the container
        ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.tree_container);
        container.removeView(treeLayout);

        treeView = new com.calroren.treeview.view.a_2(getActivity(), root);
        treeView.r(true);
        treeView.x(true);
        treeView.s(R.style.TreeNodeStyleCustom);
        treeView.u(this);
        treeView.v(this);
        treeView.w( r6.a_2.class);
        treeLayout = treeView.l();
        container.addView(treeLayout);

        treeView.y(false);

        // rootNode is passed to treeView.j before the reopened folder entry, if any.
        treeView.j(rootNode);
        if (ReopenNode != null) {
            treeView.j(ReopenNode);
        }
    }

    /**
     * Shared by the options menu and both popups; returns true when the action is fully handled.
     * The sort items act and still return false, so onOptionsItemSelected also passes them to
     * super. Move without a selection returns false and does nothing.
     */
    @Override
    public boolean onOptionsItemSelected2(int id) {
        boolean bHandled = true;

        switch (id) {
            case R.id.new_folder:
                showNewFolderDialog();
                break;
            case R.id.delete:
                deleteSelectedFolder();
                break;
            case R.id.rename:
                showRenameDialog();
                break;
            case R.id.move_to_folder:
                if (selectedFolder == null) {
                    bHandled = false;
                    break;
                }
                showMoveDialog();
                break;
            // the sort items are reported as not handled
            case R.id.sort_folder_date_modif:
                toggleSortByDate();
                bHandled = false;
                break;
            case R.id.sort_folder_name:
                toggleSortByName();
                bHandled = false;
                break;
            case R.id.sort_folder_no:
                clearSort();
                bHandled = false;
                break;
            default:
                bHandled = false;
                break;
        }

        return bHandled;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
    }

    @Override
    public boolean g(b_2 node, Object val) {
        // Values that are not r6.b_2 are ignored and reported as not handled.
        if (!(val instanceof r6.b_2)) return false;

        selectedFolder = (r6.b_2) val;
        selectedNode = node;

        PopupMenu popup = new PopupMenu(getContext(), selectedNode.n().f());
        // Kind 2, a scan entry, gets the document menu; every other kind gets the folder menu.
        popup.inflate(
                selectedFolder.e == 2 ?
                        R.menu.folders_context_doc
                :
                        R.menu.folders_context
        );

        Menu m = popup.getMenu();
        // The common folder is recognised only by its icon resource, so it keeps Rename but loses
        // Delete.
        if (selectedFolder.e == 0) {
            // for the All folder, do not propose Rename & Delete
            m.removeItem(R.id.rename);
            m.removeItem(R.id.delete);
        } else if (selectedFolder.a == R.drawable.commonfolder) {
            // same for the common folder
            m.removeItem(R.id.delete);
        }

        popup.setOnMenuItemClickListener(new  PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (onOptionsItemSelected2(id) == false) return false;
                return true;
            }
        });

        popup.show();

        return true;
    }

    public boolean isFolderTree() {
        return true;
    }

    /**
     * Same popup as g, but anchored to the passed view v instead of the entry's own view, and with
     * no result.
     */
    @Override
    public  void  a(b_2 node, View v, Object val) {
        if (!(val instanceof r6.b_2)) return ;

        selectedFolder = (r6.b_2) val;
        selectedNode = node;

        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.inflate(
                selectedFolder.e == 2 ?
                        R.menu.folders_context_doc
                        :
                        R.menu.folders_context
        );

        Menu m = popup.getMenu();
        if (selectedFolder.e == 0) {
            // for the All folder, do not propose Rename & Delete
            m.removeItem(R.id.rename);
            m.removeItem(R.id.delete);
        } else if (selectedFolder.a == R.drawable.commonfolder) {
            // same for the common folder
            m.removeItem(R.id.delete);
        }

        popup.setOnMenuItemClickListener(new  PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (onOptionsItemSelected2(id) == false) return false;
                return true;
            }
        });

        popup.show();
    }

    // tree Listener
    @Override
    public void  c(b_2 node, Object val) {
        // Kind 0 reports an empty uuid for All, kind 1 the folder uuid, kind 2 the folder and scan
        // uuids; other kinds, and any call while callbacks is null, do nothing.
        if (!(val instanceof r6.b_2)) return ;

        r6.b_2 data = (r6.b_2) val;

        if (callbacks != null) {
            switch(data.e) {
                case 0: // All
                    callbacks.onFolderSelected("");
                    break;
                case 1: // Folder: get the contents
                    callbacks.onFolderSelected(data.c);
                    break;
                case 2: // Single Doc
                    callbacks.onDocumentSelected(data.c, data.d);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getIconId() {
        return 0;
    }

    /**
     * Updates the All count, then each direct child of rootNode; those are folder entries, since
     * buildTree and showNewFolderDialog only add folders there.
     */
    public void refreshFolderLabels() {
        updateAllNodeLabel();

        // Update the Documents label (# of scans)
        List<b_2> nodes = rootNode.f();
        for (b_2 node : nodes) {
            refreshFolderLabel(node);
        }
    }

    @Override
    public void handleResult(Fragment Fragment, int requestCode, int value, Intent data) {

    }

    @Override
    public int getTitleId() {
        return twoPane  ? R.menu.folders_two_pane : R.menu.folders;
    }

    @Override
    public  int getMenuId() {
        return twoPane  ? R.menu.folders_two_pane : R.menu.folders;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Unhandled ids, including the sort items, fall back to the superclass.
        if (onOptionsItemSelected2(id) == false) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * docnbr 0 selects All. Any other value is a 1-based index into the folders, e.g. 3 picks
     * folder index 2. Out-of-range values are ignored.
     */
    public void selectFolder(int docnbr) {
        if (callbacks != null) {
            if (docnbr == 0) { //All Files
                callbacks.onFolderSelected("");
            } else {
                // The folders in directory order, as the move tasks count them, not the sorted tree.
                ArrayList folders = FolderUtils.listFolders(getActivity());
                // With 3 folders, docnbr 3 passes (3 <= 2 is false) and reads index 2, while
                // docnbr 4 stops here because 3 <= 3.
                if (folders.size() <= docnbr - 1) return;

                callbacks.onFolderSelected((String) folders.get(docnbr - 1));
            }
        }
    }

    /**
     * Walks rootNode's children and their children; only kind 2 entries whose stored title differs
     * from the current one are relabelled, so unchanged scans cost only the title lookup.
     */
    public void  refreshDocumentTitles() {
        // Update the Scan labels
        List<b_2> nodes = rootNode.f();

        for (b_2 node : nodes) {
            List<b_2> docs = node.f();

            // Update the docs labels
            for (b_2 doc : docs) {
                r6.b_2 data = (r6.b_2) doc.m();
                if (data.e != 2) continue;
                String title = ScanDocument.getDocumentTitle(getActivity(), data.c, data.d);
                if (title.compareTo(data.b) != 0) {
                    data.b = title;
                    final View v = doc.n().f();
                    final TextView nameView = (TextView) v.findViewById(R.id.node_value);
                    if (nameView != null ) nameView.setText(title);
                    doc.v(data);
                }
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The passed Context is replaced by getActivity(); callbacks stay null when the activity
        // does not implement StatusListener.
        activity = getActivity();
        if (activity instanceof StatusListener) {
            callbacks = (StatusListener) activity;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Update the nodes
        List<b_2> nodes = rootNode.f();
        // Only the direct children of rootNode get y(); the All entry and the scan entries are not
        // visited.
        for (b_2 node : nodes) {
            node.y();
        }
    }

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        populateMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.cust_fragment_folders_tree, container, false);

        ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.tree_container);

        // twoPane must be known before buildTree, which reads it; it is decided by looking for
        // documents_list in the activity, not in this fragment's layout.
        View frag = getActivity().findViewById(R.id.documents_list);
        if (frag != null) {
            // two pane layout: the document list is shown in the same Activity.
            twoPane = true;
        } else {
            twoPane = false;
        }

        b_2 root = b_2.r();

        rootNode = new b_2(new r6.b_2(R.drawable.allfolder,
                getContext().getString(R.string.all) + " (" +
                Integer.toString(FolderUtils.listSubfolderPaths(getContext()).size()) + " " +
                getContext().getString(R.string.scans) + ")", "","", 0))
                .w(new r6.a_2(getActivity()));
        rootNode.t(this);
        b_2 ReopenNode = buildTree(root);

        treeView = new com.calroren.treeview.view.a_2(getActivity(), root);
        treeView.r(true);
        treeView.x(true);
        treeView.s(R.style.TreeNodeStyleCustom);
        treeView.u(this);
        treeView.v(this);
        treeView.w( r6.a_2.class);
        treeLayout = treeView.l();
        vg.addView(treeLayout);

        treeView.y(false);

        treeView.j(rootNode);
        if (ReopenNode != null) {
            treeView.j(ReopenNode);
        }

        // On restore, non-empty saved tState text is passed to treeView.q after the tree is built,
        // and the scan titles are refreshed.
        if (savedInstanceState != null) {
            String treestate = savedInstanceState.getString( "tState");
            if (TextUtils.isEmpty(treestate) == false) {
                treeView.q(treestate);
            }

            refreshDocumentTitles();
        }

        // In two-pane layout the All selection is reported to the activity at once; nothing is
        // reported if callbacks is null.
        if (twoPane) {
            // Update the Folder selection
            selectFolder(0);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detaching, no selection reaches the old activity.
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on rootNode from onCreateView, which runs before onResume.
        refreshDocumentTitles();
    }

    /**
     * Raw Comparator over folder uuid strings; each compare casts both arguments to String. The
     * Context is kept for the title and directory lookups.
     */
    abstract class FolderComparator implements Comparator {
        protected Context context;

        public FolderComparator(Context c) {
            context = c;
        }
    }

    class NewestFirstComparator extends FolderComparator {
        public NewestFirstComparator(Context c) {
            super(c);
        }

        /**
         * Orders by the last-modified time of the folder under the projects directory, larger
         * first; File.lastModified gives 0 for a missing folder, so it sorts last. Example: times
         * 100 and 200 return 1, placing uuid2 first.
         */
        public int compareNewestFirst(String uuid1, String uuid2) {
            File file1 = new File(AppEnvironment.getProjectsDir(context), uuid1);
            File file2 = new File(AppEnvironment.getProjectsDir(context), uuid2);

            long date1 = file1.lastModified();
            long date2 = file2.lastModified();

            if (date1 < date2) return 1;
            if (date1 > date2) return -1;

            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareNewestFirst((String) lhs, (String) rhs);
        }
    }

    class OldestFirstComparator extends FolderComparator {
        public OldestFirstComparator(Context c) {
            super(c);
        }

        /**
         * Reverse of compareNewestFirst: times 100 and 200 return -1, placing uuid1 first, and a
         * missing folder, time 0, sorts first.
         */
        public int compareOldestFirst(String uuid1, String uuid2) {
            File file1 = new File(AppEnvironment.getProjectsDir(context), uuid1);
            File file2 = new File(AppEnvironment.getProjectsDir(context), uuid2);

            long date1 = file1.lastModified();
            long date2 = file2.lastModified();

            if (date1 > date2) return 1;
            if (date1 < date2) return -1;

            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareOldestFirst((String) lhs, (String) rhs);
        }
    }

    class NameComparator extends FolderComparator {
        public NameComparator(Context c) {
            super(c);
        }

        /**
         * String.compareTo orders by UTF-16 code units and is case-sensitive, so Zoo sorts before
         * apple.
         */
        public int compareNames(String uuid1, String uuid2) {
            String name1 = FolderUtils.getFolderTitle(context, uuid1);
            String name2 = FolderUtils.getFolderTitle(context, uuid2);
            return name1.compareTo(name2);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareNames((String) lhs, (String) rhs);
        }
    }

    class NameDescComparator extends FolderComparator {
        public NameDescComparator(Context c) {
            super(c);
        }

        /**
         * Negates the ascending comparison, so equal titles still compare as 0 and keep their
         * order, as Collections.sort is stable.
         */
        public int compareNamesDescending(String uuid1, String uuid2) {
            String name1 = FolderUtils.getFolderTitle(context, uuid1);
            String name2 = FolderUtils.getFolderTitle(context, uuid2);
            return - name1.compareTo(name2);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareNamesDescending((String) lhs, (String) rhs);
        }
    }

}
