/*
 * Shows the stored signature images in a list backed by SignAdapter and drives every change to
 * them from menu actions and activity results. Adding a signature goes through ScanHelper capture
 * or NewSignActivity. Importing copies picked images into app-private files, and sharing copies
 * each file to a share path before sending them together. Deleting works on all files or on a
 * swiped one, always behind a confirmation dialog. Each path that changes files ends by reloading
 * the adapter, so the list and the visibility of the share and delete items follow the files on
 * disk.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class SignListFragment extends BaseListFragment {
    SignAdapter adapter;

    private SwipeUndoHelper undoHelper = null;

    @Override
    public int getOptionsMenuId() {
        return R.menu.edit_sign;
    }

    @Override
    public int getToolbarMenuId() {
        return R.menu.edit_sign_tbar;
    }

    @Override
    public int getActionBarMenuId() {
        return R.menu.edit_sign_abar;
    }

    @Override
    public void E() {
        super.E();

        // The adapter must exist before refreshSignList runs, since later callbacks such as a_ and
        // shareSigns use it without a null check.
        adapter = new SignAdapter(o());

        a(adapter);
        refreshSignList();
    }

    /**
     * Imports every item of a multi-selection, then reloads the adapter once, and only if at least
     * one copy succeeded.
     */
    private void importClipData(ClipData clip) {
        int cnt = clip.getItemCount();
        boolean imported = false;
        for (int i = 0; i < cnt; i++) {
            ClipData.Item item = clip.getItemAt(i);
            if (importFromUri(item.getUri())) {
                imported = true;
            }
        }
        if (imported && (adapter != null)) {
            adapter.reload();
        }
    }


    /**
     * Copies one picked image into a new app file and returns false on any failure, including a
     * failure to open the source or to create the target.
     */
    private boolean importFromUri(Uri uri) {
        boolean imported;

        String fname = FileUtils.getFileName(o(), uri);
        // The extension of the source name picks the naming scheme: "photo.PNG" keeps a PNG name
        // because the check is case-insensitive, and anything else, such as "photo.jpg", gets a
        // generic image name.
        if (fname.toLowerCase().endsWith(".png")) {
            fname = SignStorage.newPngFileName(o());
        } else {
            fname = SignStorage.newImageFileName(o());
        }

        try {
            InputStream is = o().getContentResolver().openInputStream(uri);
            FileOutputStream fout = o().openFileOutput(fname, 0);
            FileUtils.copyStream(is, fout);
            imported = true;
        } catch (Exception e) {
            imported = false;
        }

        return imported;
    }

    private void handlePickedData(Intent data) {
        // ClipData, which carries multiple selections, is read only on API 18 and above; without
        // clip data the single Uri in getData is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                importClipData(clip);
                return;
            }
        }

        // older API
        if (importFromUri(data.getData()) && (adapter != null)) {
            adapter.reload();
        }
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // The order of the checks matters. A picker result that is not OK is not consumed here and
        // falls through to the ScanHelper check, and then to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.PICK_IMAGES) {
            handlePickedData(data);
        } else if (requestCode == RequestCodes.NEW_SIGN && resultCode == Activity.RESULT_OK) {
            if (adapter != null) {
                adapter.reload();
                refreshSignList();
            }
        } else if (ScanHelper.handleActivityResult(o(), requestCode, resultCode, data)) {
            if (adapter != null) {
                adapter.reload();
                refreshSignList();
            }
            // refreshSignList runs even without an adapter, so the list refreshes after any result
            // that ScanHelper handles.
            refreshSignList();
        } else {
            super.a(requestCode, resultCode, data);
        }
    }

    /**
     * Attaches swipe handling to the list. When b() returns no list, undoHelper is cleared.
     * Swiping is switched off when Settings.isSwipeDisabled reports so.
     */
    void setupUndo() {
        ListView list = b();
        if (list != null) {
            SwipeUndoHelper.SwipeCallback callback = new SwipeUndoHelper.SwipeCallback() {
                @Override
                public SwipeUndoHelper.UndoAction onSwipe(AbsListView listView, int position) {

                    // The item id is cast to int and used as the index into the list from
                    // SignStorage.getSignFiles when the deletion is confirmed.
                    final int id = ((int) adapter.getItemId(position));
                    // The dialog is posted with runOnUiThread, so it is built on the UI thread
                    // whichever thread runs onSwipe.
                    o().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmDeleteSign(id);
                        }
                    });
                    // No UndoAction is returned, so the swipe itself deletes nothing; deletion
                    // happens only in the confirmation dialog.
                    return null;
                }
            };

            undoHelper = new SwipeUndoHelper(list, callback, SwipeUndoHelper.UndoMode.SINGLE_UNDO);
            undoHelper.setEnabled(!Settings.isSwipeDisabled(o()));
        } else {
            undoHelper = null;
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        setupUndo();
    }

    private void launchAddSign() {
        // When ScanHelper starts a capture, its result comes back through the ScanHelper branch of
        // a(int, int, Intent); otherwise NewSignActivity is launched with the NEW_SIGN code.
        if (ScanHelper.startCapture(o(), true, 1.0F)) {
            return;
        }
        startActivityForResult(new Intent(o(), NewSignActivity.class), RequestCodes.NEW_SIGN);
    }


    /**
     * Does nothing when there are no files. Otherwise it copies each file under its base name to a
     * share path, for example ".../sign1.png" becomes getSharePath(..., "sign1.png"), and shares
     * them all with one multi-item intent.
     */
    private void shareSigns() {
        ArrayList<String> files = adapter.getFiles();

        int n = files.size();
        if (n == 0) return;

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String fname = files.get(i);
            File ftmp = new File(fname);
            fname = ftmp.getName();
            fname = FileUtils.getSharePath(o(), fname);
            FileUtils.copyFile(files.get(i), fname);
            File f = new File(fname);
            // Copies that are missing or empty are left out of the intent rather than stopping the
            // share.
            if (f.exists() && (f.length() > 0)) {
                Uri uri = FileUtils.getUri(o(), f);
                uris.add(uri);
            }
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Signes.");
        shareIntent.setType("image/png");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        a(shareIntent);
    }

    private void confirmDeleteAll() {
        // The dialog appears only when there are files, and it cannot be cancelled outside its
        // buttons. Confirming deletes every file the adapter lists and ignores the result of each
        // delete.
        if (adapter.hasFiles()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(o());
            String msg = a(R.string.askdeletesfiles);
            String byes = a(R.string.yes);
            String bno = a(R.string.no);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(byes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            ArrayList<String> files = adapter.getFiles();
                            for (String file : files) {
                                File f = new File(file);
                                f.delete();
                            }
                            adapter.reload();
                            refreshSignList();
                        }
                    })
                    .setNegativeButton(bno, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // EXTRA_ALLOW_MULTIPLE is why handlePickedData must deal with ClipData as well as a single
        // Uri.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, o().getString(R.string.selectpng)), RequestCodes.PICK_IMAGES);
    }

    @Override
    public void a(ListView listView, View v, int position, long id) {
        super.a(listView, v, position, id);
        adapter.itemClicked(position);
        refreshSignList();
    }


    /**
     * Returns true for the four actions it handles and false for any other id, so a(MenuItem)
     * hands unknown items to the superclass.
     */
    @Override
    public boolean handleMenuAction(int id) {
        switch (id) {
            case R.id.add_sign:
                launchAddSign();
                return true;
            case R.id.share:
                shareSigns();
                return true;
            case R.id.load:
                openImagePicker();
                return true;
            case R.id.delete:
                confirmDeleteAll();
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean a(MenuItem item) {
        int id = item.getItemId();
        if (handleMenuAction(id)) {
            return true;
        }

        return super.a(item);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        createMenus(menu, inflater);
        // The list is refreshed after the menus are built.
        refreshSignList();
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(true);
    }

    private void refreshSignList() {
        refreshList();
    }

    @Override
    public void a_(Menu menu) {
        if (menu != null) {
            //Show or hide items depending on whether there are files
            boolean has_scans = adapter.hasFiles();
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setVisible(has_scans);
            }
            item = menu.findItem(R.id.delete);
            if (item != null) {
                item.setVisible(has_scans);
            }
        }
    }

    /**
     * The file path is looked up again from SignStorage when the user confirms, not when the
     * dialog opens.
     */
    void confirmDeleteSign(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(o());
        String msg = a(R.string.askdeleteonescan) + " ?";
        String byes = a(android.R.string.yes);
        String bno = a(android.R.string.no);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(byes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String file = (String) SignStorage.getSignFiles(o()).get(position);
                        File f = new File(file);
                        f.delete();
                        adapter.reload();
                    }
                })
                .setNegativeButton(bno, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
