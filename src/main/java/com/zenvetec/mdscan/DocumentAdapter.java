/*
 * A list adapter for scanned documents: one folder's documents when a folder path is given,
 * otherwise documents across all folders as "folder/document" entries. reload lists the names,
 * builds one visible row and one unselected flag per name, applies the stored order and starts a
 * background thread that fills a thumbnail list, posting a refresh after each document.
 * documentNames, selected and thumbnails are parallel lists sharing one index, while items maps
 * visible positions onto that index. The overridden notifyDataSetChanged always reruns applyFilter
 * first, so filters set through setFilter or setFilterTags take effect on the next refresh.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DocumentAdapter extends BaseAdapter {

    // --- Data types ---

    public static class ViewHolder {
        /**
         * Child views of one row, found once when the row is inflated and reused through the row's
         * tag.
         */
        TextView title;
        TextView created;
        TextView description;
        TextView size;
        ImageView mark;
        ImageView icon;
        ImageView grabber;
        ImageView dropbox;
        ImageView drive;
        ImageView onedrive;
        ImageView webdav;
        ImageView yandexDrive;
    }

    /**
     * One visible row: index points into documentNames, and matchStart/matchEnd give the filter
     * hit, or -1 when there is none. When both flags are false the hit is in the title; otherwise
     * it is in the date line named by the set flag.
     */
    public static class ListItem {
        int index;
        int matchStart;
        int matchEnd;
        boolean matchedModified;
        boolean matchedCreated;
    }

    // --- Fields ---

    private ArrayList documentNames = new ArrayList();
    /**
     * One Boolean per entry of documentNames at the same index, rebuilt as all false by every
     * reload.
     */
    public ArrayList selected = new ArrayList();
    public LayoutInflater inflater;
    /**
     * A Bitmap or null per documentNames index, filled by the loader thread; a null slot is drawn
     * as the empty icon.
     */
    public ArrayList thumbnails;

    String folderPath;
    Activity activity;

    /**
     * Visible rows after filtering; null until a non-empty listing has been loaded.
     */
    public  ListItem[] items;

    /**
     * Scratch results written by matchesText and copied by applyFilter right after each successful
     * matchesFilter call, so the two calls must stay back to back.
     */
    private int matchStart;
    private boolean matchOnModified;
    private boolean matchOnCreated;
    private boolean grabMode = false;
    /**
     * Handshake with the loader thread: releaseThumbnails sets stopLoading and waits until
     * loadDone is true again.
     */
    private Boolean stopLoading = false;
    private Boolean loadDone = true;
    /**
     * Stored upper-cased; an empty string turns the text filter off.
     */
    private String filterText = "";
    /**
     * Null or empty turns the tag filter off.
     */
    private ArrayList filterTags = null;

    // --- Construction ---

    public DocumentAdapter(Activity a, String folderPath) {
        this.folderPath = folderPath;
        activity = a;
        // reload lists folders through the activity, so the activity must be assigned before this
        // call.
        reload();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Nothing has been loaded yet, so the list shows no rows instead of failing on a null
        // array.
        if (items == null) return 0;
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // position is a visible row, not a documentNames index, so it is mapped through items
        // first.
        return documentNames.get((int) getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        return items[position].index;
    }

    private boolean matchesFilter(int i) {
        // Tags are checked first, so matchesText runs and overwrites the scratch match fields only
        // for entries whose tags pass.
        return matchesTags(i) && matchesText(i);
    }

    private boolean matchesTags(int i) {
        if (filterTags == null || filterTags.size() == 0) {
            return true;
        }

        ArrayList tags;
        // In all-folders mode an entry must split into exactly two parts: "A/B" gives folder A and
        // document B, while "A/B/C" gives three parts and never matches.
        if (folderPath == null || folderPath.length() == 0) {
            String[] ss = ((String) documentNames.get(i)).split("/");
            if (ss.length != 2) {
                return false;
            }
            tags = ScanDocument.readTags(activity, ss[0], ss[1]);
        } else {
            tags = ScanDocument.readTags(activity, folderPath, (String) documentNames.get(i));
        }

        // A document without tags never passes a non-empty tag filter.
        if (tags == null || tags.size() == 0) {
            return false;
        }

        // Every filter tag must be present: with filter [x, y] and document tags [x], the entry
        // fails.
        for (String tag : (ArrayList<String>) filterTags) {
            if (!tags.contains(tag)) {
                return false;
            }
        }

        return true;
    }

    private boolean matchesText(int i) {
        // With no text filter every entry passes and no hit is recorded.
        if (filterText.length() == 0) {
            this.matchStart = -1;
            return true;
        }

        String s;
        if (folderPath == null || folderPath.length() == 0) {
            String[] ss = ((String) documentNames.get(i)).split("/");
            if (ss.length != 2) {
                return false;
            }
            // In all-folders mode the searched text is folder title + "/" + document title, so a
            // hit offset counts from the start of the folder title.
            s = FolderUtils.getFolderTitle(activity, ss[0])
                    + "/"
                    + ScanDocument.getDocumentTitle(activity, ss[0], ss[1]);
        } else {
            s = ScanDocument.getDocumentTitle(activity, folderPath, (String) documentNames.get(i));
        }

        // Both sides are upper-cased with the default locale, which makes the search
        // case-insensitive: filter "inv" is stored as "INV", "MY INVOICE".indexOf("INV") is 3, and
        // the row later gets span 3..6.
        int matchStart = s.toUpperCase(Locale.getDefault()).indexOf(filterText);
        if (matchStart != -1) {
            this.matchStart = matchStart;
            this.matchOnModified = false;
            this.matchOnCreated = false;
            return true;
        }

        // When the title misses, the getModifiedTime date, formatted with the default date format,
        // is searched; a hit sets matchOnCreated, which getView highlights on the created line
        // that shows this same value.
        long t = ScanDocument.getModifiedTime(activity, folderPath, (String) documentNames.get(i));
        s = DateFormat.getDateInstance().format(new Date(t));
        matchStart = s.toUpperCase(Locale.getDefault()).indexOf(filterText);
        if (matchStart != -1) {
            this.matchStart = matchStart;
            this.matchOnModified = false;
            this.matchOnCreated = true;
            return true;
        }

        // The last try is the getModifiedDate date; a hit sets matchOnModified, which getView
        // highlights on the description line.
        java.util.Date d = ScanDocument.getModifiedDate(activity, folderPath, (String) documentNames.get(i));
        s = DateFormat.getDateInstance().format(d);
        matchStart = s.toUpperCase(Locale.getDefault()).indexOf(filterText);
        if (matchStart != -1) {
            this.matchStart = matchStart;
            this.matchOnModified = true;
            this.matchOnCreated = false;
            return true;
        }

        return false;
    }

    private void reload() {
        // An empty or null folder path switches to the listing across all folders.
        if (folderPath == null || folderPath.length() == 0) {
            documentNames = FolderUtils.listSubfolderPaths(activity);
        } else {
            documentNames = FolderUtils.listSubfolders(activity, folderPath);
        }
        int count = documentNames.size();

        // An empty listing clears the selection and returns before items and thumbnails are
        // rebuilt and before the stored order is applied and saved.
        if (count == 0) {
            selected = new ArrayList();
            return;
        }

        // Every entry starts visible with no hit, and selection is rebuilt unselected, so a reload
        // never keeps the previous selection.
        items = new ListItem[count];
        selected = new ArrayList();
        for (int i = 0; i < count; i++) {
            items[i] = new ListItem();
            items[i].index = i;
            items[i].matchStart = -1;
            items[i].matchEnd = -1;
            selected.add(false);
        }

        // items store positions rather than names, so they stay valid for any reordering of this
        // list; thumbnails are loaded afterwards, which keeps slot i matched to name i.
        FolderUtils.sortByOrder(activity, folderPath, documentNames);

        loadThumbnails();
    }

    private void loadThumbnails() {
        // Stops any running loader and recycles its bitmaps before the list is replaced.
        releaseThumbnails();

        // loadDone is set false only inside the new thread once it runs, so a release that comes
        // before that point does not wait.
        stopLoading = false;
        loadDone = true;

        final int count = documentNames.size();
        // Pre-filled with nulls so the thread can set(i) and getView can show placeholders
        // meanwhile.
        thumbnails = new ArrayList();
        for (int i = 0; i < count; i++) {
            thumbnails.add(null);
        }

        // A Handler made with no arguments uses the looper of the creating thread, so the refresh
        // runs on the thread that called reload rather than on the loader thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };

        // Loads thumbnails in the background and refreshes the list after each one
        Thread thread = new Thread() {
            @Override
            public void run() {
                loadDone = false;
                // count is captured when loading starts, and stopLoading is checked before each
                // document so a release waits at most for one thumbnail.
                for (int i = 0; i < count; i++) {
                    if (stopLoading) {
                        loadDone = true;
                        return;
                    }
                    try {
                        // Malformed all-folders entries are skipped and keep a null slot.
                        if (folderPath == null || folderPath.length() == 0) {
                            String[] ss = ((String) documentNames.get(i)).split("/");
                            if (ss.length == 2) {
                                thumbnails.set(i, ScanDocument.getThumbnail(activity, ss[0], ss[1]));
                            }
                        } else {
                            thumbnails.set(i, ScanDocument.getThumbnail(activity, folderPath, (String) documentNames.get(i)));
                        }
                    } catch (Throwable e) {
                    }
                    // Sent after every document, including failed ones; each message reruns
                    // applyFilter and redraws the list.
                    handler.sendEmptyMessage(0);
                }
                loadDone = true;
            }
        };

        thread.start();
    }

    private void applyFilter() {
        int count = documentNames.size();

        // With no text and no tags every entry is visible in stored order.
        if (filterText.length() == 0 && (filterTags == null || filterTags.size() == 0)) {
            items = new ListItem[count];
            for (int i = 0; i < count; i++) {
                items[i] = new ListItem();
                items[i].index = i;
                items[i].matchStart = -1;
                items[i].matchEnd = -1;
            }
            return;
        }

        // Two passes: the first counts matches to size the array, the second fills it, calling
        // matchesFilter again so the scratch fields belong to the entry being copied.
        int cmc = 0;
        for (int i = 0; i < count; i++) {
            if (matchesFilter(i)) {
                cmc++;
            }
        }

        if (cmc == 0) {
            items = null;
        }

        // No matches gives an empty array, so getCount returns 0.
        items = new ListItem[cmc];
        int ind = 0;

        for (int i = 0; i < count; i++) {
            if (matchesFilter(i)) {
                items[ind] = new ListItem();
                items[ind].index = i;
                items[ind].matchStart = matchStart;
                // End of the hit is its start plus the filter length: start 3 with filter "INV"
                // gives end 6.
                items[ind].matchEnd = items[ind].matchStart + filterText.length();
                items[ind].matchedModified = matchOnModified;
                items[ind].matchedCreated = matchOnCreated;
                ind++;
            }
        }
    }

    public void refresh() {
        // Refresh rebuilds the names, selection and thumbnails, not just the view.
        reload();
        notifyDataSetChanged();
    }

    public void saveDocuments() {
        // Persists the current documentNames order, for example after moveItem has changed it.
        FolderUtils.saveSortOrder(activity, folderPath, documentNames);
    }

    public void sortByName(Activity activity) {
        // The sorter receives the Activity argument, which shadows the field; onFinished reloads,
        // which reapplies the stored order and restarts thumbnail loading before redrawing.
        new BackgroundTask2(activity) {
            @Override
            public void runInBackground() {
                new FileSorter().sortByName(activity, folderPath, documentNames);
            }

            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
        };
    }

    public void sortByPageCount(Activity activity) {
        // Same pattern as sortByName, using the sorter's page-count ordering.
        new BackgroundTask2(activity) {
            @Override
            public void runInBackground() {
                new FileSorter().sortByCount(activity, folderPath, documentNames);
            }

            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
        };
    }

    public void sortBySize(Activity activity) {
        // Same pattern as sortByName, using the sorter's size ordering.
        new BackgroundTask2(activity) {
            @Override
            public void runInBackground() {
                new FileSorter().sortBySize(activity, folderPath, documentNames);
            }

            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
        };
    }

    public void sortByDateCreated(Activity activity) {
        // Same pattern as sortByName; created order comes from the sorter's sortByTime.
        new BackgroundTask2(activity) {
            @Override
            public void runInBackground() {
                new FileSorter().sortByTime(activity, folderPath, documentNames);
            }

            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
        };
    }

    public void sortByDateModified(Activity activity) {
        // Same pattern as sortByName; modified order comes from the sorter's sortByDate.
        new BackgroundTask2(activity) {
            @Override
            public void runInBackground() {
                new FileSorter().sortByDate(activity, folderPath, documentNames);
            }

            @Override
            public void onFinished() {
                reload();
                notifyDataSetChanged();
            }
        };
    }

    public String getSelectionInfo(Activity activity) {
        // Returns the document folder shared by all selected entries: selections in folders A and
        // A give A, A and B give null, and no selection also gives null.
        String info = null;
        int j = selected.size();
        for (int k = 0; k < j; k++) {
            if ((Boolean) selected.get(k)) {
                String docDir = (String) documentNames.get(k);
                ScanDocument d = new ScanDocument(activity, folderPath, docDir);
                if (info == null) {
                    info = d.getDocFolder();
                } else {
                    if (!info.equals(d.getDocFolder())) {
                        return null;
                    }
                }
            }
        }
        return info;
    }

    /**
     * Returns the first selected entry in documentNames order, which can differ from the visible
     * order.
     */
    public String getFirstInfo(Activity activity) {
        int j = selected.size();
        for (int k = 0; k < j; k++) {
            if ((Boolean) selected.get(k)) {
                String docDir = (String) documentNames.get(k);
                ScanDocument d = new ScanDocument(activity, folderPath, docDir);
                return d.getDocFolder();
            }
        }
        return null;
    }

    public String getInfo(Activity activity, int position) {
        // position is a visible row; getItem maps it to the document name.
        String docDir = (String) getItem(position);
        ScanDocument d = new ScanDocument(activity, folderPath, docDir);
        return d.getDocFolder();
    }

    public boolean hasSelection() {
        int j = selected.size();
        for (int i = 0; i < j; i++) {
            if ((Boolean) selected.get(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMultipleSelection() {
        int j = selected.size();
        int count = 0;
        for (int i = 0; i < j; i++) {
            if ((Boolean) selected.get(i)) {
                count++;
            }
            // Returns as soon as a second selected entry is found.
            if (count >= 2) {
                return true;
            }
        }
        return false;
    }

    public void moveItem(int indexFrom, int indexTo) {
        // Both arguments are visible positions, translated to documentNames indices; all three
        // parallel lists get the same remove-then-insert so they stay aligned. Unfiltered [a, b,
        // c] moved 0 to 2: removing a gives [b, c], inserting at 2 gives [b, c, a].
        final String from = (String) documentNames.remove(items[indexFrom].index);
        final Boolean approved = (Boolean) selected.remove(items[indexFrom].index);
        final Bitmap selectedBm = (Bitmap) thumbnails.remove(items[indexFrom].index);
        documentNames.add(items[indexTo].index, from);
        selected.add(items[indexTo].index, approved);
        thumbnails.add(items[indexTo].index, selectedBm);
        // The new order is persisted only when saveDocuments is called.
        notifyDataSetChanged();
    }

    public void onSelect(Object o) {
    }

    /**
     * No thumbnail list means no loader has been started and nothing needs recycling.
     */
    public void releaseThumbnails() {
        if (thumbnails == null) {
            return;
        }

        // Ask the loader thread to stop and wait until it has finished
        stopLoading = true;
        // Polls every 100 ms until the loader returns; the calling thread is blocked meanwhile.
        while (!loadDone) {
            try {
                Thread.currentThread().sleep(100);
            } catch (Exception e) {
            }
        }
        // Each bitmap is recycled and its slot nulled, so getView draws the placeholder instead.
        int count = thumbnails.size();
        for (int i = 0; i < count; i++) {
            if (thumbnails.get(i) != null) {
                ((Bitmap) thumbnails.get(i)).recycle();
            }
            thumbnails.set(i, null);
        }
        notifyDataSetChanged();
        System.gc();
        System.runFinalization();
        System.gc();
    }

    @Override
    public void notifyDataSetChanged() {
        // Every refresh path, including loader messages, selection toggles and grab mode, rebuilds
        // items before the views are redrawn.
        applyFilter();
        super.notifyDataSetChanged();
    }

    public void toggleSelection(int index) {
        // The visible position is mapped to the documentNames index, so the flag stays with its
        // entry under any filter.
        int fi = (int) getItemId(index);
        selected.set(fi, !(Boolean) selected.get(fi));
        notifyDataSetChanged();
    }

    /**
     * Names are returned in documentNames order.
     */
    public ArrayList getSelectedNames() {
        int j = selected.size();
        ArrayList result = new ArrayList();
        for (int i = 0; i < j; i++) {
            if ((Boolean) selected.get(i)) {
                result.add((String) documentNames.get(i));
            }
        }
        return result;
    }

    /**
     * No refresh is triggered here, so check marks change only on the next notifyDataSetChanged.
     */
    public void clearSelection() {
        int j = selected.size();
        for (int i = 0; i < j; i++) {
            selected.set(i, false);
        }
    }

    /**
     * Covers every entry, including ones hidden by the current filter; like clearSelection it does
     * not redraw.
     */
    public void selectAll() {
        int j = selected.size();
        for (int i = 0; i < j; i++) {
            selected.set(i, true);
        }
    }

    public void setGrabMode(boolean flag) {
        grabMode = flag;
        // Leaving grab mode drops the selection.
        if (!grabMode) {
            clearSelection();
        }
        notifyDataSetChanged();
    }

    public void setFilter(String text) {
        // Takes effect on the next notifyDataSetChanged; a null text throws when it is
        // upper-cased.
        filterText = text.toUpperCase(Locale.getDefault());
    }

    public void setFilterTags(ArrayList tags) {
        if (tags == null) {
            filterTags = null;
        } else {
            // Copied, so later changes to the caller's list do not change the filter.
            filterTags = new ArrayList();
            filterTags.addAll(tags);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.adaptor_documents_content, null);

            int uiStyle = SettingsPrefs.getUiTheme(activity);
            // The background is set only at inflation, so recycled rows keep it.
            if (uiStyle == 3 || uiStyle == 4) {
                convertView.setBackgroundResource(R.drawable.folders_item_grad_std);
            }

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.created = (TextView) convertView.findViewById(R.id.created);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.mark = (ImageView) convertView.findViewById(R.id.mark);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.grabber = (ImageView) convertView.findViewById(R.id.grabber);
            holder.dropbox = (ImageView) convertView.findViewById(R.id.dropbox);
            holder.drive = (ImageView) convertView.findViewById(R.id.drive);
            holder.onedrive = (ImageView) convertView.findViewById(R.id.onedrive);
            holder.webdav = (ImageView) convertView.findViewById(R.id.webdav);
            holder.yandexDrive = (ImageView) convertView.findViewById(R.id.yandex_drive);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every data read for this row uses the documentNames index, not the position.
        int itemIndex = items[position].index;

        String title = ScanDocument.getDescription(activity, folderPath, (String) documentNames.get(itemIndex));
        holder.title.setText(title);

        // The title is highlighted only for a title hit, using the offsets found by matchesText.
        if (items[position].matchStart != -1 && items[position].matchedModified == false && items[position].matchedCreated == false) {
            SpannableString span = new SpannableString(title);
            BackgroundColorSpan fcs = new BackgroundColorSpan(Color.RED);
            span.setSpan(fcs, items[position].matchStart, items[position].matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(span);
        }

        String pages = activity.getString(R.string.size) + ScanDocument.getFormattedSize(activity, folderPath, (String) documentNames.get(itemIndex));
        holder.size.setText(pages);

        String createdStr = activity.getString(R.string.created);
        long modifiedTime = ScanDocument.getModifiedTime(activity, folderPath, (String) documentNames.get(itemIndex));
        // Formatted with the same date format as in matchesText, so the hit offsets shifted by the
        // label length land on the same characters: with a 9-character label, a hit at 4..6
        // becomes span 13..15.
        String modified = createdStr + DateFormat.getDateInstance().format(modifiedTime);
        holder.created.setText(modified);

        if (items[position].matchStart != -1 && items[position].matchedCreated == true) {
            SpannableString span = new SpannableString(modified);
            int modStart = createdStr.length();
            BackgroundColorSpan fcs = new BackgroundColorSpan(Color.RED);
            span.setSpan(fcs, modStart + items[position].matchStart, modStart + items[position].matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.created.setText(span);
        }

        String modifiedStr = activity.getString(R.string.modified);
        java.util.Date modifiedDate = ScanDocument.getModifiedDate(activity, folderPath, (String) documentNames.get(itemIndex));
        // The description line shows getModifiedDate, which is the value matchesText searched for
        // a matchOnModified hit.
        String description = modifiedStr + DateFormat.getDateInstance().format(modifiedDate);
        holder.description.setText(description);

        if (items[position].matchStart != -1 && items[position].matchedModified == true) {
            SpannableString span = new SpannableString(description);
            int modStart = modifiedStr.length();
            BackgroundColorSpan fcs = new BackgroundColorSpan(Color.RED);
            span.setSpan(fcs, modStart + items[position].matchStart, modStart + items[position].matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.description.setText(span);
        }

        // The placeholder is used when no bitmap is loaded yet, the index is out of range, or the
        // bitmap was recycled.
        if (thumbnails == null || itemIndex >= thumbnails.size() || thumbnails.get(itemIndex) == null || ((Bitmap) thumbnails.get(itemIndex)).isRecycled()) {
            holder.icon.setImageResource(R.drawable.emptyicon);
        } else {
            holder.icon.setImageBitmap((Bitmap) thumbnails.get(itemIndex));
        }

        holder.mark.setImageResource(R.drawable.check_on);
        // The check mark is shown only when this entry is selected.
        if (position < selected.size() && (Boolean) selected.get(itemIndex)) {
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            holder.mark.setVisibility(View.INVISIBLE);
        }

        // The drag handle is shown only in grab mode.
        if (position < selected.size() && grabMode) {
            holder.grabber.setImageResource(R.drawable.grabber);
        } else {
            holder.grabber.setImageBitmap(null);
        }

        // Export info is looked up by the document's modified time value.
        PdfExportInfo info = (PdfExportInfo) DriveHelper.getInstance(activity).get(modifiedTime);

        // Each cloud icon appears only when autosave is on for that service and its name field in
        // the info is non-empty. The pairs are imageName/imageTime here, baseName/fileTime,
        // ocrName/ocrTime, textName/textTime and thumbName/thumbTime below. The exclamation icon
        // marks a modified date later than the stored time, for example 2000 against 1500.
        if (!SettingsPrefs.isAutosaveDropbox(activity) || info == null || info.imageName == null || info.imageName.length() == 0) {
            holder.dropbox.setVisibility(View.INVISIBLE);
        } else {
            holder.dropbox.setVisibility(View.VISIBLE);
            if (modifiedDate.getTime() > info.imageTime) {
                holder.dropbox.setImageResource(R.drawable.dropbox_excl);
            } else {
                holder.dropbox.setImageResource(R.drawable.dropbox);
            }
        }

        if (!SettingsPrefs.isAutosaveDrive(activity) || info == null || info.baseName == null || info.baseName.length() == 0) {
            holder.drive.setVisibility(View.INVISIBLE);
        } else {
            holder.drive.setVisibility(View.VISIBLE);
            if (modifiedDate.getTime() > info.fileTime) {
                holder.drive.setImageResource(R.drawable.drive_excl);
            } else {
                holder.drive.setImageResource(R.drawable.drive);
            }
        }

        if (!SettingsPrefs.isAutosaveOnedrive(activity) || info == null || info.ocrName == null || info.ocrName.length() == 0) {
            holder.onedrive.setVisibility(View.INVISIBLE);
        } else {
            holder.onedrive.setVisibility(View.VISIBLE);
            if (modifiedDate.getTime() > info.ocrTime) {
                holder.onedrive.setImageResource(R.drawable.onedrive_excl);
            } else {
                holder.onedrive.setImageResource(R.drawable.onedrive);
            }
        }

        if (!SettingsPrefs.isAutosaveWebdav(activity) || info == null || info.textName == null || info.textName.length() == 0) {
            holder.webdav.setVisibility(View.INVISIBLE);
        } else {
            holder.webdav.setVisibility(View.VISIBLE);
            if (modifiedDate.getTime() > info.textTime) {
                holder.webdav.setImageResource(R.drawable.webdav_excl);
            } else {
                holder.webdav.setImageResource(R.drawable.webdav);
            }
        }

        if (!SettingsPrefs.isAutosaveYandexDrive(activity) || info == null || info.thumbName == null || info.thumbName.length() == 0) {
            holder.yandexDrive.setVisibility(View.INVISIBLE);
        } else {
            holder.yandexDrive.setVisibility(View.VISIBLE);
            if (modifiedDate.getTime() > info.thumbTime) {
                holder.yandexDrive.setImageResource(R.drawable.yandex_drive_excl);
            } else {
                holder.yandexDrive.setImageResource(R.drawable.yandex_drive);
            }
        }

        return convertView;
    }
}
