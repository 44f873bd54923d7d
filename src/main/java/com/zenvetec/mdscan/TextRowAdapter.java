package com.zenvetec.mdscan;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetec.mdscanlite.R;

/**
 * Shows one string per row. The array is held as passed, not copied, so it must be non-null, and
 * any change to it appears when rows are rebound.
 */
public class TextRowAdapter extends RecyclerView.Adapter {

    private String[] items;
    private View.OnClickListener listener;


    public class TextRowHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final Drawable background;

        public TextRowHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row turns light gray before the shared listener runs. bindText resets
                    // this colour when the row is rebound.
                    view.setBackgroundColor(Color.LTGRAY);
                    // listener must be non-null once rows can be clicked.
                    listener.onClick(view);
                }
            });
            textView = (TextView) view.findViewById(R.id.textView);
            background = view.getBackground();
        }

        public TextView getTextView() { return textView; }
    }

    public void bindText(TextRowHolder holder, final int position) {
        holder.itemView.setBackground(holder.background);
        holder.getTextView().setText(items[position]);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public TextRowAdapter(String[] items, View.OnClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TextRowHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.text_row_item, parent, false);
        TextRowHolder vh = new TextRowHolder(v);
        return vh;
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates a TextRowHolder.
        bindText((TextRowHolder) holder, position);
    }
}
