/*
 * Provides dialogs for viewing and editing tags. The tags dialog lists the current document's tags
 * as removable chips, plus an add chip. The add dialog either adds one tag to the current document
 * or appends it to stored tag lists for several files. In recursive mode the two dialogs hand off
 * to each other, so after adding or cancelling the user returns to the tag list.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public abstract class FolderMover {

    public interface OnChangeListener {
        void onChanged();
    }

    /**
     * A null tagList means editing the current ScanDocument. Otherwise each entry names a stored
     * tag list: a key under tagfilekey, or "filekey/key" when tagfilekey is null or empty.
     * listener, if given, is called after a change.
     */
    static void showAddTagDialog(final Activity activity, final ArrayList tagList, final String tagfilekey, final boolean recursive, final OnChangeListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.add_tag));

        int paddingPixel = 10;

        // 10 dp converted to pixels for the current screen density.
        int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingPixel,
                activity.getResources().getDisplayMetrics());

        final EditText input = new EditText(activity);
        input.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All spaces are stripped, so "my tag" becomes "mytag".
                String tag = input.getText().toString().replaceAll(" ", "").replaceAll(", ", "");

                if (tagList == null) {
                    if (tag.length() > 0) {
                        ScanDocument.getInstance().addTag(tag);
                        if (listener != null) {
                            listener.onChanged();
                        }
                    }
                    // With no tags yet, showTagsDialog would open this add dialog again, so the
                    // list is reopened only when it has something to show.
                    if (ScanDocument.getInstance().getTags().size() > 0 && recursive)
                        showTagsDialog(activity);
                } else {
                    boolean added = false;
                    for (Object tagobj : tagList) {
                        String filekey = tagfilekey;
                        String key = (String) tagobj;
                        // Without a shared file key each entry must split into exactly two parts.
                        // For example, "docs/page1" gives file key docs and key page1, while
                        // "a/b/c" or "x" are skipped.
                        if (filekey == null || filekey.length() == 0) {
                            String[] parts = key.split("/");
                            if (parts.length != 2) {
                                continue;
                            }
                            filekey = parts[0];
                            key = parts[1];
                        }
                        ArrayList list = ScanDocument.readTags(activity, filekey, key);

                        // A tag already in that list is not added twice, and unchanged lists are
                        // not saved.
                        if (list == null || !list.contains(tag)) {
                            list.add(tag);
                            ScanDocument.saveTagList(activity, filekey, key, list);
                            added = true;
                        }
                    }
                    // listener fires once, however many lists changed.
                    if (added) {
                        if (listener != null) {
                            listener.onChanged();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel in the list-less recursive mode also returns to the tag list.
                if (tagList == null) {
                    if (ScanDocument.getInstance().getTags().size() > 0 && recursive)
                        showTagsDialog(activity);
                }
            }
        });

        builder.show();
    }

    public static void showTagsDialog(final Activity activity) {

        // With no tags the chip list would be empty, so the add dialog opens directly instead.
        ArrayList list = ScanDocument.getInstance().getTags();
        if (list == null || list.size() == 0) {
            showAddTagDialog(activity, null, null, true, null);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.tags));

        int paddingPixel = 10;

        int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingPixel,
                activity.getResources().getDisplayMetrics());

        final ChipGroup group = new ChipGroup(activity);

        for (Object tagobj : list) {
            final String tag = (String) tagobj;
            final Chip t = new Chip(activity);
            t.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
            t.setText(tag);
            t.setCloseIconVisible(true);
            // Removing a chip deletes the tag from the document at once, with no confirmation,
            // while the dialog stays open.
            t.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScanDocument.getInstance().removeTag(tag);
                    group.removeView(t);
                }
            });
            group.addView(t);
        }

        final Chip addtag = new Chip(activity);
        addtag.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        addtag.setText(activity.getText(R.string.add_tag));
        addtag.setCloseIconVisible(false);
        group.addView(addtag);

        builder.setView(group);

        final AlertDialog d = builder.create();

        // Attached after create because it needs d. It closes this list before opening the add
        // dialog in recursive mode, which reopens a fresh list afterwards.
        addtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                showAddTagDialog(activity, null, null, true, null);
            }
        });

        d.show();
    }

}
