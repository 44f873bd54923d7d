/*
 * Lets the user tune the brightness, contrast and saturation of the document's current page with
 * three seek bars, and writes the result back to the page on confirmation. Each user move of a bar
 * updates one of three fields, rebuilds the shared colorMatrix and applies it as a color filter to
 * the ZoomImageView preview. saveImage draws the page bitmap through that same matrix, so the
 * saved image matches the preview. The changed flag drives the undo item, and undo puts every bar
 * and field back to neutral. Long-pressing a bar or its icon shows a toast naming it.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.zenvetec.mdscanlite.R;

public class AdjustmentActivity extends ActivityMDScan
        implements SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {

    ZoomImageView imageView;

    /**
     * Contrast 1, brightness 0 and saturation 1 produce the identity matrix, so the page starts
     * unchanged.
     */
    float contrast = 1.f;
    float brightness = 0.f;
    float saturation = 1.f;
    /**
     * Shared between the preview filter and saveImage, so it must hold the latest values before
     * saving.
     */
    ColorMatrix colorMatrix = new ColorMatrix();
    boolean changed = false;

    // Builds a combined brightness / contrast / saturation matrix using luminance weights
    private void computeColorMatrix(ColorMatrix cm, float brightness, float contrast, float saturation) {

        // Luminance weights that sum to 1.0 (0.3086 + 0.6094 + 0.0820), so a grey pixel stays grey
        // when saturation changes.
        float Rf = 0.3086f;
        float Gf = 0.6094f;
        float Bf = 0.0820f;

        // Each output channel is saturation times its own channel plus (1 - saturation) times
        // luminance. At saturation 0 every row becomes the three weights, which gives greyscale.
        // At saturation 1 the off-diagonal terms are 0.
        float A = 1 - saturation;
        float Rw = (Rf * A);
        float Gw = Gf * A;
        float Bw = Bf * A;

        // Every coefficient is scaled by contrast. For a grey input each row sums to contrast, so
        // grey value g becomes g * contrast + t.
        float RK = (Rw + saturation) * contrast;
        float RG = Gw * contrast;
        float RB = Bw * contrast;

        float GR = Rw * contrast;
        float GK = (Gw + saturation) * contrast;
        float GB = Bw * contrast;

        float BR = Rw * contrast;
        float BG = Gw * contrast;
        float BK = (Bw + saturation) * contrast;

        // Keeps mid grey fixed under contrast, then adds brightness. For contrast 1.5 and
        // brightness 0, t = 255 * (-0.5) / 2 = -63.75, and 127.5 * 1.5 - 63.75 = 127.5.
        float t = (255.0f * (1.0f - contrast)) / 2.0f + brightness;

        // A row-major 4x5 ColorMatrix with columns R, G, B, A and offset. The last row passes
        // alpha through unchanged.
        float[] array = new float[]{
                RK, RG, RB, 0, t,
                GR, GK, GB, 0, t,
                BR, BG, BK, 0, t,
                0, 0, 0, 1, 0
        };

        cm.set(array);
    }

    private void resetAdjustments() {
        contrast = 1.f;
        brightness = 0.f;
        saturation = 1.f;

        SeekBar s = findViewById(R.id.brightness);
        // Progress 50 is the neutral position under onProgressChanged's mapping. Programmatic
        // setProgress calls report fromUser false, so they do not change the fields or mark a
        // change.
        s.setProgress(50);
        s.setOnSeekBarChangeListener(this);

        s = findViewById(R.id.contrast);
        s.setProgress(50);
        s.setOnSeekBarChangeListener(this);

        s = findViewById(R.id.saturation);
        s.setProgress(50);

        applyFilter();

        // Cleared after the bars and preview are reset, so undo is disabled again.
        changed = false;
        refreshMenu3();
    }

    private void applyFilter() {
        computeColorMatrix(colorMatrix, brightness, contrast, saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

        // Only the preview is filtered here; the page bitmap is untouched until saveImage.
        imageView.setColorFilter(filter);
        imageView.invalidate();
    }

    /**
     * The undo copy of the page is taken before saveImage reloads its bitmap. On failure a toast is shown and
     * the screen stays open.
     */
    void saveAdjustments() {
        int pageNo = ScanDocument.getCurrentPage();
        Page sp = ScanDocument.getInstance().getPageClamped(pageNo);
        if (sp != null) {
            sp.backup();
        }

        // The screen closes with RESULT_OK only when saving succeeds.
        if (saveImage()) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else {
            Toast aToast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage), Toast.LENGTH_SHORT);
            aToast.setGravity(Gravity.CENTER, 0, 0);
            aToast.show();
        }
    }

    /**
     * Returns false when no page or bitmap can be loaded, or when drawing or saving throws. It
     * returns true only after saveBitmapWithoutInfo returns normally.
     */
    boolean saveImage() {
        Page sp = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());
        if (sp == null) {
            return false;
        }

        Bitmap b = sp.loadBitmap(this, false, false);
        if (b == null) {
            return false;
        }

        boolean retCode = false;
        try {
            // Draws onto a new ARGB_8888 bitmap of the same size with an identity matrix, so only
            // the color filter changes the pixels.
            Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            ColorMatrixColorFilter f = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(f);

            Matrix matrix = new Matrix();
            matrix.reset();
            canvas.drawBitmap(b, matrix, paint);

            sp.saveBitmapWithoutInfo(this, bitmap, SettingsPrefs.getQuality(this), true, true);
            retCode = true;
        } catch (Exception e) {
        }

        return retCode;
    }


    protected void refreshMenu3() {
        refreshMenu();
    }

    @Override
    public boolean onOptionsItemSelected2(int itemId) {
        boolean ok = true;
        switch (itemId) {
            case R.id.menu_undo:
                resetAdjustments();
                break;
            case R.id.menu_ok:
                saveAdjustments();
                break;
            default:
                ok = false;
                break;
        }
        return ok;
    }

    @Override
    public int getTitleId() {
        return R.menu.adjustment;
    }

    @Override
    public int getMenuId() {
        return R.menu.adjustment;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        if (menu == null) return;

        // Undo is enabled only after a user change. Otherwise it shows the empty drawable, so the
        // item looks blank.
        MenuItem item = menu.findItem(R.id.menu_undo);
        if (item != null) {
            item.setEnabled(changed);
            item.setIcon(changed ? R.drawable.undo : R.drawable.empty);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);

        // The changed flag is cleared each time the menu is built.
        changed = false;
        refreshMenu3();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onOptionsItemSelected2(item.getItemId())) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cust_activity_adjustment);

        imageView = findViewById(R.id.image_view);
        imageView.resetZoom();

        // Each bar runs from 0 to 100 and starts at 50, the neutral point. The long-click listener
        // lets the bar show its name.
        SeekBar s = findViewById(R.id.brightness);
        s.setMax(100);
        s.setProgress(50);
        s.setOnSeekBarChangeListener(this);
        s.setLongClickable(true);
        s.setOnLongClickListener(this);

        s = findViewById(R.id.contrast);
        s.setMax(100);
        s.setProgress(50);
        s.setOnSeekBarChangeListener(this);
        s.setLongClickable(true);
        s.setOnLongClickListener(this);

        s = findViewById(R.id.saturation);
        s.setMax(100);
        s.setProgress(50);
        s.setOnSeekBarChangeListener(this);
        s.setLongClickable(true);
        s.setOnLongClickListener(this);

        View v = findViewById(R.id.imageBrightness);
        v.setLongClickable(true);
        v.setOnLongClickListener(this);

        v = findViewById(R.id.imageContrast);
        v.setLongClickable(true);
        v.setOnLongClickListener(this);

        v = findViewById(R.id.imageSaturation);
        v.setLongClickable(true);
        v.setOnLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page bitmap is reloaded on every resume. If the page or its bitmap cannot be loaded,
        // a nomemory toast appears and the preview stays unset.
        Page sp = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());
        if (sp == null) {
            Toast aToast = Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG);
            aToast.show();
            return;
        }

        Bitmap b = sp.loadBitmap(this, true, true);
        if (b == null) {
            Toast aToast = Toast.makeText(this, getString(R.string.nomemory), Toast.LENGTH_LONG);
            aToast.show();
            return;
        }

        imageView.setImageBitmap(b);

        // On filtered pages only the saturation bar is hidden. Its icon and its field stay as they
        // are.
        if (sp.isFiltered()) {
            View s = findViewById(R.id.saturation);
            s.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Ignores programmatic progress changes, such as those from resetAdjustments, so they
        // neither mark a change nor rebuild the filter.
        if (!fromUser) {
            return;
        }

        switch (bar.getId()) {
            case R.id.brightness:
                // Progress 0 to 100 maps to brightness -150 to +150; for example, 60 gives 30.
                brightness = (progress - 50) * 3.0f;
                break;
            case R.id.contrast:
                // Progress 0 to 100 maps to a factor of 0 to 2; for example, 75 gives 1.5.
                // Saturation below uses the same mapping.
                contrast = ((progress - 50) / 50.0f) + 1.0f;
                break;
            case R.id.saturation:
                saturation = ((progress - 50) / 50.0f) + 1.0f;
                break;
        }

        changed = true;
        refreshMenu3();
        applyFilter();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public boolean onLongClick(View view) {
        int text = 0;

        switch (view.getId()) {
            case R.id.brightness:
            case R.id.imageBrightness:
                text = R.string.brightness;
                break;
            case R.id.contrast:
            case R.id.imageContrast:
                text = R.string.contrast;
                break;
            case R.id.saturation:
            case R.id.imageSaturation:
                text = R.string.saturation;
                break;
        }

        Toast aToast = Toast.makeText(this, getString(text), Toast.LENGTH_SHORT);
        aToast.show();

        // Returning false reports the long click as not consumed.
        return false;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    protected String getHelpUrl() {
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }
}
