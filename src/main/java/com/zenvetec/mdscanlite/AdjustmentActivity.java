/*
 * Lets the user change the brightness, contrast and saturation of the current page and writes the
 * result back to that page's file. Three seek bars centred at 50 set the fields; each user change
 * rebuilds one colour matrix and applies it as a filter on the preview, so the image pixels stay
 * as they are while the user edits. OK runs saveImage, which redraws the page bitmap through the
 * same matrix and writes it out as JPEG. Undo puts every value back to neutral, and a long press
 * on a control shows its name.
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AdjustmentActivity extends BaseActivity implements View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

    ZoomImageView imageView;
    /**
     * The three values start at neutral: contrast and saturation are factors where 1 means no
     * change, and brightness is an offset added to each channel where 0 means no change.
     */
    float contrast = 1.0f;
    float brightness = 0.0f;
    float saturation = 1.0f;
    /**
     * Shared by preview and save: applyColorFilter fills it and saveToFile reads it. A save with
     * no slider moved uses the identity matrix a new ColorMatrix starts as.
     */
    android.graphics.ColorMatrix colorMatrix = new android.graphics.ColorMatrix();
    /**
     * Set once the user moves a slider; it drives the undo item and is cleared by
     * onCreateOptionsMenu and resetAdjustments.
     */
    boolean modified = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cust_activity_adjustment);

        imageView = (ZoomImageView) findViewById(R.id.image_view);
        imageView.initZoom();

        SeekBar sb;

        sb = (SeekBar)findViewById(R.id.brightness);
        // Each bar runs from 0 to 100, and 50 is the middle that onProgressChanged maps to no
        // change.
        sb.setMax(100);
        sb.setProgress(50);
        sb.setOnSeekBarChangeListener(this);
        sb.setLongClickable(true);
        sb.setOnLongClickListener(this);

        sb = (SeekBar)findViewById(R.id.contrast);
        sb.setMax(100);
        sb.setProgress(50);
        sb.setOnSeekBarChangeListener(this);
        sb.setLongClickable(true);
        sb.setOnLongClickListener(this);

        sb = (SeekBar)findViewById(R.id.saturation);
        sb.setMax(100);
        sb.setProgress(50);
        sb.setOnSeekBarChangeListener(this);
        sb.setLongClickable(true);
        sb.setOnLongClickListener(this);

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
    public boolean onCreateOptionsMenu(Menu menu) {

        setupMenu(menu);
        // Building the menu also clears modified, so undo starts out disabled.
        modified = false;
        refreshPreview();

        return true;
    }

    /**
     * Only the menu is refreshed here; the image preview changes through applyColorFilter.
     */
    protected void refreshPreview() {
        updateMenu();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = handleMenuItem(item.getItemId()) ;

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }


    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    protected String getHelpPage() { return null; }

    @Override
    public int getMenuResId() { return R.menu.adjustment; }

    @Override
    public int getAltMenuResId() { return R.menu.adjustment; }

    @Override
    public int getNavFlags() { return 0; }


    @Override
    public void updateMenuItems(Menu menu) {

        if (menu != null) {

            MenuItem undoItem = menu.findItem(R.id.menu_undo);
            if (undoItem != null) {

                undoItem.setEnabled(modified);
                undoItem.setIcon(modified ? R.drawable.undo : R.drawable.empty);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page comes from the document manager's current index each time the activity resumes.
        // A missing page or bitmap leaves the view empty and shows the out-of-memory message.
        Page page = DocumentManager.getInstance().getPage(DocumentManager.getCurrentIndex());
        if( page == null ) {
            Toast.makeText(this, getString(R.string.nomemory) , Toast.LENGTH_LONG).show();
        } else {

            Bitmap bm = page.getBitmap(this, true);

            if( bm == null ) {
                Toast.makeText( this, getString(R.string.nomemory) , Toast.LENGTH_LONG).show();
            } else {
                imageView.setImageBitmap(bm);

                // INVISIBLE hides the saturation bar but keeps its space in the layout, since a
                // grayscale page has no colour to change.
                if (page.isGrayscale()) {
                    findViewById(R.id.saturation).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user changes count, so the setProgress calls in resetAdjustments do not mark the
        // image as modified.
        if (fromUser) {

            switch (seekBar.getId()) {
                case R.id.brightness:
                    // Progress 0..100 becomes an offset of -150..150 per channel; for example, 60
                    // gives (60-50)*3 = 30.
                    brightness = (progress - 50) * 3;
                    break;

                case R.id.contrast:
                    // Progress 0..100 becomes a factor of 0..2; for example, 75 gives 1 + 25/50 =
                    // 1.5. Saturation below uses the same mapping.
                    contrast = 1.0f + ((progress - 50) / 50.0f);
                    break;

                case R.id.saturation:
                    saturation = 1.0f + ((progress - 50) / 50.0f);
                    break;
            }

            modified = true;
            refreshPreview();
            applyColorFilter();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    private void buildColorMatrix(android.graphics.ColorMatrix cm, float brightness, float contrast, float saturation) {

        // shift keeps mid-gray fixed under contrast: with contrast 2, shift is 255*(1-2)/2 =
        // -127.5, and 127.5*2 - 127.5 = 127.5.
        float shift = 255.0f * (1.0f - contrast) / 2.0f;
        float satr = 1.0f - saturation;
        // Luminance weights scaled by 1 - saturation. At saturation 0 every row becomes the same
        // weighted sum, which gives gray; at 1 the weights are zero and the diagonal is 1, so the
        // colour is unchanged.
        float rWeight = 0.3086f * satr;
        float gWeight = 0.6094f * satr;
        float bWeight = 0.0820f * satr;

        // Each row gives R, G or B from the input channels, with the constant offset in the fifth
        // column. Alpha passes through unchanged, and contrast scales the whole saturation part.
        cm.set(new float[] {
            (rWeight+saturation) * contrast, gWeight * contrast, bWeight * contrast, 0, shift + brightness,
            rWeight * contrast, (gWeight+saturation) * contrast, bWeight * contrast, 0, shift + brightness,
            rWeight * contrast, gWeight * contrast, (bWeight+saturation) * contrast, 0, shift + brightness,
            0, 0, 0, 1, 0});

    }

    private void applyColorFilter() {

        buildColorMatrix(colorMatrix, brightness, contrast, saturation);
        android.graphics.ColorMatrixColorFilter cmf = new android.graphics.ColorMatrixColorFilter(colorMatrix);
        // The filter changes only how the view draws the bitmap; the page's pixels are not changed
        // until saveToFile.
        imageView.setColorFilter(cmf); // set filter to ImageView
        imageView.invalidate();
    }

    @Override
    public boolean handleMenuItem(int itemId) {
        boolean ret = true;
        switch (itemId) {
            // Undo brings the sliders back to 50 and the values back to neutral, then reapplies
            // the now-neutral filter.
            case R.id.menu_undo:
                resetAdjustments();
                break;

            case R.id.menu_ok:
                saveImage();
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    private void resetAdjustments() {

        contrast = 1.0f;
        brightness = 0.0f;
        saturation = 1.0f;

        SeekBar sb;

        sb = (SeekBar)findViewById(R.id.brightness);
        sb.setProgress(50);
        sb.setOnSeekBarChangeListener(this);

        sb = (SeekBar)findViewById(R.id.contrast);
        sb.setProgress(50);
        sb.setOnSeekBarChangeListener(this);

        sb = (SeekBar)findViewById(R.id.saturation);
        sb.setProgress(50);

        applyColorFilter();

        modified = false;
        refreshPreview();
    }





    void saveImage() {

        int index = DocumentManager.getCurrentIndex();
        Page page = DocumentManager.getInstance().getPage(index);

        Intent result = new Intent();
        if( page != null ) {
            // The page is flagged as modified before the save is tried, whatever the outcome.
            page.setModified();
        }

        // On success the activity returns RESULT_OK with an empty intent and closes. If the page
        // is missing or the write fails, it stays open and shows a centred toast.
        if( page != null && saveToFile( page.getFileName() )) {
            setResult(RESULT_OK, result);
            finish();
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage) , Toast.LENGTH_SHORT);
            toast.setGravity( Gravity.CENTER, 0,0 );
            toast.show();
        }
    }




    boolean saveToFile( String filename) {

        boolean ok = false;

        Page page = DocumentManager.getInstance().getPage(DocumentManager.getCurrentIndex());
        if( page != null )
        {
            Bitmap bm = page.getBitmap(this, false);
            if( bm != null )
            {

                try {

                    // draw the original into a new bitmap through the color filter
                    Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                    // The new bitmap is the same size as the source, and the identity Matrix draws
                    // the source at 0,0 with no scaling, so the output keeps the page's
                    // dimensions.
                    Canvas canvas = new Canvas(bitmap);

                    Paint paint = new Paint();
                    android.graphics.ColorMatrixColorFilter cmf = new android.graphics.ColorMatrixColorFilter(colorMatrix);
                    paint.setColorFilter(cmf); // set filter to Paint

                    Matrix m = new Matrix();
                    m.reset();
                    canvas.drawBitmap(bm, m, paint);

                    File outputFile = new File(filename);
                    OutputStream outStream = new FileOutputStream(outputFile);
                    try {
                        // The image is compressed as JPEG at the quality from Preferences and
                        // written over the page's own file name. The finally block closes the
                        // stream even if compress or flush throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, Preferences.getJpegQuality( this ), outStream);
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }

                    // ok becomes true only when every step above ran without throwing; any
                    // exception is caught and leaves the result false.
                    ok = true;
                } catch (Exception e)	{
                }
            }
        }

        return ok;
    }



    /**
     * A long press on a bar or on its icon shows a toast with the control's name. Returning false
     * leaves the long click unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        int stringId = 0;
        switch (view.getId()) {

            case R.id.brightness:
            case R.id.imageBrightness:
                stringId = R.string.brightness;
                break;

            case R.id.contrast:
            case R.id.imageContrast:
                stringId = R.string.contrast;
                break;

            case R.id.saturation:
            case R.id.imageSaturation:
                stringId = R.string.saturation;
                break;
        }

        Toast.makeText(this, getString(stringId) , Toast.LENGTH_SHORT).show();

        return false;
    }
}
