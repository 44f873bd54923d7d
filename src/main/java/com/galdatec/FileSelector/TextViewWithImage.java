/*
 * Lays out an icon and a text label side by side in one horizontal row, splitting the width one
 * part to three by layout weight; callers set the label text and the icon's resource id.
 */
package com.galdatec.FileSelector;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextViewWithImage extends LinearLayout {

    private ImageView icon;
    private TextView label;

    public TextViewWithImage(Context context) {
        super(context);
        setOrientation(HORIZONTAL);

        icon = new ImageView(context);
        label = new TextView(context);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.weight = 1.0f;
        addView(icon, lp);
        lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3);
        addView(label,lp);
    }

    public void setText(String txt) {
        label.setText(txt);
    }

    public void setImageResource(int id) {
        // An id of -1 hides the icon; with the icon GONE it takes no share of the weights, so the
        // label fills the whole row.
        if (id == -1) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(id);
        }
    }

    public CharSequence getText() {
        return label.getText();
    }

}
