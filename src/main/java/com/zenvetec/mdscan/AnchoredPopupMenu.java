/*
 * Shows an AppCompat popup menu attached to an anchor view, with item icons forced visible.
 * Callers fill the menu through getMenu or getMenuInflater, optionally set a click listener, then
 * call show. Item selections travel from the MenuBuilder callback to that listener. The shorter
 * constructors chain to the five-argument one, defaulting to NO_GRAVITY and the theme's
 * popupMenuStyle attribute.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.AttrRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import androidx.appcompat.R;

public class AnchoredPopupMenu {
    private final Context context;

    private final MenuBuilder menuBuilder;
    private final View anchorView;
    final MenuPopupHelper popupHelper;

    /**
     * Read when an item is selected, not at construction, so it can be set before or after show;
     * while null, selections return false and count as unhandled.
     */
    PopupMenu.OnMenuItemClickListener menuItemClickListener;
    public AnchoredPopupMenu( Context context, View anchor) {
        this(context, anchor, Gravity.NO_GRAVITY);
    }

    public Menu getMenu() {
        return menuBuilder;
    }

    public MenuInflater getMenuInflater() {
        // Returns a fresh inflater on each call; inflate into getMenu() so the items land in the
        // menu the popup displays.
        return new SupportMenuInflater(context);
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }
    public void show() {
        popupHelper.show();
    }

    public AnchoredPopupMenu(final Context context, View anchor, int gravity){
        this(context, anchor, gravity, R.attr.popupMenuStyle, 0);
    }
    public AnchoredPopupMenu(Context context, View anchor, int gravity, @AttrRes int popupStyleAttr, @StyleRes int popupStyleRes) {
        this.context = context;
        anchorView = anchor;

        menuBuilder = new MenuBuilder(context);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (menuItemClickListener != null) {
                    return menuItemClickListener.onMenuItemClick(item);
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {}
        });
        popupHelper = new MenuPopupHelper(context, menuBuilder, anchor, false, popupStyleAttr, popupStyleRes);
        popupHelper.setGravity(gravity);
        popupHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Nothing to do when the popup is dismissed.
            }
        });

        // Without this, the popup would not draw item icons.
        popupHelper.setForceShowIcon(true);
    }

}
