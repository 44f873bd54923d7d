/*
 * Lists the projects in Projects.projectPaths, optionally filtered by Projects.searchQuery against
 * each title or formatted modified date, with the matched text highlighted in red. The rows array
 * maps each displayed position to a projectPaths index, and that index also selects the matching
 * thumbnail and selected flag. The constructor starts a ThumbnailLoader2 thread that fills
 * thumbnails and posts to a RefreshHandler after each project. Each of those messages calls
 * notifyDataSetChanged, which rebuilds rows before redrawing. loadCancelled and loadFinished let
 * releaseThumbnails stop that thread before it recycles bitmaps.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/*
 * Adaptor for loading a ListView with Project info.  NOTE: The static Projects.projectPaths is used to
 * identify which projects to show/hide/sort. The indexes of the ArrayLists in this class correspond to the indexes
 * of Projects.projectPaths.
 */

public class ProjectListAdapter extends BaseAdapter {
	public LayoutInflater inflater;
    public ArrayList<Bitmap> thumbnails;
    public RowState rows[]; // List of project rows actually displayed, with filtering applied
    /**
     * Set by matchesFilter as a side effect and read straight after by rebuildRows, so they only
     * describe the last index tested.
     */
    private boolean matchOnDate;
    private int matchIndex;
    public Activity activity;
    public boolean showGrabber = false;

    /**
     * Written on the adapter's thread and read by the loader thread; releaseThumbnails sets it so
     * the loader stops before its next item.
     */
    public Boolean loadCancelled = false;
    /**
     * The loader sets this true when it stops, and releaseThumbnails waits for that before
     * touching the bitmaps.
     */
    Boolean loadFinished = true;
	public ProjectListAdapter(Activity activity) {
		super();
		// The rows start as one unfiltered row per project; a search filter takes effect only on
		// the next notifyDataSetChanged.
		int count = Projects.projectPaths.size();
        rows = new RowState[count];
        for(int i=0; i<count; i++) {
        	rows[i] = new RowState();
        	rows[i].index = i;
        	rows[i].matchStart = rows[i].matchEnd = -1;
        }
		this.activity = activity;
		this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadThumbnails();
	}

	/**
	 * Lets callers drop a row view's bitmap reference, for example before thumbnails are recycled;
	 * a null row or a row without a RowViewHolder tag is left alone.
	 */
	public static void clearThumbnail(View row) {
		if (row == null) return;
        RowViewHolder holder = (RowViewHolder)row.getTag();
        if (holder != null)
            holder.iconView.setImageBitmap(null);
	}
	
    /**
     * Tests the title first and only then the date, so when both contain the query the title match
     * wins. Both texts and the query are upper-cased in the default locale, which makes the test
     * case-insensitive: query "ma" matches title "My Manual" at index 3.
     */
    private boolean matchesFilter(int projectPathIndex) {
        String title = ProjectFile.getTitleOf(Projects.projectPaths.get(projectPathIndex));

        title = title.toUpperCase(Locale.getDefault());

        String query = Projects.searchQuery.toUpperCase(Locale.getDefault());
        int index = title.indexOf(query);
        if (index != -1) {
        	matchIndex = index;
        	matchOnDate = false;
        	return true;
        }

        // The date text uses the same DateFormat that getView prints after its "modified" prefix,
        // so matchIndex lines up with the shown date once that prefix length is added.
        File projDir = new File(Projects.projectPaths.get(projectPathIndex));
        Date d = new Date(projDir.lastModified());
        DateFormat df = DateFormat.getDateInstance();
        String date = df.format(d).toUpperCase(Locale.getDefault());
        index = date.indexOf(query);
        if (index != -1) {
        	matchIndex = index;
        	matchOnDate = true;
        	return true;
        }
        
        return false;
    }	
	
