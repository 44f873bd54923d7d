package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

/**
 * List adapter for the pages screen. Its thumbnails list has one slot per entry in
 * Pages.selectedPages and is filled by a ThumbnailLoader thread. After each slot, that thread
 * triggers ThumbnailHandler to redraw the list. The adapter and the loader share the cancelled and
 * thumbnailsReady flags: recycleThumbnails sets cancelled and waits for ready before freeing
 * bitmaps. The row count comes from MDScanActivity, so getView bounds-checks both lists. movePage
 * keeps the page, its thumbnail and its selection flag at the same index.
 */
public class PageAdapter extends BaseAdapter {
    public Activity activity;
    public LayoutInflater inflater;
    public ArrayList<Bitmap> thumbnails;
    Boolean cancelled = false;
    Boolean thumbnailsReady = true;
    public boolean reorderMode = false;

    public PageAdapter(Activity activity) {
        super();
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initThumbnails();
    }

    /**
     * Clears the thumbnail of a row view through its ViewHolder tag; a null view or a view without
     * a tag is left alone.
     */
    public static void clearIcon(View v) {
        if (v != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null) {
                holder.iconView.setImageBitmap(null);
            }
        }
    }

    private void initThumbnails() {
        // Any previous loader is stopped and its bitmaps freed before the list is replaced, so the
        // old thread never writes into the new list.
        recycleThumbnails();
        cancelled = false;
        thumbnailsReady = true;
        int size = Pages.selectedPages.size();

        // one empty slot per page, filled by the loader thread
        thumbnails = new ArrayList<>();
        for (int i = 0; i < size; i++)
            thumbnails.add(null);

        final ThumbnailHandler handler = new ThumbnailHandler(this);
        final Thread thread = new ThumbnailLoader(this, size, handler);
        thread.start();
    }

    /**
     * Sets cancelled, then polls every 100 ms until the loader reports ready, so no bitmap is
     * recycled while the loader is still writing slots.
     */
    public void recycleThumbnails() {
        if (thumbnails != null) {
            cancelled = true;
            while (thumbnailsReady == false) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            int size = thumbnails.size();
            for (int i = 0; i < size; i++) {
                if (thumbnails.get(i) != null) {
                    thumbnails.get(i).recycle();
                }
                thumbnails.set(i, null);
            }
            // Slots are now null, so redrawn rows fall back to the placeholder icon instead of
            // drawing recycled bitmaps.
            notifyDataSetChanged();
            System.gc();
            System.runFinalization();
            System.gc();
        }
    }

    public int getCount() {
        return MDScanActivity.getPageCount();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adaptor_content, null);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.sizeText = (TextView) convertView.findViewById(R.id.size);
            holder.markView = (ImageView) convertView.findViewById(R.id.mark);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.grabberView = (ImageView) convertView.findViewById(R.id.grabber);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String filename = MDScanActivity.getPage(position).getCachePath();

        // inJustDecodeBounds reads only the image header, giving the pixel width and height for
        // the size label without loading the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        File file = new File(filename);

        String pageLabel = activity.getString(R.string.pagenum);
        // Page numbers are one-based, so position 0 shows as page 1.
        holder.title.setText(pageLabel + Integer.toString(position + 1));

        String sizeLabel = activity.getString(R.string.size) + MDScanActivity.getPage(position).formatSize() + ", " + Integer.toString(options.outWidth) + "x" + Integer.toString(options.outHeight);

        holder.sizeText.setText(sizeLabel);
        String modLabel = activity.getString(R.string.modified);
        Date date = new Date(file.lastModified());
        holder.description.setText(modLabel + date.toLocaleString());

        // overwritting recycled view
        if (thumbnails != null && position < thumbnails.size() && thumbnails.get(position) != null && !thumbnails.get(position).isRecycled()) {
            holder.iconView.setImageBitmap(thumbnails.get(position));
        } else {
            holder.iconView.setImageResource(R.drawable.emptyicon);
        }

        holder.markView.setImageResource(R.drawable.check_on);

        // The mark uses INVISIBLE rather than GONE so the row layout keeps its space; both states
        // are set because row views are reused.
        if (position < Pages.selectedPages.size() && Pages.selectedPages.get(position) == true)
            holder.markView.setVisibility(View.VISIBLE);
        else
            holder.markView.setVisibility(View.INVISIBLE);

        // Show grabber handle in reorder mode
        if (position < Pages.selectedPages.size() && reorderMode)
            holder.grabberView.setImageResource(R.drawable.grabber);
        else
            holder.grabberView.setImageBitmap(null);

        return convertView;
    }

    public void onDataChanged(Object item) {
    }

    /**
     * Thumbnails and selection flags are removed and then inserted in the shortened list; for
     * example, moving from 0 to 2 in A,B,C,D gives B,C,A,D.
     */
    public void movePage(int from, int to) {
        ScanPage movedPage = MDScanActivity.getPageByIndex(from);
        Bitmap movedThumb = thumbnails.remove(from);
        boolean movedSelected = Pages.selectedPages.remove(from);

        MDScanActivity.setPage(to, movedPage);
        thumbnails.add(to, movedThumb);
        Pages.selectedPages.add(to, movedSelected);

        notifyDataSetChanged();
    }
}
