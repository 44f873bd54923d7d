/*
 * Lets the user adjust the four crop corners of the current page on a SelectAreaView, rotate the
 * image, detect the corners automatically, and then send the page off for processing. The rotation
 * and the edited corners are kept in angle and corners. They are copied from the view on pause and
 * on rotation, stored in the saved-state bundle, and reapplied by loadImage on every resume, so
 * edits survive both pausing and recreation. The mode field decides what the calculate action does
 * and which icon it shows. Corner detection runs as an ImageProcessor pass whose result comes back
 * through onStateChanged. "Done" writes the results into the Page, starts processing with the
 * chosen preset, and returns to the page or list screen.
 */
package com.zenvetec.mdscanlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

public class SelectAreaActivity extends BaseActivity
    implements SelectAreaView.SelectListener
	   ,ImageProcessor.PageEventListener
{
    private SelectAreaView cropView;
    /**
     * CALCULATE means the calculate action runs corner detection; RESET means it restores the
     * page's default corners.
     */
    SelectAreaMode mode = SelectAreaMode.CALCULATE;
   /**
    * The view's total rotation, read back from the view after each rotation; 0 means the image is
    * unrotated.
    */
   int angle = 0;
   /**
    * Null until the first pause, rotation or state restore. Once set, it overrides the page's own
    * corners in loadImage.
    */
   Point[] corners = null;


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore doc id and page id
        DocumentManager.restoreState(savedInstanceState);

        angle = 0;
        // Each missing key falls back to the page's stored corner. A bundle saved while corners
        // was null therefore rebuilds the page's own corners; for example, a missing "Corner2x"
        // yields the x of the page's third corner.
        if (savedInstanceState != null) {
            angle =  savedInstanceState.getInt("Angle",  0);

            corners = new Point[4];
            Page p = DocumentManager.getDocument().getPage(DocumentManager.getPageIndex());
            for (int i = 0; i < 4; i++) {
                corners[i] = new Point();
                corners[i].x = savedInstanceState.getInt("Corner" + Integer.toString(i) + "x",  p.getCorners()[i].x);
                corners[i].y = savedInstanceState.getInt("Corner" + Integer.toString(i) + "y",  p.getCorners()[i].y);
            }
        }


        initViews();

        f().a(true);

        ActionBar actionBar = f();
        actionBar.b(30);
        Context inflateContext = null;
        // Uses the action bar's themed context on API 14 and later and the activity before that,
        // for inflating the preset spinner.
        if (Build.VERSION.SDK_INT >= 14)
            inflateContext = actionBar.getThemedContext();
        else
            inflateContext = this;
        View custImageView = View.inflate(inflateContext, R.layout.process_as, null);

        Spinner spinner = (Spinner)custImageView.findViewById(R.id.spinner);
        CharSequence[] items = getResources().getTextArray(R.array.presets);
        // The spinner shows the preset names, and every pick is written straight to preferences.
        // The done action later reads it back for ImageProcessor.forPreset.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner_item,   android.R.id.text1, items);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Preferences.getPreset(this));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                 Preferences.setPreset(SelectAreaActivity.this, pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        actionBar.setCustomView(custImageView, new ActionBar.LayoutParams(Gravity.RIGHT));

        // A page still on its default corners starts in CALCULATE, and one with edited corners
        // starts in RESET. A missing document or page reports a memory error.
        if (DocumentManager.getDocument() != null) {
            Page p = DocumentManager.getDocument().getPage(DocumentManager.getPageIndex());
            if (p != null) {
                if (p.hasDefaultCorners()) {
                    mode = SelectAreaMode.CALCULATE;
                } else {
                    mode = SelectAreaMode.RESET;
                }
            }else{
                RequestCodes.error = RequestCodes.ErrorCode.ERROR_MEMORY;
                RequestCodes.showError(this);
            }
        }else{
            RequestCodes.error = RequestCodes.ErrorCode.ERROR_MEMORY;
            RequestCodes.showError(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        createMenu(menu1);
        return true;
    }

    /**
     * The page bitmap is loaded fresh on each resume, because onPause clears it from the view.
     */
    private void loadImage() {
        Page p = DocumentManager.getDocument().getPage(DocumentManager.getPageIndex());
        if (p == null) {
            Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bitmap = p.getBitmap(this, true);
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG).show();
        } else {
            cropView.setImageBitmap(bitmap);
            // The page corners go in first, then the saved rotation is applied and the view
            // refitted. Saved corners were read from the view after rotating, so they are applied
            // last to overwrite the unrotated ones.
            cropView.setCorners(p.getCorners());

            if (angle != 0) {
                cropView.rotateBy(angle);
                cropView.fitToView();
            }

            if (corners != null) {
                 cropView.setCorners(corners);
            }

            // Attaches to a processor that is still running, if any, so events from a detection
            // pass started before a pause or recreation still reach this activity.
            ImageProcessor imageProcessor = RequestCodes.getProcessor();
            if (imageProcessor != null) {
                imageProcessor.attach(this);
            }
         }
    }

    @Override
    public void onResume() {
        super.onResume();
         loadImage();
    }

    @Override
    public void onPause() {
        // Corners are read out before the bitmap is released, so onResume can restore the user's
        // edits. The four points are allocated lazily on first use.
        super.onPause();
        if (corners == null) {
            corners = new Point[4];
            for (int i = 0; i < 4; i++)
                corners[i] = new Point();
        }

        cropView.getCorners(corners);
        cropView.setImageBitmap(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (handleMenuAction(menuItem.getItemId()))
            return true;
        return super.onOptionsItemSelected(menuItem);
    }

    // stores the rotated image in the page
    private void saveCorners() {
        if (cropView.getAngle() != 0) {
            Bitmap bitmap = cropView.getBitmap();
            if (bitmap != null) {
                DocumentManager.getDocument().getPage(DocumentManager.getPageIndex()).saveBitmap(bitmap, 85);
            }
        }
    }

    @Override
    public boolean handleMenuAction(int action) {
        switch (action) {
            case R.id.rotate_right:
                rotateBy(90);
                break;
            case R.id.rotate_left:
                rotateBy(-90);
                break;
            // In CALCULATE mode a bounds-calculation pass starts, and its result arrives in
            // onStateChanged, which switches to RESET. In RESET mode the default corners are
            // restored at once and the mode goes back to CALCULATE.
            case R.id.calculate:
                if (mode == SelectAreaMode.CALCULATE) {
                    ImageProcessor imageProcessor = new ImageProcessor();
                    imageProcessor.setup(this, ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
                    imageProcessor.attach(this);
                } else {
                    Page page = DocumentManager.getDocument().getPage(DocumentManager.getPageIndex());
                    page.resetCorners();
                    cropView.setCorners(page.getCorners());
                    cropView.invalidate();
                    mode = SelectAreaMode.CALCULATE;
                    refreshUi();
                }
                break;
            case R.id.done:
                // The rotated bitmap is saved before the view's corners are copied into the page's
                // own corner array, and only then does processing start with the stored preset.
                saveCorners();
                Page page2 = DocumentManager.getDocument().getPage(DocumentManager.getPageIndex());
                cropView.getCorners(page2.getCorners());
                RequestCodes.startProcessing(this, ImageProcessor.forPreset(Preferences.getPreset(this)),true, false);

                // Layout mode 0 returns to PageActivity; any other mode returns to
                // PagesListActivity. Only mode 1 adds start_expanded, so mode 2 opens the list
                // unexpanded. CLEAR_TOP reuses an existing instance below in the stack.
                Intent intent = new Intent(this, (Preferences.getLayoutMode(this) == 0) ? PageActivity.class : PagesListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Preferences.getLayoutMode(this) == 1) {
                  // open PagesListActivity expanded view if large screen layout is used
                  intent.putExtra("start_expanded", true);
                }
                startActivity(intent);
                break;
            case R.id.menu_camera:
              CameraHelper.capture(this, cropView);
              break;
          case R.id.magnifier: {
              // Flips the stored preference and applies it to the view, and refreshUi then updates
              // the item's check mark.
              boolean magnifierEnabled = !Preferences.isMagnifierEnabled(this);
              cropView.setMagnifierEnabled(magnifierEnabled);
              Preferences.setMagnifierEnabled(this, magnifierEnabled);
              refreshUi();
              break;
          }
            case R.id.midcorners: {
                boolean midCornersEnabled = !Preferences.isMidCornersEnabled(this);
                cropView.setMidpointHandlesEnabled(midCornersEnabled);
                Preferences.setMidCornersEnabled(this, midCornersEnabled);
                refreshUi();
                break;
            }

            default:
                return false;
        }
        return true;
    }


    @Override
  public void onRequestPermissionsResult(int requestCode,  String[] permissions,   int[] grantResults) {
      // Permission results are offered to CameraHelper first and reach super only if it does not
      // handle them.
      if (!CameraHelper.handlePermissionsResult(this, requestCode, permissions,grantResults)) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
  }

    /**
     * Image and corners rotate together, and the angle is read back from the view instead of being
     * summed here. The corners snapshot is refreshed so a later save holds the rotated positions.
     */
    private void rotateBy(int value) {
        cropView.rotateBy(value);
        cropView.rotateCorners(value);
        cropView.fitToView();
        angle = cropView.getAngle();

        if (corners == null) {
            corners = new Point[4];
            for (int i = 0; i < 4; i++)
                corners[i] = new Point();
        }

        cropView.getCorners(corners);
    }


    /**
     * Only STATE_PROCESSED matters. The corners the pass stored in the page are shown, and the
     * mode switches to RESET so the next calculate action restores the defaults.
     */
    @Override
    public void onStateChanged(ImageProcessor.PageItem state)
        {
        if (state == ImageProcessor.PageItem.STATE_PROCESSED) {
            Page page = DocumentManager.getDocument().getPage(DocumentManager.getPageIndex());
            cropView.setCorners(page.getCorners());
            cropView.invalidate();
            mode = SelectAreaMode.RESET;
            refreshUi();
            RequestCodes.notifyProcessingChanged();
        }
    }

    /**
     * The view reports a mode, and the menus are rebuilt only when it differs from the current
     * one.
     */
    @Override
    public void onAction(SelectAreaMode selectAreaMode) {
        if (selectAreaMode != mode) {
            mode =  selectAreaMode;
            refreshUi();
        }
    }

    @Override
    public void onStateFinished(ImageProcessor.PageItem state)
    {
    }


    /**
     * Up returns to the page list, clearing any activities stacked above it.
     */
    @Override
    protected Intent getUpIntent() {
        Intent upIntent = new Intent(this, PagesListActivity.class);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return upIntent;
    }


    @Override
    protected String getHelpFile() {
        return "screen_area.html";
    }


    @Override
    public int getMenuResId()  {
        return R.menu.select_area;
    }

    @Override
    public int getToolbarMenuResId() {
        return R.menu.select_area_tbar;
    }

    @Override
    public int getActionBarMenuResId() {
        return R.menu.select_area_abar;
    }

    protected void refreshUi() {
        invalidateMenus();
    }


    /**
     * Check states come from preferences, and the calculate icon shows the current mode: the
     * calculate icon in CALCULATE, the reset icon in RESET.
     */
    @Override
    public void updateMenuItems(Menu menu1) {
        if (menu1 != null) {
            MenuItem itemMag = menu1.findItem(R.id.magnifier);
            if (itemMag != null) {
                itemMag.setChecked(Preferences.isMagnifierEnabled(this));
            }
            MenuItem itemMid = menu1.findItem(R.id.midcorners);
            if (itemMid != null) {
                itemMid.setChecked(Preferences.isMidCornersEnabled(this));
            }

            MenuItem itemCalc = menu1.findItem(R.id.calculate);
            if (itemCalc != null) {
                itemCalc.setIcon((mode == SelectAreaMode.CALCULATE)? R.drawable.calculate : R.drawable.reset);
            }
        }
    }

    /**
     * The magnifier and midpoint-handle settings are applied from preferences whenever the view is
     * created.
     */
    protected void initViews() {
      setContentView(R.layout.cust_activity_select_area);
      cropView = (SelectAreaView) findViewById(R.id.image_view);
      cropView.setMagnifierEnabled(Preferences.isMagnifierEnabled(this));
      cropView.setMidpointHandlesEnabled(Preferences.isMidCornersEnabled(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A new image from ScanProcessor replaces the page. The angle and the saved corners are
    // cleared so that onResume does not reapply the old rotation or edits. The mode is then
    // recomputed, and detection starts automatically if auto-calculate is on.
    if (resultCode == RESULT_OK && ScanProcessor.handleActivityResult(this, requestCode, resultCode, data, false, "")) {
        Page page = DocumentManager.getDocument().getPage(DocumentManager.getPageIndex());
        cropView.setImageBitmap(page.getBitmap(this, true));
        cropView.setCorners(page.getCorners());
        angle = 0;
        corners = null;
        mode = page.hasDefaultCorners() ? SelectAreaMode.CALCULATE : SelectAreaMode.RESET;
        refreshUi();

         if (Preferences.isAutoCalculate(this)) {
             ImageProcessor imageProcessor = new ImageProcessor();
             imageProcessor.setup(this, ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
             imageProcessor.attach(this);
             }
     }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DocumentManager.saveState(outState);

        // The angle is always saved, but the corners only once captured; onCreate falls back to
        // the page's corners for any missing key.
        outState.putInt("Angle",  angle);
        if (corners != null) {
            for (int i = 0; i < 4; i++) {
                outState.putInt("Corner" + Integer.toString(i) + "x",  corners[i].x);
                outState.putInt("Corner" + Integer.toString(i) + "y",  corners[i].y);
            }
        }
    }


    /**
     * Rebuilds the menus after a configuration change, so check states and the calculate icon
     * match the current settings.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshUi();
    }


/**
 * The two states of the calculate action, switched by detection results, resets, view callbacks
 * and new images.
 */
public enum SelectAreaMode {CALCULATE, RESET}
  
}