    private void loadThumbnails() {
        // Stops any earlier loader and recycles its bitmaps before the list is replaced.
        releaseThumbnails();

        loadCancelled = false;
        loadFinished = false;

        int count = Projects.projectPaths.size();
        // Pre-filled with nulls so the loader can set any index and getView can test any index
        // without the list growing.
        thumbnails = new ArrayList<Bitmap>();
        for(int i=0;i<count;i++)
            thumbnails.add(null);

        // The handler is created on this thread, so its messages, and the notifyDataSetChanged
        // calls they make, run on this thread's looper rather than on the loader thread.
        Handler handler = new RefreshHandler(this);
        ThumbnailLoader2 launcher = new ThumbnailLoader2(this, count, handler);
        launcher.start();
    }
    
    private void rebuildRows() {
        int count = Projects.projectPaths.size();
        if (Projects.searchQuery.length() == 0) { // No need to filter. Use default sort and don't worry about matching text 
            rows = new RowState[count];
	        for(int i=0; i<count; i++) {
	        	rows[i] = new RowState();
	        	rows[i].index = i;
	        	rows[i].matchStart = rows[i].matchEnd = -1;
	        }
        }
        else {
	        // Do a first pass to find out the size of the array
	        int matchCount = 0;
	        for (int i=0; i<count; i++) {
	            if (matchesFilter(i))
	            	matchCount++;
	        }
	        if (matchCount == 0)
	        	rows = null;
	        rows = new RowState[matchCount];

	        // Re-scan and add all the Rows
	        int j = 0;
	        // matchesFilter runs again for each project because matchIndex and matchOnDate hold
	        // only the latest result; the matching rows keep projectPaths order.
	        for (int i = 0; i < count; i++) {
	            if (matchesFilter(i)) {
	            	rows[j] = new RowState();
	            	rows[j].index = i;
	            	rows[j].matchStart = matchIndex;
	            	// matchEnd is exclusive: a 2-character query found at 3 gives the span 3 to 5.
	            	rows[j].matchEnd = rows[j].matchStart + Projects.searchQuery.length();
	            	rows[j].dateMatch = matchOnDate;
	            	j++;
	            }
	        }
        }       
    }
	
    /**
     * Sets loadCancelled, then blocks the caller, polling loadFinished every 100 ms until the
     * loader stops. It then recycles each bitmap and nulls its slot while keeping the list size,
     * so getView falls back to the empty icon.
     */
    public void releaseThumbnails() {

        if (thumbnails != null) {
	        loadCancelled = true;
	        
	        // Wait until the loader thread has finished
	        while(!loadFinished) {
		        try {
		            Thread.currentThread();
		            Thread.sleep(100L);
		        } catch(Exception e) { }
	        }
	
	        int count = thumbnails.size();
	        for(int i=0; i<count; i++) {
	            if (thumbnails.get(i) != null)
	                thumbnails.get(i).recycle();
	            thumbnails.set(i, null);
	        }
	        // Redraws so that no row keeps showing a recycled bitmap.
	        notifyDataSetChanged();
	        // Asks the VM to collect, run pending finalizers and collect again; these are
	        // requests, not guarantees.
	        System.gc();
	        System.runFinalization();
	        System.gc();
        }
    }

	/**
	 * from and to are displayed positions, translated through rows into projectPaths indexes. The
	 * path, its selected flag and its thumbnail are each removed and reinserted at the same index,
	 * so all three lists stay aligned. Example: moving index 2 to index 5 leaves the project at 5
	 * and shifts the former items 3 to 5 down by one.
	 */
	public void moveItem(int from, int to) {
		String path = Projects.projectPaths.remove(rows[from].index);
		// Move item in selectedFlags 
		boolean b = Projects.selectedFlags.remove(rows[from].index);
		Bitmap bitmap = thumbnails.remove(rows[from].index);
		
		Projects.projectPaths.add(rows[to].index, path);
		Projects.selectedFlags.add(rows[to].index, b);
		thumbnails.add(rows[to].index, bitmap);

		// Our own rows are rebuilt in notifyDataSetChanged()
		notifyDataSetChanged();
	}
	
	public void onDataChanged(Object data) {
		// Does nothing
	}
	
	public int getCount() {
		// A null rows array counts as zero rows.
		return rows == null ? 0 : rows.length;
	}
	
