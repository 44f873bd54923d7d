package com.zenvetec.mdscanlite;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one ListView row.
 */

public class RowViewHolder {
    /**
     * Stored as the row view's tag. getView and clearThumbnail read the child views from it.
     */
    TextView titleView;
    TextView descriptionView;
    TextView sizeView;
    ImageView markView;
    ImageView iconView;
    ImageView grabberView;
}
