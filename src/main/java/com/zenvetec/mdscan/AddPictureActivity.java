/*
 * Lets the user place an image stamp, given by the "imageUri" extra, on pages of the shared
 * ScanDocument, paging through them with a ViewPager. Each page is a PageFragment whose
 * StampOverlayView is tagged with the page index. The activity finds those views through the
 * static pageContainer to refresh the stamp after an add, delete or resize. Menu items are shown
 * or hidden by whether the current page has an overlay. Done reloads the document's pages and
 * returns RESULT_OK. The static fields are shared by the fragments and the activity, and onCreate
 * resets them.
 */
package com.zenvetec.mdscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetec.mdscanlite.R;

public class AddPictureActivity extends ActivityMDScan {
    ViewPager pager;
    FragmentPagerAdapter pagerAdapter;
    /**
     * Container handed to the first page fragment's onCreateView, searched with findViewWithTag
     * using the page index as a string. It is reset in onCreate and cleared in onDestroy when it
     * still refers to this pager.
     */
    static ViewGroup pageContainer = null;

    /**
     * Ensures the stamp is placed automatically on the starting page only once. onCreate sets it
     * to true when there is saved state, so recreation does not place it again.
     */
    static boolean startPageStampHandled = false;

    /**
     * Read from the launching intent in onCreate and used by both the fragments and addStamp to
     * create overlays.
     */
    static Uri imageUri;


    public static class PageFragment extends Fragment {
        /**
         * The page index goes into the arguments, which the framework keeps when it recreates the
         * fragment.
         */
        public static PageFragment newInstance(int sectionNumber) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Only the first container is kept; later fragments in the same pager share it.
            if(pageContainer == null) {
                pageContainer = container;
            }

            int page = getArguments().getInt("section_number");

            StampOverlayView pageView = new StampOverlayView(container.getContext());
            // The tag is the string page index, the key that addStamp, deleteStamp, the size
            // dialog and onPageSelected use to find this view.
            pageView.setTag(Integer.toString(page));
            Page p = ScanDocument.getInstance().getPageClamped(page);

            // Only the document's current page gets the stamp when its view is first built; other
            // pages need add_stamp.
            if (page == ScanDocument.getCurrentPage() && !startPageStampHandled) {
                startPageStampHandled = true;
                p.initImageOverlay(container.getContext(), imageUri);
            }

            pageView.setImageBitmap(p.loadBitmap(container.getContext(), false, false));
            // Overlays added earlier by addStamp are picked up here when a page's view is built
            // later.
            pageView.setStamp(p.getImageOverlay());

