/*
 * Declares the callbacks a screen supplies to build its options menu and handle item selections.
 */
package com.zenvetec.mdscan;

import android.view.Menu;

public interface MenuCallbacks {
    void onCreateOptionsMenu2(Menu menu);

    boolean onOptionsItemSelected2(int id);

    int getMenuId();

    int getTitleId();
    int getIconId();

}
