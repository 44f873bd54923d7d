/*
 * Holds one list row's child views, stored as the row's tag, so PageAdapter.getView avoids
 * repeated lookups.
 */
package com.zenvetec.mdscanlite;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    TextView title;
    TextView description;
    TextView sizeText;
    ImageView markView;
    ImageView iconView;
    ImageView grabberView;
}
