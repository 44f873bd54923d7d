/*
 * Shows one queued image in a zoomable view and lets the user flip between its compressed and
 * source versions. onCreate reads the OptimizedImage from the launching intent's "JPEG_FILE"
 * extra. It finishes early if that extra or the compressed bitmap is missing, and otherwise copies
 * the compressed bitmap into a mutable bitmap that stays attached to the view. The undo/redo
 * action then paints the other version over that same bitmap, toggles showingOriginal and
 * refreshes the title, which names the version shown and its byte size.
 */
package com.calroren.jpegoptimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.zenvetec.mdscan.ActivityMDScan;
import com.zenvetec.mdscanlite.R;

@SuppressLint("MissingSuperCall")
public class FileActivity extends ActivityMDScan {
    /**
     * Width of the source image divided by the width of the temp image, set in onCreate; for
     * example 4000 px over 2000 px gives 2.0.
     */
    float scaleRatio;
    float maxScale;
    OptimizedImage file = null;
    /**
     * True while the shared bitmap holds the source pixels; both updateTitle and the undo/redo
     * toggle read it to pick the label, size and next version.
     */
    boolean showingOriginal = false;
    PhotoView photoView;
    /**
     * The one bitmap the PhotoView shows; toggling draws into it instead of handing the view a new
     * bitmap.
     */
    private Bitmap bitmap;


    @Override
    protected String getHelpUrl() {
        return null;
    }

    /**
     * Produces the version label followed by that version's formatted size in parentheses, using
     * the original size or the optimized size according to showingOriginal.
     */
    private void updateTitle() {
        setTitle(getString(showingOriginal ? R.string.original : R.string.compressed) +
                "(" + ImageUtils.formatSize(showingOriginal ? file.getOriginalSize() :
                file.getOptimizedSize()) + ")");
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        file = (OptimizedImage) getIntent().getSerializableExtra("JPEG_FILE");
        if (file == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_file);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateTitle();
        photoView = (PhotoView) findViewById(R.id.photo_view);

        Bitmap bmp = file.loadOptimized(this, true);
        if (bmp == null) {
            finish();
            return;
        }
        // A mutable copy is required because the toggle wraps this bitmap in a Canvas, and
        // Canvas(Bitmap) throws for an immutable bitmap.
        bitmap = bmp.copy(bmp.getConfig(), true);
        photoView.setImageBitmap(bitmap);
        showingOriginal = false;
        int[] orgsize = ImageUtils.getImageSize(file.getSourceUri(), this);
        int[] cursize = ImageUtils.getImageSize(file.getTempUri(this), this);
        // Both widths are cast to float before dividing so the ratio keeps its fraction: 3000 over
        // 2000 gives 1.5 instead of integer 1.
        scaleRatio = (float) orgsize[0] / (float) cursize[0];
        maxScale = photoView.getMaximumScale();

    }

    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflateMenus(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation reports RESULT_OK with an empty intent before closing.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            return true;
        } else if (id == R.id.action_undo_redo) {
            float scale = photoView.getScale();
            RectF rect = photoView.getDisplayRect();

            if (showingOriginal) {
                Bitmap bmp = file.loadOptimized(this, true);
                // If loading fails the flag is left unchanged, but the title below is still
                // refreshed.
                if (bmp != null) {
                    // Pixels are drawn 1:1 at the top-left corner, and anything beyond the shared
                    // bitmap's width and height is clipped.
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(bmp, 0, 0, null);
                    photoView.invalidate();
                    showingOriginal = false;
                }
            } else {
                Bitmap bmp = file.loadSource(this, true);
                if (bmp != null) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(bmp, 0, 0, null);
                    photoView.invalidate();
                    showingOriginal = true;
                }
            }
            updateTitle();
            return true;
        }

        return false;
    }

    @Override
    public int getIconId() {
        return R.menu.jpeg_menu_file;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected2(int id) {
        return false;
    }

    @Override
    public int getMenuId() {
        return 0;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public int getTitleId() {
        return R.menu.jpeg_menu_file;
    }


}