            return pageView;
        }

    }

    /**
     * Creates an overlay only when the current page has none, then pushes it to the page view if
     * that view exists. If the view has not been built yet, onCreateView picks up the overlay
     * later. The menu is refreshed in either case.
     */
    private void addStamp(){
        int page = pager.getCurrentItem();
        Page p = ScanDocument.getInstance().getPageClamped(page);

        if(p.getImageOverlay() == null) {
            p.initImageOverlay(this, imageUri);

            if (pageContainer != null) {
                String t = Integer.toString(page);
                StampOverlayView iv = (StampOverlayView) pageContainer.findViewWithTag(t);
                if (iv != null) {
                    iv.setStamp(p.getImageOverlay());
                }
            }
        }

        refreshActionState();
    }

    /**
     * Does nothing when the page has no overlay; otherwise it clears the overlay, passes the
     * page's current overlay to its view and refreshes the menu.
     */
    private void deleteStamp(){
        int page = pager.getCurrentItem();
        Page p = ScanDocument.getInstance().getPageClamped(page);

        if(p.getImageOverlay() != null) {
            p.clearImageOverlay();

            if (pageContainer != null) {
                String t = Integer.toString(page);
                StampOverlayView iv = (StampOverlayView) pageContainer.findViewWithTag(t);
                if (iv != null) {
                    iv.setStamp(p.getImageOverlay());
                }
            }
            refreshActionState();
        }
    }

    private void saveAndFinish(){
        // The document reloads its pages before the result is returned with an empty intent.
        ScanDocument.getInstance().reloadPages(this);
        Intent resultIntent = new Intent();
        setResult(android.app.Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * The stored stamp size is in inches, while units 0 means millimetres and 1 means inches, as
     * the conversions show. The fields are prefilled in the chosen unit. The unit spinner converts
     * the field values when the unit changes, and OK converts back to inches before saving.
     */
    private void showSizeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.setsize, null);
        alertDialogBuilder.setView(alertLayout);

        Spinner spinner = (Spinner) alertLayout.findViewById(R.id.units_val);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.units, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(SettingsPrefs.getUnits(this));

        final EditText widthField = (EditText) alertLayout.findViewById(R.id.width_val);
        final EditText heightField = (EditText) alertLayout.findViewById(R.id.height_val);
        float[] size = new float[2];
        SettingsPrefs.loadStampSize(this,size);
        if (SettingsPrefs.getUnits(this) == 0) {
            size[0] *= 25.4;
            size[1] *= 25.4;

            // round to 1/10
            size[0] = ((int) (size[0] * 10)) / 10.0f;
            size[1] = ((int) (size[1] * 10)) / 10.0f;
        }
        widthField.setText(Float.toString(size[0]));
        heightField.setText(Float.toString(size[1]));

        // Converts the fields only when the new unit differs from the stored one; the same unit,
        // as on the spinner's initial selection, just stores the unit again. If either field
        // cannot be parsed, the spinner reverts to the stored unit and the unit is not saved.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int units, long id) {

                if (SettingsPrefs.getUnits(AddPictureActivity.this) == 0) {
                    if (units == 1) {
                        // from mm to in
                        float width, height;
                        try {
                            width = Float.parseFloat(widthField.getText().toString());
                            height = Float.parseFloat(heightField.getText().toString());
                        } catch (NumberFormatException e) {
                            parent.setSelection(SettingsPrefs.getUnits(AddPictureActivity.this));
                            return;
                        }

                        // Adding 0.005 before truncating rounds to the nearest hundredth, e.g. 30
                        // mm becomes 1.1811 + 0.005 = 1.1861 and then 1.18 in.
                        width = width / 25.4f + 0.005f;
                        height = height / 25.4f + 0.005f;

                        // round to 1/100
                        width = ((int) (width * 100)) / 100.0f;
                        height = ((int) (height * 100)) / 100.0f;

                        widthField.setText(Float.toString(width));
                        heightField.setText(Float.toString(height));
                    }
                } else {
                    if (units == 0) {
                        // from in to mm
                        float width, height;
                        try {
                            width = Float.parseFloat(widthField.getText().toString());
                            height = Float.parseFloat(heightField.getText().toString());
                        } catch (NumberFormatException e) {
                            parent.setSelection(SettingsPrefs.getUnits(AddPictureActivity.this));
                            return;
                        }

                        // Adding 0.05 before truncating rounds to tenths, e.g. 1.18 in becomes
                        // 29.972 + 0.05 = 30.022 and then 30.0 mm.
                        width = width * 25.4f + 0.05f;
                        height = height * 25.4f + 0.05f;

                        // round to 1/10
                        width = ((int) (width * 10)) / 10.0f;
                        height = ((int) (height * 10)) / 10.0f;

                        widthField.setText(Float.toString(width));
                        heightField.setText(Float.toString(height));
                    }
                }
                // Saved at once, even if the dialog is later cancelled, so the OK handler's
                // getUnits matches the units of the field values.
                SettingsPrefs.setUnits(AddPictureActivity.this, units);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // Unparseable input closes the dialog without saving. Otherwise millimetres are converted
        // to inches, e.g. 50.8 becomes 2.0, and the size is stored. Only the current page's
        // overlay, if any, has its bounds recomputed and its view and menu refreshed.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String swidth = widthField.getText().toString();
                String sheight = heightField.getText().toString();
                float[] size = new float[2];
                try {
                    size[0] = Float.parseFloat(swidth);
                    size[1] = Float.parseFloat(sheight);
                } catch (NumberFormatException e) {
                    return;
                }
                if (SettingsPrefs.getUnits(AddPictureActivity.this) == 0) {
                    // convert to inches
                    size[0] /= 25.4f;
                    size[1] /= 25.4f;
                }

                SettingsPrefs.setStampSize(AddPictureActivity.this, size);

                int page = pager.getCurrentItem();
                Page p = ScanDocument.getInstance().getPageClamped(page);

                if (p.getImageOverlay() != null) {

                    p.getImageOverlay().updateBounds(AddPictureActivity.this, p);
                    if (pageContainer != null) {
                        String t = Integer.toString(page);
                        StampOverlayView iv = (StampOverlayView) pageContainer.findViewWithTag(t);
                        if (iv != null) {
                            iv.setStamp(p.getImageOverlay());
                        }
                    }
                    refreshActionState();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.show();
    }


    @Override
    protected String getHelpUrl() {
        // With no parent intent, up just finishes this activity and back uses the default
        // behavior.
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data){
        // Results from the base launchers are forwarded here, and onActivityResult only calls
        // super, so no result is handled.
        this.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The statics outlive activity instances in the process, so they are reset before any
        // fragment view is built for this instance.
        pageContainer = null;
        startPageStampHandled = savedInstanceState != null;

        super.onCreate(savedInstanceState);

        // Document state is restored before the pager adapter is set, because getCount and the
        // fragments read from ScanDocument.
        ScanDocument.restoreState(this, savedInstanceState);

        // The base setContentView also installs the toolbars and applies the theme color.
        setContentView(R.layout.cust_activity_add_sign);

        imageUri = getIntent().getParcelableExtra("imageUri");

        // Create the adapter that will return a fragment for each page.
        pagerAdapter = new StampPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setTitle(getText(R.string.pagenum) + Integer.toString(position + 1));
                Page p = ScanDocument.getInstance().getPageClamped(position);
                if (p != null) {
                    if (pageContainer != null) {
                        String t = Integer.toString(position);
                        StampOverlayView iv = (StampOverlayView) pageContainer.findViewWithTag(t);
                        if (iv != null) {
                            iv.setStamp(p.getImageOverlay());
                        }
                    }
                    refreshActionState();
                }    
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starts on the document's current page; the title is set here directly rather than
        // relying on onPageSelected.
        pager.setCurrentItem(ScanDocument.getCurrentPage());
        setTitle(getText(R.string.pagenum) + Integer.toString(ScanDocument.getCurrentPage() + 1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflateMenus(menu);
        refreshActionState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stamp-screen items are checked first; anything else goes to the base class for home,
        // about and help.
        if(onOptionsItemSelected2(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ScanDocument.saveState(outState);
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still refers to this activity's pager, leaving a container set by
        // another instance in place.
        if (pageContainer == pager) {
            pageContainer = null;
        }
        super.onDestroy();
    }


    public void refreshActionState() {
        refreshMenu();
    }

    @Override
    public boolean onOptionsItemSelected2(int id) {
        switch(id){
            case R.id.size:
                showSizeDialog();
                return true;
            case R.id.done:
                saveAndFinish();
                return true;
            case R.id.delete_stamp:
                deleteStamp();
                return true;
            case R.id.add_stamp:
                addStamp();
                return true;
        }
        return false;
    }

    @Override
    public int getTitleId() {
        return R.menu.add_stamp;
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public int getMenuId() {
        return R.menu.add_stamp;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        if(menu == null){
            return;
        }

        
        int page = pager.getCurrentItem();

        
        Page p = ScanDocument.getInstance().getPageClamped(page);

        if(p.getImageOverlay() == null){
            menu.setGroupVisible(R.id.group_stamp, false);
        } else{
            menu.setGroupVisible(R.id.group_stamp, true);
        }

        MenuItem item = menu.findItem(R.id.add_stamp);
        if (item != null) {
            if(p.getImageOverlay() == null) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
    }

    /**
     * Gives one PageFragment per document page, with the count taken from ScanDocument.
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position.
     */
    public class StampPagerAdapter extends FragmentPagerAdapter {
        public StampPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return ScanDocument.getInstance().getPageCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getText(R.string.pagenum) + Integer.toString(position + 1);
        }
    }

}
