/*
 * Lists the FileQueue entries in a one-column grid, edits the compression settings and saves the
 * results. A start without saved state clears the queue, enters MDScan mode (launchedFromMDScan)
 * and asks PermissionHelper to export every page path of the current ScanDocument. The
 * ImageUtils.ImageCallback methods receive progress, selection, removal and finish events and
 * refresh the adapter and the info text. Saving goes through FileQueue.saveFiles. In MDScan mode
 * the resulting showMessage call closes the screen with RESULT_OK. onActivityResult routes the
 * directory picker, export target and image pick results.
 */
package com.calroren.jpegoptimizer;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvetec.mdscan.ActivityMDScan;
import com.zenvetec.mdscan.PagesListActivity;
import com.zenvetec.mdscan.ScanDocument;
import com.zenvetec.mdscanlite.R;

import calmera.OptimizerPrefs;

@SuppressWarnings("deprecation")
public class JpegOptimizerActivity extends ActivityMDScan implements ImageUtils.ImageCallback, PopupMenu.OnMenuItemClickListener {
    RecyclerView recyclerView;
    FileAdapter adapter;
    boolean launchedFromMDScan = false;
    boolean hasChanges = false;

    /**
     * Converts density-independent pixels with the display metrics and rounds; 10 dp at density
     * 2.0 gives 20 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }


    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 1311 stores the picked tree URI as the JPEG directory, clears the gallery
        // location and takes persistable read/write permission so the grant outlasts this process.
        if (requestCode == 1311) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                //Get Uri from activity result
                //Persist URI in shared preference so that you can use it later on
                OptimizerPrefs.setJpegDir(this, uri);
                OptimizerPrefs.setGalleryLocation(this, null);
                this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else if (requestCode == 1314) {
            // Request 1314 does the same and then resumes the save that was waiting for a
            // directory.
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                //Get Uri from activity result
                //Persist URI in shared preference so that you can use it later on
                OptimizerPrefs.setJpegDir(this, uri);
                OptimizerPrefs.setGalleryLocation(this, null);
                this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //And finally start your local operation
                FileQueue.getInstance().saveFiles(this);
            }
        } else if (requestCode != 1312 || resultCode != RESULT_OK) {
            // a successful 1312 result only goes on to the base class
            if (requestCode == 1313 && resultCode == RESULT_OK) {
                // Copies the exported file to the location chosen for request 1313; other results
                // go to ImageUtils.onPickResult, and when that handles one the base class is
                // skipped.
                FileQueue.getInstance().exportTo(this, intent.getData());
            } else if (ImageUtils.onPickResult(this, requestCode, resultCode, intent))
                return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showParamsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.params, null);

        builder.setTitle(R.string.action_params);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);
        final TextView qualityText = (TextView) v.findViewById(R.id.quality_text);
        final SeekBar qualitySeek = (SeekBar) v.findViewById(R.id.quality_seek);

        qualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Quality is the SeekBar progress plus 5, so progress 0 shows 5 and progress 70
                // shows 75; the prefs read and write below use the same offset.
                qualityText.setText(Integer.toString(progress + 5));

            }
        });
        qualitySeek.setProgress(OptimizerPrefs.getQuality(this) - 5);
        qualityText.setText(Integer.toString(OptimizerPrefs.getQuality(this)));

        final Spinner sizes = (Spinner) v.findViewById(R.id.sizes);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sizes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizes.setAdapter(adapter);
        sizes.setSelection(OptimizerPrefs.getOutputSizeIndex(this));
        final CheckBox noiseReduction = (CheckBox) v.findViewById(R.id.noisereduction);
        noiseReduction.setChecked(OptimizerPrefs.isNoiseReduction(this));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Compares the dialog values with the stored prefs before they are overwritten, so
                // only a real change re-optimizes the queue; this local hasChanges hides the field
                // of the same name.
                boolean hasChanges = (OptimizerPrefs.getOutputSizeIndex(JpegOptimizerActivity.this) != sizes.getSelectedItemPosition()) ||
                        (OptimizerPrefs.getQuality(JpegOptimizerActivity.this) != qualitySeek.getProgress() + 5) ||
                        (OptimizerPrefs.isNoiseReduction(JpegOptimizerActivity.this) != noiseReduction.isChecked());
                OptimizerPrefs.setOutputSize(JpegOptimizerActivity.this, sizes.getSelectedItemPosition());
                OptimizerPrefs.setQuality(JpegOptimizerActivity.this, qualitySeek.getProgress() + 5);
                OptimizerPrefs.setNoiseReduction(JpegOptimizerActivity.this, noiseReduction.isChecked());

                if (hasChanges)
                    FileQueue.getInstance().updateFiles(JpegOptimizerActivity.this);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.show();

    }


    /**
     * Outside MDScan mode nothing happens. In MDScan mode an empty queue closes the screen at
     * once; otherwise saving starts, and the screen closes later through showMessage.
     */
    private void onSaveClicked(View view) {
        if (FileQueue.getInstance().size() == 0) {
            if (launchedFromMDScan)
                finish();
            return;
        }
        if (launchedFromMDScan) {
            FileQueue.getInstance().saveFiles(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        item.getItemId();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Screen-specific ids are tried first; unhandled ones fall through to the base class.
        if (onOptionsItemSelected2(item.getItemId()))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jpeg_activity_main);

        setTitle("JPEG Optimizer");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper.requestStoragePermission(JpegOptimizerActivity.this, view);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rv);

        GridLayoutManager layoutManager=new GridLayoutManager(this,1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter=new FileAdapter(this);
        recyclerView.setAdapter(adapter);

        // Only a fresh start imports pages; after recreation the queue comes back through
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            if (getIntent() == null) {
                finish();
                return;

            }
            launchedFromMDScan = true;
            hasChanges = false;
            // FileQueue is a singleton, so entries from an earlier visit would otherwise still be
            // listed.
            FileQueue.getInstance().clear();
            int count = ScanDocument.getInstance().getPageCount();
            if (count > 0) {
                String[] names = new String[count];
                for (int i = 0; i < count; i++)
                    names[i] = ScanDocument.getInstance().getPageClamped(i).pagePath();
                PermissionHelper.requestExportPermission(this, findViewById(R.id.fab), names);
            }
        }
        // The add button ends up hidden on every path that reaches this point.
        fab.hide();

    }

    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflateMenus(menu);

        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] results) {

        if (PermissionHelper.onPermissionResult(this, requestCode, permissions, results))
            return;
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the singleton's list with the copy stored in the bundle, then restores MDScan
        // mode and redraws the info text.
        FileQueue.getInstance().restoreState(savedInstanceState);
        launchedFromMDScan = savedInstanceState.getBoolean("FromMDScan", false);
        if (launchedFromMDScan) {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            if (fab != null) {
                fab.hide();
            }
        }
        updateInfoText();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The whole list goes into the bundle, since the FileQueue singleton does not survive the
        // process being killed.
        FileQueue.getInstance().saveState(savedInstanceState);
        savedInstanceState.putBoolean("FromMDScan", launchedFromMDScan);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean isLocked() {
        // The MDScan flag is what buildSaveMessage passes to exportToGallery as its locked
        // argument.
        return launchedFromMDScan;
    }

    @Override
    public void onIndexSelected(int index) {
        adapter.select(index);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onIndexRemoved(int index) {
        FileQueue.getInstance().removeFile(index);
        adapter.notifyDataSetChanged();
        updateInfoText();
    }

    @Override
    public void onFinished() {
        adapter.notifyDataSetChanged();
        updateInfoText();
    }

    @Override
    public void onScrollTo(int index) {
        adapter.deselect(index);
        adapter.notifyDataSetChanged();

        updateInfoText();

    }

    /**
     * Builds up to three lines: the file count, then the size limit from prefs (width x height, or
     * the not-limited text when width is 0 or less), then for more than one file the original
     * total, a slash and the estimated total. The estimate is left off while getEstimatedSize
     * returns 0. With an empty queue in MDScan mode the text is blank.
     */
    private void updateInfoText() {
        TextView tv = findViewById(R.id.info_all);
        String text = getString(R.string.files_loaded) + " ";
        int count = FileQueue.getInstance().size();
        if (count == 0) {
            if (!launchedFromMDScan)
                text += "0\n";
            else
                text = "";
        } else {
            text += Integer.toString(count) + "\n";
            text += getString(R.string.image_size) + " ";
            int w = OptimizerPrefs.getSizeWidth(JpegOptimizerActivity.this);
            int h = OptimizerPrefs.getSizeHeight(JpegOptimizerActivity.this);
            if (w > 0) {
                text += Integer.toString(w) + "x" + Integer.toString(h);
            } else {
                text += getString(R.string.not_limitted);
            }
            if (count > 1) {
                text += "\n" + getString(R.string.sizes) + " ";
                long orgsize = FileQueue.getInstance().getOriginalTotalSize();
                long optsize = FileQueue.getInstance().getEstimatedSize();
                text += ImageUtils.formatSize(orgsize) + "/";
                if (optsize > 0)
                    text += ImageUtils.formatSize(optsize);
            }
        }
        tv.setText(text);

    }

    @Override
    protected String getHelpUrl() {
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        Intent intent = new Intent(this, PagesListActivity.class);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public void setOptimizing(boolean optimizing) {
        adapter.notifyDataSetChanged();
        // Keeps the newest entry, the last position, in view while optimization runs.
        recyclerView.scrollToPosition(FileQueue.getInstance().size() - 1);
        updateInfoText();

    }

    @Override
    public void showMessage(String message) {
        // Outside MDScan mode a non-null message is only toasted. In MDScan mode any message,
        // including an error or null, clears the queue, leaves MDScan mode and finishes with
        // RESULT_OK.
        if (!launchedFromMDScan) {
            if (message != null)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK, new Intent());
        FileQueue.getInstance().clear();
        launchedFromMDScan = false;
        finish();
    }

    @Override
    public boolean onOptionsItemSelected2(int id) {

        if (id == R.id.action_save) {
            onSaveClicked(findViewById(R.id.action_save));
            return true;
        } else if (id == R.id.action_params) {
            showParamsDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        // In MDScan mode the save action shows the done icon.
        if (launchedFromMDScan) {
            MenuItem item = menu.findItem(R.id.action_save);
            if (item != null) {
                item.setIcon(R.drawable.done);
            }
        }
    }

    @Override
    public int getMenuId() {
        return R.menu.jpeg_menu;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        // Delegated results take the same path as this activity's own onActivityResult.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isMultiSelect() {
        // Returns the hasChanges field, which makes buildSaveMessage replace originals instead of
        // exporting to the gallery; onCreate sets it to false.
        return hasChanges;
    }

    @Override
    public int getTitleId() {
        return R.menu.jpeg_menu;
    }

    /**
     * Gives grid cells equal gaps. When includeEdge is set, the outer edges also get the full gap,
     * and each pair of neighbours splits the gap between them so every column keeps the same
     * width.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spanCount 3 and spacing 30, column 0 gets left 30 and right 10, column 1
                // gets 20 and 20, and column 2 gets 10 and 30. The first row also gets a top gap,
                // and every row gets a bottom gap.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // With spanCount 3 and spacing 30, the columns get left/right 0/20, 10/10 and
                // 20/0, and only rows after the first get a top gap.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
