/*
 * Inflates a menu resource into a new popup anchored to a view, attaches the listener and shows
 * it. Each call builds a separate popup.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * Opens a menu resource as a popup anchored to a view.
 */
public class PopupMenuHelper {
    public static void showPopupMenu(Activity activity, View anchor, int menuRes,
                                     PopupMenu.OnMenuItemClickListener listener) {
        AnchoredPopupMenu popup = new AnchoredPopupMenu(activity, anchor);
        // The items must be inflated before show, or the popup opens empty.
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }
}
