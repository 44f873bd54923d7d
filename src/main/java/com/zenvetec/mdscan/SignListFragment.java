/*
 * Lists the stored signature image files and lets the user select them, share them, delete them,
 * draw a new one or import images from other apps. The list adapter is rebuilt in onResume, so
 * code that can run before the first resume checks it for null. Actions that change files call
 * adapter.reload, and changes to the selection call refresh, so the menu (share and delete show
 * only with a selection) follows the state. Results from the image picker, the drawing screen and
 * the pen helper all arrive in onActivityResult, which onScanResult also forwards to.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SignListFragment extends ScannerFragment {
    /**
     * Set by setupSwipeUndo when a list view exists, and left null when there is none.
     */
    private SwipeUndoHelper swipeUndo = null;
    /**
     * Created anew in onResume; confirmDeleteAll, shareSigns and the menu code use it without a
     * null check.
     */
    FileListAdapter adapter;

    private void confirmDeleteAll() {
        // With nothing selected no dialog is shown at all.
        if (adapter.hasSelection() == false) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String text = getString(R.string.askdeletesfiles) ;
        final String yes = getString(R.string.yes);
        final String no = getString(R.string.no);

        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The selection is read when the user confirms, not when the dialog
                        // opened.
                        ArrayList<String> l = adapter.getSelectedPaths();
                        for (String s : l)
                        {
                            final File f= new File(s);
                            // The result of delete is ignored, so a file that cannot be removed
                            // simply shows up again after the reload.
                            f.delete();
                        }
                        // Reload first so refresh rebuilds the menu against the files that are
                        // left.
                        adapter.reload();
                        refresh();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Multiple selection is allowed; the result comes back to onActivityResult under requestCodeM.
     */
    private void pickImages(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        AppUtils.startFragmentForResultCompat(this, Intent.createChooser(intent, getActivity().getString(R.string.selectpng)), AppEnvironment.requestCodeM);
    }

    /**
     * Imports every item and reloads at most once, and only when at least one import worked: with
     * three items of which one fails, the list reloads once.
     */
    private void handleClipData(ClipData clipData) {
        boolean changed = false;
        final int items = clipData.getItemCount();
        for (int i=0; i<items; i++) {
            ClipData.Item clip = clipData.getItemAt(i);
            boolean success = importImage(clip.getUri());
            if (success) {
                changed = true;
            }
        }
        if (changed && adapter != null) adapter.reload();
    }

    private void handleIncomingIntent(Intent intent) {
        // A multi-image pick arrives as ClipData; a single image may come only as the intent's
        // data Uri.
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            handleClipData(clipData);
        } else if (importImage(intent.getData())) {
            if (adapter != null) adapter.reload();
        }
    }

    /**
     * Returns true only when the copy finished without throwing; any exception while opening or
     * copying gives false.
     */
    private boolean importImage(Uri urlIn) {
        final String displayName = AppUtils.getDisplayName(getActivity(), urlIn);
        String outName;
        // The check is case-insensitive, so "Sign.PNG" counts as PNG; any other name, including
        // one with no extension, gets a JPG name.
        final boolean isPng = displayName.toLowerCase().endsWith(".png");

        if (isPng) {
            outName = SignatureFiles.nextFreePngName(getActivity());
        } else {
            outName = SignatureFiles.nextFreeJpgName(getActivity());
        }
        boolean success;
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(urlIn);

            // MODE_PRIVATE writes into the app's private files directory and replaces a file with
            // the same name.
            OutputStream out = getActivity().openFileOutput(outName,
                    Context.MODE_PRIVATE);

            AppUtils.copyStream(in, out);
            success = true;
        } catch (Exception e){
            success = false;
        }
        return success;
    }

    /**
     * Copies each selected file to the docs path under its own name and shares those copies as
     * content Uris; a copy that is missing or empty is left out.
     */
    private void shareSigns() {
        ArrayList<String>  selPaths = adapter.getSelectedPaths();
        int n = selPaths.size();
        if (n == 0) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i=0; i<n; i++) {
            String path = selPaths.get(i);
            String shareName = (new File(path)).getName();
            String shareFilePath = AppUtils.getDocsFilePath(getActivity(), shareName);
            AppUtils.copyFile(path, shareFilePath);
            File tmpFile = new File(shareFilePath);
            // Only copies that exist and hold at least one byte go into the share list.
            if (tmpFile.exists() && tmpFile.length() > 0) {
                final Uri fileUri = AppUtils.getFileUri(getActivity(), tmpFile);
                uris.add(fileUri);
            }
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Signes.");
        shareIntent.setType("image/png");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The send intent is started even if no copy made it into the list.
        startActivity(shareIntent);
    }

    private void refresh() {
        notifyActivityUpdate();
    }

    /**
     * Tries the pen editor first and opens NewSignActivity (requestCodeP) only when
     * SPenHelper.launchPen returns false.
     */
    private void addSign() {
        if (SPenHelper.launchPen(getActivity(), true, 1.0f) == false) {
            Intent intent= new Intent(getActivity(), NewSignActivity.class);
            AppUtils.startFragmentForResultCompat(this, intent, AppEnvironment.requestCodeP);
        }
    }

    /**
     * index is a position in the list from listSignatureFiles, read again when the user confirms.
     */
    void confirmDeleteOne(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String text = getString(R.string.askdeleteonescan) + " ?";
        final String yes = getString(android.R.string.yes);
        final String no = getString(android.R.string.no);

        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<String> sigPaths = SignatureFiles.listSignatureFiles(getActivity());
                        final String path = sigPaths.get(index);
                        File f= new File(path);
                        f.delete();
                        adapter.reload();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs from onActivityCreated. A long click asks to delete that one file, and returning null
     * means no undo step is offered; swiping stays off unless the swipe-to-delete setting is on.
     */
    void setupSwipeUndo() {
        ListView listView = getListView();

        if (listView != null)
        {
            swipeUndo = new SwipeUndoHelper(listView, new SwipeUndoHelper.UndoCallback() {
                @Override
                public SwipeUndoHelper.UndoAction onItemLongClick(AbsListView parent, int position) {

                    // The adapter's item id is used as the index into the signature file list.
                    final int index = (int)adapter.getItemId(position);

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {confirmDeleteOne(index);}
                    });
                    return null;
                }
            }, SwipeUndoHelper.UndoMode.SINGLE_UNDO);
            swipeUndo.setSwipeDisabled( !SettingsPrefs.isSwipeToDel(getActivity()) );
        }
        else swipeUndo = null;
    }

    /**
     * Returns true for the four handled ids; false lets onOptionsItemSelected fall back to super.
     */
    @Override
    public boolean onOptionsItemSelected2(int id) {
        switch (id) {
            case R.id.share:
                shareSigns();
                return true;
            case R.id.delete:
                confirmDeleteAll();
                return true;
            case R.id.add_sign:
                addSign();
                return true;
            case R.id.load:
                pickImages();
                return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {

        if (menu == null)return;
        // Share and delete make sense only on a selection, so both are hidden while nothing is
        // selected.
        boolean fchd = adapter.hasSelection();

        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            item.setVisible(fchd);
        }
        item = menu.findItem(R.id.delete);
        if (item != null) {
            item.setVisible(fchd);
        }
    }

    @Override
    public int getMenuId() { return R.menu.edit_sign_tbar; }

    @Override
    public int getTitleId() {
        return R.menu.edit_sign;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupSwipeUndo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checks run in order: picker result, drawing result, then the pen helper, which is
        // consulted only when neither code matched with RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == AppEnvironment.requestCodeM) {
            handleIncomingIntent(data);
        } else if (requestCode == AppEnvironment.requestCodeP && resultCode == Activity.RESULT_OK) {
            if (adapter != null) {
                adapter.reload();
                refresh();
            }
        } else if (SPenHelper.handleActivityResult(getActivity(), requestCode, resultCode, data)) {
            if (adapter != null) {
                adapter.reload();
                refresh();
            }
            // Runs even when no adapter exists yet.
            refresh();
        } else  {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addMenuItems(menu, inflater);
        // Refresh after adding the items so their visibility matches the current selection.
        refresh();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each click toggles the row; refresh updates the share and delete items.
        adapter.toggleSelection(position);
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onOptionsItemSelected2(item.getItemId()))return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on every resume picks up files added or removed while the fragment was
        // paused.
        adapter = new FileListAdapter(getActivity());
        setListAdapter(adapter);
        refresh();
    }

    @Override
    public int getIconId() {
        return R.menu.edit_sign_abar;
    }

    @Override
    public void onScanResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        // Scan results follow the same path as ordinary activity results.
        onActivityResult(requestCode, resultCode, data);
    }

}
