/*
 * Base activity for the app's screens: it themes the window and action bars, builds the options
 * menus, sends back and up presses to a parent intent, and starts sub-activities and the ML Kit
 * document scanner. Two result launchers are registered in onCreate, and both pass their results
 * to the abstract handleActivityResult together with the requestCode field. That field is set just
 * before each launch and is kept in the saved instance state. Subclasses supply menu resource ids
 * and the onCreateOptionsMenu2 and onOptionsItemSelected2 callbacks. isWideScreen decides whether
 * the split toolbar is shown and which menu goes into the action bar.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.zenvetec.mdscanlite.R;

public abstract class ActivityMDScan extends AppCompatActivity implements MenuCallbacks{
    /**
     * When true, a back press acts like up navigation even if the back-as-up preference is off. It
     * is reset in onCreate and passed to the parent as the BACK_AS_UP extra.
     */
    public boolean backAsUp = false;

    protected Menu menu;
    protected Toolbar toolbar;
    /**
     * Stays null until onCreate calls registerActivityLauncher, so startActivityWithRequest may
     * only be used after onCreate.
     */
    protected ActivityResultLauncher activityLauncher = null;
    protected ActivityResultLauncher intentSenderLauncher;
    /**
     * Code of the most recent launch. The result callbacks do not receive one, so they read this
     * field; a new launch overwrites it, so only one pending request is tracked.
     */
    protected int requestCode = 0;

    /**
     * Success path of startScan: wraps the scanner's IntentSender in a request and starts it
     * through intentSenderLauncher.
     */
    private void launchIntentSender(IntentSender intentSender) {
        IntentSenderRequest request = new IntentSenderRequest.Builder(intentSender).build();
        intentSenderLauncher.launch(request);
    }
    private void showCameraError(final Exception e) {
        // runOnUiThread makes sure the toast is shown on the main thread, whatever thread the
        // failure listener runs on.
        this.runOnUiThread(new ScanErrorToast(this, e));
    }


    /**
     * Receives results from both launchers: 13119 after startScan, otherwise the code given to
     * startActivityWithRequest.
     */
    public abstract void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data);

    protected void registerActivityLauncher(ComponentActivity activity){
        // The Activity Result API requires registration before the activity is started, which is
        // why onCreate calls this.
        activityLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                handleActivityResult(activity, requestCode, result.getResultCode(), result.getData());
            }
        });

    }

    protected void registerIntentSenderLauncher(ComponentActivity activity){
        intentSenderLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                handleActivityResult(activity, requestCode, result.getResultCode(), result.getData());
            }
        });
    }

    /**
     * Returns true whenever the UI layout preference is 1. Otherwise it goes by the display shape:
     * 1080x2400 gives false, while 2400x1080 or a square display gives true.
     */
    protected boolean isWideScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int layout = SettingsPrefs.getUiLayout(this);
        if(layout == 1){
            return true;
        }
        if(metrics.widthPixels < metrics.heightPixels){
            return false;
        }
        return true;
    }

    /**
     * Builds scanner options with JPEG output and the preferred scanner mode, and limits the scan
     * to one page when multiPage is false. The scan intent is fetched asynchronously; on success
     * it is launched, and on failure a toast is shown.
     */
    void startScan(boolean multiPage) {
        GmsDocumentScannerOptions.Builder builder = new GmsDocumentScannerOptions.Builder()
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(SettingsPrefs.getGoogleScannerMode(this));
        if(!multiPage) {
            builder.setPageLimit(1);
        }
        // Set before the asynchronous request so the result callback reports this code with the
        // scanner result.
        requestCode = 13119;

        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(builder.build());
        scanner.getStartScanIntent(this)
                .addOnSuccessListener(
                        this::launchIntentSender)
                .addOnFailureListener(
                        this::showCameraError
                );
    }

    /**
     * The code is stored before launching, because the callback reads the field when the result
     * arrives.
     */
    void startActivityWithRequest(Intent intent, int requestCode)
    {
        this.requestCode = requestCode;
        activityLauncher.launch(intent);
    }


    /**
     * Themes 3 and 4 use the theme's flat colorPrimaryDark for the action bar, split bar and
     * toolbar. Any other theme gets a gradient built from the given color, and the window
     * background is also set.
     */
    public void applyActionBarColor(int actionBarColor) {
        Drawable bg;

        int uiTheme = SettingsPrefs.getUiTheme(this);
        if (uiTheme == 3 || uiTheme == 4) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, typedValue, true);
            int color = typedValue.data;
            bg = new ColorDrawable(color);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(bg);
                actionBar.setSplitBackgroundDrawable(bg); // split action bar
            }
            if (toolbar != null) {
                toolbar.setBackgroundDrawable(bg);
            }
        } else {
            int r= Color.red(actionBarColor);
            int g= Color.green(actionBarColor);
            int b= Color.blue(actionBarColor);
            // Half-brightness shade using integer division, e.g. rgb(200,100,50) gives
            // rgb(100,50,25).
            int dark = Color.rgb(r/2, g/2, b/2);
            int colors[] = {dark, actionBarColor};

            // TOP_BOTTOM puts the dark shade at the top of the action bar.
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(bg);
                // The split bar gets its own drawable, reversed so the dark shade sits at the
                // bottom.
                bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                actionBar.setSplitBackgroundDrawable(bg); // split action bar
            }
            if (toolbar != null) {
                bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                toolbar.setBackgroundDrawable(bg);
            }
            // 90% brightness for the window background, truncated, e.g. rgb(200,100,50) gives
            // rgb(180,90,45) and 255 gives 229.
            int dark2 = Color.rgb(r*9/10, g*9/10, b*9/10);
            getWindow().getDecorView().setBackgroundColor(dark2);
        }
    }
    protected abstract String getHelpUrl();
    protected abstract Intent getParentIntent();

    /**
     * Keeps the menu for refreshMenu and onConfigurationChanged. Without a split toolbar, only the
     * title menu is inflated. With one, the wide layout puts the title menu in the action bar and
     * hides the toolbar. The narrow layout puts the icon menu, if its id is nonzero, in the action
     * bar and shows the toolbar. The toolbar then gets getMenuId's menu and a click listener, and
     * onCreateOptionsMenu2 is applied to both menus so their item visibility matches.
     */
    protected void inflateMenus(Menu menu) {
        this.menu = menu;

        MenuInflater inflater = getMenuInflater();

        if(toolbar == null){
            inflater.inflate(getTitleId(), menu);
            onCreateOptionsMenu2(menu);
            return;
        }

        if(isWideScreen()){
            inflater.inflate(getTitleId(), menu);
            toolbar.setVisibility(View.GONE);
        }else {
            if(getIconId() != 0) {
                inflater.inflate(getIconId(), menu);
            }
            toolbar.setVisibility(View.VISIBLE);
        }
        onCreateOptionsMenu2(menu);

        if(toolbar != null) {
            toolbar.inflateMenu(getMenuId());
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    // The toolbar handles about and help itself, like onOptionsItemSelected does
                    // for the action bar.
                    if (itemId == R.id.action_about) {
                        AppUtils.showAboutDialog(ActivityMDScan.this);
                        return true;
                    }
                    if (itemId == R.id.action_help) {
                        AppUtils.openHelpPage(ActivityMDScan.this, getHelpUrl());
                        return true;
                    }
                    // Other items go to the subclass; returning false leaves the click unhandled.
                    return onOptionsItemSelected2(item.getItemId());
                }
            });
            onCreateOptionsMenu2(toolbar.getMenu());
        }
    }

    /**
     * Reapplies the subclass's item visibility to both menus; it does nothing for the action bar
     * menu before inflateMenus has stored it.
     */
    public void refreshMenu() {
        if (menu != null) {
            onCreateOptionsMenu2(menu);
        }
        if (toolbar != null) {
            onCreateOptionsMenu2(toolbar.getMenu());
        }
    }

    @Override
    public void onBackPressed(){
        // With the preference or flag set, back launches the parent with CLEAR_TOP and finishes
        // this activity. Without a parent intent, it falls back to normal back behavior.
        if(SettingsPrefs.isBackup(this) || backAsUp) {

            Intent upIntent = getParentIntent();
            if (upIntent != null) {
                upIntent.putExtra("BACK_AS_UP", backAsUp) ;
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            }else{
                super.onBackPressed();
            }
        } else{
           super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays the menus only once both the split toolbar and the action bar menu exist.
        if(toolbar == null){
            return;
        }
        if(menu == null){
            return;
        }
        // Only the action bar menu is cleared and re-inflated for the new orientation; the toolbar
        // menu keeps its items and only has its visibility refreshed.
        menu.clear();
        if(isWideScreen()){
            toolbar.setVisibility(View.GONE);
            getMenuInflater().inflate(getTitleId(), menu);
        }else {
            if(getIconId() != 0) {
                getMenuInflater().inflate(getIconId(), menu);
            }
            toolbar.setVisibility(View.VISIBLE);
        }
        onCreateOptionsMenu2(menu);
        onCreateOptionsMenu2(toolbar.getMenu());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backAsUp = false;
        // Applied before super.onCreate so the style is in place before any view is inflated; the
        // setTheme override below makes the same substitution.
        if(SettingsPrefs.isDarkTheme(this)) {
            this.setTheme(R.style.AppLightTheme);
        }
        super.onCreate(savedInstanceState);

        AppEnvironment.initialize(this);
        StoreConfig.refreshPaymentState(this);
        // Both launchers are registered here, before the activity starts, as the Activity Result
        // API requires.
        registerActivityLauncher(this);
        registerIntentSenderLauncher(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up goes to the parent with CLEAR_TOP, or simply finishes when there is no parent; either
        // way the event is consumed.
        if (itemId == android.R.id.home) {
            Intent upIntent = getParentIntent();
            if (upIntent != null) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            }
            else{
                finish();
            }
            return true;
        }
        if (itemId == R.id.action_about) {
            AppUtils.showAboutDialog(this);
            return true;
        }
        if (itemId == R.id.action_help) {
            AppUtils.openHelpPage(this, getHelpUrl());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }else {
            // Restores the pending code so a result arriving after recreation still reports it;
            // the default is 0.
            requestCode = savedInstanceState.getInt("requestCode", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestCode", requestCode);
    }

    @Override
    public void setContentView(int id){
        super.setContentView(id);
        toolbar = findViewById(R.id.split_toolbar);
        Toolbar action_bar = findViewById(R.id.toolbar);
        if(action_bar != null){
            setSupportActionBar(action_bar);
        }
        applyActionBarColor(AppEnvironment.getThemeColor());
        if(toolbar != null){
            AppUtils.installInsetsListener(toolbar);
        }
    }
    @Override
    public void setTheme(int resid) {

        int theme = SettingsPrefs.isDarkTheme(this)? R.style.AppLightTheme: resid;

        super.setTheme(theme);
    }
}
