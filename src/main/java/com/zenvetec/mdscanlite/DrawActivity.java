/*
 * Hosts a painter that edits the current page image. initPainter picks an engine, and onCreate
 * hands it the layout containers. The menu IDs, navigation flags, menu preparation and unhandled
 * menu items are all passed to the painter. OK asks it to write to the page's file, and Home
 * cancels. If no painter could be set up, the activity shows no menu and does nothing on save.
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdatec.painter.DefaultPainter;

public class DrawActivity extends BaseActivity {

    protected boolean autoFitWidth;
    protected boolean autoFitHeight;
    Painter painter = null;

    /**
     * Both auto-fit flags default to true and are passed to the painter in onCreate; subclasses
     * can change these protected fields.
     */
    public DrawActivity() {
        autoFitWidth = true;
        autoFitHeight = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cust_activity_draw);

        initPainter();

        if (painter != null) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.viewContainer);
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.viewLayout);
            // The fit scale comes from the starting intent and is 1.0 when the extra is absent.
            float fitscale = getIntent().getFloatExtra("com.mdscan.view_fitscale", 1.0f);
            painter.setupViews(frameLayout, relativeLayout, autoFitWidth, autoFitHeight, fitscale);
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With no painter, no menu is set up, since the menu resource IDs come from the painter.
        if (painter != null) {
            setupMenu(menu);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = handleMenuItem(item.getItemId()) ;

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }


    /**
     * PainterEngine is tried first. RET_NEEDINSTALL leaves painter null, which disables the menu,
     * views and save. Any other failure falls back to DefaultPainter, whose init result is not
     * checked.
     */
    private void initPainter() {
        painter = new PainterEngine();
        Painter.PainterResult initResult = painter.init(this);
        if (initResult != Painter.PainterResult.RET_OK) {
            if (initResult == Painter.PainterResult.RET_NEEDINSTALL) {
                painter = null;
            } else {
                painter = new DefaultPainter();
                painter.init(this);
            }
        }
    }


    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    protected String getHelpPage() { return null; }

    @Override
    public int getMenuResId() { return painter != null ? painter.getMenuId() : 0; }

    @Override
    public int getAltMenuResId() {return painter != null ? painter.getAltMenuId() : 0; }

    @Override
    public int getNavFlags() {
        return painter != null ? painter.getNavigationFlags() : 0;
    }


    @Override
    public void updateMenuItems(Menu menu) {
        if (painter != null) {
            painter.prepareMenu(menu);
        }
    }

    @Override
    public boolean handleMenuItem(int itemId) {
        boolean ret = true;
        switch (itemId) {

            case android.R.id.home:
                // Home leaves with RESULT_CANCELED, so the page file is not written.
                setResult(RESULT_CANCELED,  new Intent() );
                finish();
                break;

            case R.id.menu_ok:
                saveAndFinish();
                break;

            default:
                // Items the activity does not handle go to the painter; they count as unhandled
                // when there is no painter.
                ret = painter != null && painter.onMenuItem(itemId);
                break;
        }

        return ret;
    }


    void saveAndFinish() {

        if (painter != null) {

            // The painter gets prepareSave before the page is flagged as modified and save is
            // called with the page's file name. A failed save keeps the activity open with a
            // centred toast.
            painter.prepareSave();

            int index = DocumentManager.getCurrentIndex();
            Page page = DocumentManager.getInstance().getPage(index);

            Intent result = new Intent();
            page.setModified();

            if (painter.save(page.getFileName())) {
                setResult(RESULT_OK, result);
                finish();
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    // --- Painter class events handler ---
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The painter is released after the base class has finished its own teardown.
        if (painter != null) {
            painter.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (painter != null) {
            super.onConfigurationChanged(newConfig);
        }
    }


}
