/*
 * Fixed two-row adapter for a shot selector: row 0 shows the camera entry and row 1 the batch-mode
 * entry, each drawn in a newly inflated shotselector_item layout.
 */
package com.zenvetec.mdscanlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ShotSelectorAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public Activity activity;
	
	public ShotSelectorAdapter(Activity activity) {
		super();
		this.activity = activity;
		this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// Must match the cases in getView; a higher position would skip the switch and show the
		// layout's default contents.
		return 2;
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * No data object backs the rows; callers go by position, which also serves as the id.
	 */
	public Object getItem(int position) {
		return null;
	}

	public View getView(int position,View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new row view.
		View view = inflater.inflate(R.layout.shotselector_item, null);
		ImageView iv = (ImageView)view.findViewById(R.id.icon);
		TextView tv = (TextView)view.findViewById(R.id.title);
		TextView dv = (TextView)view.findViewById(R.id.description);
		switch(position) {
		case 0:
			iv.setImageResource(R.drawable.shotsel_camera);
			tv.setText(R.string.shotphoto_label);
			dv.setText(R.string.shotphoto_description);
			break;
		case 1:
			iv.setImageResource(R.drawable.shotsel_batch);
			tv.setText(R.string.batchmode_label);
			dv.setText(R.string.batchmode_description);
			break;
		}
			
		return view;
    }
}
