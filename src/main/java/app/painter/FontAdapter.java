/*
 * Lets a spinner show font family names, each drawn in its own typeface: the closed spinner view
 * and every drop-down row both go through one styling step applied to the row ArrayAdapter builds.
 */
package app.painter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter of font family names; each name is shown in its own font.
 */
public class FontAdapter extends ArrayAdapter<String> {

	public FontAdapter(Context context, int resource, List<String> families) {
		super(context, resource, families);
		// The drop-down rows use the platform's spinner drop-down layout, whatever row layout the
		// constructor gets.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Builds the face from the family name at this position; a row that is not a TextView is
	 * returned unstyled.
	 */
	private View styled(View v, int position) {
		if (v instanceof TextView) {
			((TextView) v).setTypeface(Typeface.create(getItem(position), Typeface.NORMAL));
		}
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return styled(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return styled(super.getDropDownView(position, convertView, parent), position);
	}
}
