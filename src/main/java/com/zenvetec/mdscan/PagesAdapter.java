/*
 * Lists the pages of the shared ScanDocument with number, size, pixel dimensions, modification
 * time, thumbnail, selection mark and, in drag mode, a grabber. Thumbnails load on a background
 * thread into a list parallel to the document's pages, and a static list holds the selection
 * flags; moveItem keeps both aligned with the document. initThumbnails and recycleThumbnails
 * coordinate with the loader through the volatile cancelLoad and loadFinished flags, so recycling
 * waits for a running load to stop before any bitmap is freed.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public class PagesAdapter extends BaseAdapter {

	public boolean dragMode = false;
	/**
	 * Slot i holds page i's icon, or null until it is loaded or after it is recycled.
	 */
	public ArrayList thumbnails;
	/**
	 * Static, so every instance sees the list most recently created by initThumbnails.
	 */
	public static ArrayList selectedFlags = new ArrayList();
	/**
	 * Set by recycleThumbnails so the loader stops before its next page.
	 */
	private volatile Boolean cancelLoad = false;
	private volatile Boolean loadFinished = true;
	public LayoutInflater inflater;
	public Activity activity;

	public static class PageViewHolder {
		TextView title;
		TextView description;
		TextView size;
		ImageView mark;
		ImageView icon;
		ImageView grabber;
	}

	public PagesAdapter(Activity a) {
		activity = a;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initThumbnails();
	}

	/**
	 * Must run on a thread with a Looper, because the Handler created here binds to the calling
	 * thread and runs notifyDataSetChanged there. Recycling first stops and waits for any earlier
	 * loader.
	 */
	private void initThumbnails() {
		recycleThumbnails();

		cancelLoad = false;
		// the loader thread started below sets this back to true when it ends
		loadFinished = false;

		int count = ScanDocument.getInstance().getPageCount();

		// The lists are rebuilt only when the page count has changed, so selections survive a
		// refresh with the same number of pages.
		if ((thumbnails == null) || (thumbnails.size() != count)) {

			thumbnails = new ArrayList();
			selectedFlags = new ArrayList();

			for (int i = 0; i < count; ++i) {
				thumbnails.add(null);
				selectedFlags.add(false);
			}
		}

		final int count2 = count;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
			}
		};
		// loads the page icons in the background, refreshing the list after each one
		Thread thread = new Thread() {
			public void run() {
				loadFinished = false;
				for (int i = 0; i < count2; ++i) {
					if (cancelLoad) {
						loadFinished = true;
						return;
					}
					try {
						// A failing icon load leaves its slot null, and getView then shows the
						// empty icon for that page.
						thumbnails.set(i, ScanDocument.getInstance()
								.getPageClamped(i).loadIcon(activity));
					} catch (Exception e) {
					}
					// One message per page, so the list redraws as each thumbnail arrives.
					handler.sendEmptyMessage(0);
				}
				loadFinished = true;
			}
		};
		thread.start();
	}

	public void onSelectionChanged(Object f) {

	}

	public int getCount() {
		return ScanDocument.getInstance().getPageCount();
	}

	public Object getItem(int position) {
		return ScanDocument.getInstance().getPageClamped(position);
	}

	public void insertFlag(int index, boolean value) {
		// Inserts after index, not at it: with flags [a,b], insertFlag(0,c) gives [a,c,b]; an
		// index+1 beyond the list's size throws.
		selectedFlags.add(index + 1, value);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PageViewHolder holder;
		View view;

		if (convertView == null) {

			holder = new PageViewHolder();
			view = inflater.inflate(R.layout.pages_adaptor_content, null);

			int theme = SettingsPrefs.getUiTheme(activity);
			if (theme == 3 || theme == 4) {
				view.setBackgroundResource(R.drawable.folders_item_grad_std);
			}

			holder.title = (TextView) view.findViewById(R.id.title);
			holder.description = (TextView) view.findViewById(R.id.description);
			holder.size = (TextView) view.findViewById(R.id.size);
			holder.mark = (ImageView) view.findViewById(R.id.mark);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.grabber = (ImageView) view.findViewById(R.id.grabber);

			view.setTag(holder);

		} else {
			holder = (PageViewHolder) convertView.getTag();
			view = convertView;
		}

		String path = ScanDocument.getInstance().getPageClamped(position)
				.pagePath();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// reads only the image dimensions into opts
		BitmapFactory.decodeFile(path, opts);
		java.io.File f = new java.io.File(path);

		String pagenum = activity.getString(R.string.pagenum);

		holder.title.setText(pagenum
				+ Integer.toString(position + 1));

		String size = activity.getString(R.string.size) + ScanDocument.getInstance().getPageClamped(position).formatSize()
				+ ", " + Integer.toString(opts.outWidth) + "x"
				+ Integer.toString(opts.outHeight);

		holder.size.setText(size);

		String modified = activity.getString(R.string.modified) + new java.sql.Date(f.lastModified()).toLocaleString();

		holder.description.setText(modified);

		// Falls back to the empty icon while the slot is unloaded, out of range or already
		// recycled.
		if (thumbnails != null && position < thumbnails.size()
				&& thumbnails.get(position) != null
				&& !((Bitmap) thumbnails.get(position)).isRecycled()) {
			holder.icon.setImageBitmap((Bitmap) thumbnails.get(position));
		} else
			holder.icon.setImageResource(R.drawable.emptyicon);

		holder.mark.setImageResource(R.drawable.check_on);

		if (position < selectedFlags.size()
				&& (Boolean) selectedFlags.get(position))
			holder.mark.setVisibility(View.VISIBLE);
		else
			holder.mark.setVisibility(View.INVISIBLE);

		// The grabber appears on each row that has a flag while dragMode is on, and is cleared
		// otherwise so a reused row loses it.
		if (position < selectedFlags.size() && dragMode)
			holder.grabber.setImageResource(R.drawable.grabber);
		else
			holder.grabber.setImageBitmap(null);

		return view;
	}

	public void refresh() {
		initThumbnails();
		notifyDataSetChanged();
	}

	public void recycleThumbnails() {

		if (thumbnails == null)
			return;

		// The loader checks this before each page, and the loop below polls every 100 ms until the
		// loader reports it has ended, so no slot is recycled while it may still be written. The
		// constructor's first call returns earlier because thumbnails is still null.
		cancelLoad = true;

		// waits for the background loader to finish
		while (!loadFinished) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) {
			}
		}

		for (int i = 0, count = thumbnails.size(); i < count; ++i) {

			if (thumbnails.get(i) != null) {
				((Bitmap) thumbnails.get(i)).recycle();
			}
			// Nulling each slot makes getView show the empty icon until the next load.
			thumbnails.set(i, null);
		}
		notifyDataSetChanged();

		System.gc();
		System.runFinalization();
		System.gc();
	}

	public void toggleSelection(int position) {
		boolean mark = (Boolean) selectedFlags.get((int) getItemId(position));
		mark = !mark;
		selectedFlags.set(position, mark);
		notifyDataSetChanged();
	}

	/**
	 * Unlike toggleSelection, this does not call notifyDataSetChanged.
	 */
	public void selectAll() {
		for (int i = 0, count = selectedFlags.size(); i < count; ++i)
			selectedFlags.set(i, true);
	}

	public int countSelected() {
		int count = 0;

		int max = selectedFlags.size();
		for (int i = 0; i < max; i++) {
			if ((Boolean) selectedFlags.get(i) == true) count++;
		}
		return count;
	}

	public boolean hasSelection() {
		for (int i = 0, count = selectedFlags.size(); i < count; ++i)
			if ((Boolean) selectedFlags.get(i) == true)
				return true;
		return false;
	}

	public void clearSelection() {
		for (int i = 0, count = selectedFlags.size(); i < count; ++i)
			selectedFlags.set(i, false);
	}

	/**
	 * Returns the static list itself, so changes made through it change the adapter's selection.
	 */
	public ArrayList<Boolean> getSelectedFlags() {
		return selectedFlags;
	}

	/**
	 * to indexes the lists after the removal: with pages [A,B,C,D], moveItem(0,2) removes A and
	 * inserts it at 2, giving [B,C,A,D]. The same remove and insert run on the document, the
	 * thumbnails and the flags, keeping all three aligned.
	 */
	public void moveItem(int from, int to) {
		Page page = ScanDocument.getInstance().removePage(from);
		Bitmap bitmap = (Bitmap) thumbnails.remove(from);
		Boolean flag = (Boolean) selectedFlags.remove(from);
		ScanDocument.getInstance().insertPage(to, page);
		thumbnails.add(to, bitmap);
		selectedFlags.add(to, flag);
		notifyDataSetChanged();
	}

	/**
	 * Leaving drag mode also clears every selection flag.
	 */
	public void setDragMode(boolean value) {
		dragMode = value;
		if (!dragMode)
			clearSelection();
		notifyDataSetChanged();
	}

}
