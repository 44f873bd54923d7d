/*
 * Lists the files returned by SignatureFiles.listSignatureFiles as rows showing the image over
 * white, its modification time, and a check mark when selected. Selection lives in a static list
 * of booleans kept parallel to filePaths: the constructor and reload rebuild both, toggleSelection
 * flips one entry, and getSelectedPaths and hasSelection read the flags back. Rows are inflated
 * once and then reused through FileViewHolder.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

class FileListAdapter extends BaseAdapter
{

    /**
     * Caches a row's child views in the row's tag so a reused row skips the findViewById lookups.
     */
    static public class FileViewHolder {
        TextView title;
        ImageView mark;
        ImageView icon;
    }

    /**
     * Static, so shared by every instance. reload and the constructor both clear it
     * before adding one false per file.
     */
    public static ArrayList selectedFlags = new ArrayList();

    /**
     * Paths in list order; index i here matches index i in selectedFlags.
     */
    ArrayList filePaths;
    public LayoutInflater inflater;
    Activity activity;

    public FileListAdapter(Activity activity)
    {
        this.activity = activity;
        this.filePaths = SignatureFiles.listSignatureFiles(activity);
        selectedFlags.clear();
        for(int i = 0, count = filePaths.size(); i < count; ++i) {
            selectedFlags.add(false);
        }
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Walks filePaths by index and keeps each path whose flag is true, so it relies on
     * selectedFlags having at least as many entries as there are paths; with no files it returns
     * an empty list.
     */
    public ArrayList getSelectedPaths()
    {
        int count = filePaths.size();
        ArrayList r = new ArrayList();

        for(int i = 0; i < count; ++i) {
            if ((Boolean)selectedFlags.get(i)) {
                r.add(filePaths.get(i));
            }
        }

        return r;
    }

    public boolean hasSelection()
    {
        // Stops at the first true flag; an empty list gives false.
        int count = selectedFlags.size();
        for(int i = 0; i < count; ++i) {
            if ((Boolean)selectedFlags.get(i)) {
                return true;
            }
        }

        return false;
    }

    public void reload()
    {
        // Clearing the flags before listing again leaves the two lists with equal lengths, after
        // which the list view is told to redraw.
        selectedFlags.clear();
        filePaths = SignatureFiles.listSignatureFiles(activity);
        for(int i = 0, count = filePaths.size(); i < count; ++i) {
            selectedFlags.add(false);
        }

        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // getItemId returns the position itself, so the flag read here is the same one written
        // back below.
        boolean mark = (Boolean)selectedFlags.get((int) getItemId(position));
        mark = !mark;
        selectedFlags.set(position, mark);
        notifyDataSetChanged();
    }

    public int getCount() {
        return filePaths.size();
    }

    public Object getItem(int position) {
        return filePaths.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        FileViewHolder holder;
        View titleRow = convertView;

        if (convertView == null) {

            holder = new FileViewHolder();

            titleRow = inflater.inflate(R.layout.pages_adaptor_content, null);

            // Themes 3 and 4 get the gradient row background; any other value keeps the layout's
            // own.
            int theme = SettingsPrefs.getUiTheme(activity);
            if (theme == 3 || theme == 4) {
                titleRow.setBackgroundResource(R.drawable.folders_item_grad_std);
            }

            holder.title = (TextView) titleRow.findViewById(R.id.title);
            holder.mark = (ImageView) titleRow.findViewById(R.id.mark);
            holder.icon = (ImageView) titleRow.findViewById(R.id.icon);

            titleRow.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        String path = (String)filePaths.get(position);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(path);

        // draws the image onto a white background
        if (bmp != null)
        {
            // Copies the decoded image onto a white bitmap of the same size and config, so
            // transparent pixels show as white; the decoded original is recycled once it has been
            // copied.
            Bitmap big = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            Canvas canvas = new Canvas(big);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bmp, 0, 0, null);
            bmp.recycle();
            bmp = big;
        }

        String modified = activity.getString(R.string.modified);

        java.io.File f = new java.io.File(path);
        // File.lastModified gives 0 for a missing file, so such a row shows the epoch date.
        modified += "\n" + new java.sql.Date(f.lastModified()).toLocaleString();

        holder.title.setText(modified);

        if ( bmp != null)
            holder.icon.setImageBitmap(bmp);
        else
            holder.icon.setImageResource(R.drawable.emptyicon);

        holder.mark.setImageResource(R.drawable.check_on);

        // The size check leaves a row whose flag is missing unmarked instead of throwing.
        if (position < selectedFlags.size() && (Boolean) selectedFlags.get(position))
            holder.mark.setVisibility(View.VISIBLE);
        else
            holder.mark.setVisibility(View.INVISIBLE);

        return titleRow;
    }
}
