/*
 * Feeds a list view of scan folders. Position 0 is an extra "all" entry built from a localized
 * string, and each later position holds a folder id from FolderUtils.listFolders. getView fills
 * each row with a title, a scan count and an icon, using whole-project queries for the all row and
 * per-folder queries for the others. The folder list is a static field, so constructing any
 * adapter reloads it for every instance.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public class FolderListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    Activity activity;

    /**
     * Shared by every adapter instance; after loadFolderList it holds the all label at index 0 and
     * folder id strings after it.
     */
    private static ArrayList folderNames = new ArrayList() ;

    public FolderListAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadFolderList(activity);
    }

    void loadFolderList(Activity activity) {
        folderNames = FolderUtils.listFolders(activity);
        // Inserting at index 0 shifts every folder id up by one, so adapter position n > 0 shows
        // the (n-1)th folder returned by listFolders.
        folderNames.add(0, activity.getString(R.string.all));
    }

    @Override
    public int getCount() {
        return folderNames.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Position 0, negative positions and a missing or empty list all yield an empty string.
        // Positions past the end give the last entry: with size 4, position 9 returns index 3.
        if (position == 0 || folderNames == null || folderNames.size() == 0)
            return new String("");

        if (position < 0)
            return new String("");

        if (position >= folderNames.size())
            return folderNames.get(folderNames.size() - 1);

        return folderNames.get(position);
    }

    /**
     * Cached child views of one row, stored as the row's tag so a recycled row skips findViewById.
     */
    public static class FolderViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FolderViewHolder holder;

        if (convertView == null) {
            holder = new FolderViewHolder();
            // The themed background is applied only when a row is inflated; recycled rows keep the
            // one they already have.
            convertView = inflater.inflate(R.layout.folders_adaptor_content, null);

            int ui_theme = SettingsPrefs.getUiTheme(activity);
            if (ui_theme == 3 || ui_theme == 4)
                convertView.setBackgroundResource(R.drawable.folders_item_grad_std);

            holder.title = convertView.findViewById(R.id.title);
            holder.description = convertView.findViewById(R.id.description);
            holder.icon = convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        String folder_id = (String) folderNames.get(position);

        String folderTitle = folder_id;
        // Folder rows show the title looked up for their id, while the all row shows its label as
        // it is.
        if (position != 0)
            folderTitle = FolderUtils.getFolderTitle(activity, folder_id);
        holder.title.setText(folderTitle);

        // The all row counts every subfolder path, and a folder row counts the subfolders of its
        // id. A count of 3 becomes "3 " followed by the scans string.
        int cnt = 0;
        if (position == 0)
            cnt = FolderUtils.listSubfolderPaths(activity).size();
        else
            cnt = FolderUtils.listSubfolders(activity, (String) folderNames.get(position)).size();
        holder.description.setText(Integer.toString(cnt) + " " + activity.getString(R.string.scans));

        Drawable drawable = null;
        // The all row uses the current folder icon, and the others look one up by the folder's
        // path under the projects directory. A null result falls back to the default folder image.
        if (position == 0)
             drawable = FolderUtils.getCurrentFolderIcon(activity);
        else
            drawable = FolderUtils.getFolderIcon(activity, AppEnvironment.getProjectsDir(activity) + "/" + (String) folderNames.get(position));

        if (drawable != null) {
            holder.icon.setImageDrawable(drawable);
        }
        else
            holder.icon.setImageResource(R.drawable.folder);

        return convertView;
    }
}