	/**
	 * The id is the projectPaths index, not the displayed position, so it names the same project
	 * whatever filter is applied.
	 */
	public long getItemId(int position) {
		return rows[position].index;
	}

	public Object getItem(int position) {
		return Projects.projectPaths.get((int)getItemId(position));
	}

	/**
	 * Every data change, including each loader message, re-filters the rows before the list
	 * redraws.
	 */
	public void notifyDataSetChanged() {
        rebuildRows();
        
		super.notifyDataSetChanged();
	}
	
	/**
	 * Reuses convertView's RowViewHolder when a view is given; otherwise it inflates
	 * adaptor_content and stores its child views in a new holder tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		if (convertView == null) {
			holder = new RowViewHolder();
			convertView = inflater.inflate(R.layout.adaptor_content, null);
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.descriptionView = (TextView)convertView.findViewById(R.id.description);
			holder.sizeView = (TextView)convertView.findViewById(R.id.size);
			holder.markView = (ImageView)convertView.findViewById(R.id.mark);
			holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
			holder.grabberView = (ImageView)convertView.findViewById(R.id.grabber);
			convertView.setTag(holder);
        } else {
            holder = (RowViewHolder)convertView.getTag();
        }
        
		// Every lookup below uses this projectPaths index, not the displayed position.
		int mappedPosition = rows[position].index;
        File projDir = new File(Projects.projectPaths.get(mappedPosition));
        String description = ProjectFile.getSummary(activity, Projects.projectPaths.get(mappedPosition));

        holder.titleView.setText(description);
        // The title is highlighted only when the row matched on its title, over matchStart to
        // matchEnd with the end excluded.
        if (rows[position].matchStart != -1 && !rows[position].dateMatch) {
            SpannableString spanString = new SpannableString(description); 
        	BackgroundColorSpan highlightSpan= new BackgroundColorSpan(0xFFFF0000); 
        	spanString.setSpan(highlightSpan, rows[position].matchStart, rows[position].matchEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.titleView.setText(spanString);
        }        
        
        description = activity.getString(R.string.size) + ProjectFile.formatSize(Projects.projectPaths.get(mappedPosition));
        holder.sizeView.setText(description);
        
        description = activity.getString(R.string.modified);
        Date d = new Date(projDir.lastModified());
        DateFormat df = DateFormat.getDateInstance();
        description += df.format(d);
        holder.descriptionView.setText(description);
        // A date match is shifted by the length of the "modified" prefix: with a 9-character
        // prefix, a match at 0 to 3 highlights 9 to 12.
        if (rows[position].matchStart != -1 && rows[position].dateMatch) {
            SpannableString spanString = new SpannableString(description); 
        	BackgroundColorSpan highlightSpan= new BackgroundColorSpan(0xFFFF0000);
        	int offset = activity.getString(R.string.modified).length();
        	spanString.setSpan(highlightSpan, rows[position].matchStart + offset, rows[position].matchEnd + offset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        	holder.descriptionView.setText(spanString);
        }        

        // Falls back to the empty icon when the slot is out of range, not yet loaded, or already
        // recycled.
        if (thumbnails != null && mappedPosition < thumbnails.size()
                && thumbnails.get(mappedPosition) != null
                && !thumbnails.get(mappedPosition).isRecycled())
            holder.iconView.setImageBitmap(thumbnails.get(mappedPosition));
        else
            holder.iconView.setImageResource(R.drawable.emptyicon);

		// The check image is set on every row; only its visibility reflects the project's selected
		// flag.
		holder.markView.setImageResource(R.drawable.check_on);
		if (position < Projects.selectedFlags.size() && Projects.selectedFlags.get(mappedPosition).booleanValue()) {
			holder.markView.setVisibility(View.VISIBLE);
		} else
			holder.markView.setVisibility(View.INVISIBLE);

		// Otherwise the grabber image is cleared, so a reused row shows no grabber.
		if (position < Projects.selectedFlags.size() && showGrabber) {
			holder.grabberView.setImageResource(R.drawable.grabber);
		} else
			holder.grabberView.setImageBitmap(null);
			
         return convertView;
     }
	 	
}
