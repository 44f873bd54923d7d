/*
 * Shows an array of strings as checkbox rows and keeps the caller's selected list in step with the
 * checkboxes, in single- or multi-select mode. The selected list is the caller's own object and is
 * changed in place by the check listeners. The static suppressCheckEvents flag is raised around
 * every programmatic setChecked so the listener ignores those changes and only user clicks edit
 * the selection.
 */
package com.zenvetec.mdscan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter {
    private String[] items;
    private ArrayList selected;
    private boolean multiSelect;
    private View.OnClickListener clickListener;
    /**
     * Static, so the flag is shared by all adapter instances and rows.
     */
    static boolean suppressCheckEvents = false;

    public ArrayList getSelected() {
        return selected;
    }

    public LanguageAdapter(String[] items, ArrayList selected, View.OnClickListener clickListener, boolean multiSelect) {
        this.items = items;
        this.selected = selected;
        this.multiSelect = multiSelect;
        this.clickListener = clickListener;
    }

    // ViewHolder for a single checkbox row
    public class CheckViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private final ViewGroup parent;
        public CheckViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
            this.parent = parent;
            checkBox = (CheckBox) itemView.findViewById(R.id.textView);
            // At creation the row still holds the layout's text, so this check uses that text;
            // bindRow then sets the real value and checked state.
            String value = (String) checkBox.getText();
            suppressCheckEvents = true;
            checkBox.setChecked(selected.contains(value));
            suppressCheckEvents = false;
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (suppressCheckEvents) {
                        return;
                    }
                    String value = (String) checkBox.getText();
                    if (isChecked) {
                        // In single-select mode, checking a row clears the list and unchecks the
                        // other visible rows before adding the new value, leaving at most one
                        // selection; in multi-select mode the value is appended.
                        if (multiSelect == false) {
                            if (selected.size() > 0) {
                                selected.clear();
                                uncheckOthers(value);
                            }
                            selected.add(value);
                        }
                        else {
                            selected.add(value);
                        }
                    }
                    else {
                        selected.remove(value);
                    }
                }
            });
        }
        /**
         * Walks only the rows currently attached to the parent; rows bound later take their state
         * from bindRow against the already cleared list.
         */
        private void uncheckOthers(String value) {
            suppressCheckEvents = true;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View v = parent.getChildAt(i);
                View v1 = v.findViewById(R.id.textView);
                if (v1 == null) continue;
                if (v1 instanceof CheckBox == false) continue;
                CheckBox c = (CheckBox) v1;
                if (((String) c.getText()).equals(value) == false) {
                    c.setChecked(false);
                }
            }
            suppressCheckEvents = false;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }
    }

    /**
     * Text is set before the checked state, and both happen with the listener muted, so rebinding
     * a recycled view does not alter the selection.
     */
    public void bindRow(CheckViewHolder holder, int rowID) {
        String value = items[rowID];
        holder.getCheckBox().setText(value);
        suppressCheckEvents = true;
        holder.getCheckBox().setChecked(selected.contains(value));
        suppressCheckEvents = false;
    }

    @Override
    public CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row_item_mc, parent, false);
        CheckViewHolder recyclerViewHolder = new CheckViewHolder(view, parent);
        return recyclerViewHolder;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CheckViewHolder viewHolder = (CheckViewHolder) holder;
        bindRow(viewHolder, position);
        return;
    }

}
