/*
 * FileAdapter reads every row straight from the FileQueue singleton by position and keeps no list
 * of its own, so getItemCount and binding follow the queue as it is. select and deselect only mark
 * positions busy and do not refresh anything; the row changes at its next bind, which the caller
 * must trigger through the adapter's notify methods. Clicks look the position up again at click
 * time.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetec.mdscanlite.R;

import java.util.HashSet;

/**
 * One row per file of the FileQueue: its name, the original and the optimized size, and a
 * progress bar while it is being optimized (between select and deselect). A click opens the file
 * in FileActivity; the remove button hands the row's index to the host's onIndexRemoved.
 */
public class FileAdapter extends RecyclerView.Adapter {

    /**
     * Starts FileActivity, supplies strings and display names, and receives removals when it
     * implements ImageCallback.
     */
    private final Activity activity;
    /** Indexes whose optimization is running. */
    private final HashSet<Integer> selected = new HashSet<>();

    public class FileHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView info;
        final ProgressBar progress;

        public FileHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.file_name);
            info = (TextView) view.findViewById(R.id.file_info);
            progress = (ProgressBar) view.findViewById(R.id.file_progress);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null file from the queue ends the click without opening anything.
                    OptimizedImage file = FileQueue.getInstance().getFile(getAdapterPosition());
                    if (file == null)
                        return;
                    Intent intent = new Intent(activity, FileActivity.class);
                    // Putting it in an Intent extra requires OptimizedImage to be Parcelable or
                    // Serializable.
                    intent.putExtra("JPEG_FILE", file);
                    activity.startActivity(intent);
                }
            });
            view.findViewById(R.id.file_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = getAdapterPosition();
                    // Skipped while the row has no adapter position, such as during a pending
                    // layout.
                    if (index != RecyclerView.NO_POSITION && activity instanceof ImageUtils.ImageCallback)
                        ((ImageUtils.ImageCallback) activity).onIndexRemoved(index);
                }
            });
        }
    }

    public FileAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does not redraw; the progress bar appears at the next bind of that position.
     */
    public void select(int index) {
        selected.add(index);
    }

    public void deselect(int index) {
        selected.remove(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jpeg_file_item, parent, false);
        return new FileHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileHolder h = (FileHolder) holder;
        OptimizedImage file = FileQueue.getInstance().getFile(position);
        // While busy the bar shows and the optimized size is hidden. Sizes 2097152 and 524288 give
        // "2.0 MB → 512 KB (" followed by the quality label and value.
        boolean busy = selected.contains(position);
        h.name.setText(ImageUtils.getDisplayName(file.getSourceUri(), activity, false));
        String text = ImageUtils.formatSize(file.getOriginalSize());
        // Until the first optimization ends there is no optimized size to show.
        if (!busy && file.getOptimizedSize() > 0)
            text += " \u2192 " + ImageUtils.formatSize(file.getOptimizedSize())
                    + " (" + activity.getString(R.string.jpo_quality) + " " + file.getQuality(activity) + ")";
        h.info.setText(text);
        h.progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // The count is the queue's current size.
        return FileQueue.getInstance().size();
    }
}
