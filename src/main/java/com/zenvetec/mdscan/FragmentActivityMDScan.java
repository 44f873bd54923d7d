/*
 * Abstract base activity that hosts fragments implementing MenuCallbacks, merging their menus into
 * the action bar and an optional split bottom toolbar, and sending scanner and activity results to
 * onScanResult. onCreate must run first: it creates menuProviders and registers both result
 * launchers. Each options-menu rebuild clears the provider list in onCreateOptionsMenu, then every
 * fragment calls onMenuInflate to register itself and inflate its menus. Toolbar clicks go to
 * handleMenuItem, which tries about and help and then each provider in turn. isWideScreen decides
 * whether title menus go to the action bar with the toolbar hidden, or icon menus with the toolbar
 * shown, and onConfigurationChanged redoes that choice; the shared requestCode field is set before
 * each launch and read back by the result callbacks.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public abstract class FragmentActivityMDScan extends AppCompatActivity {

    /**
     * Read from the BACK_AS_UP intent extra; when true, back behaves like Up and returns to
     * getParentIntent.
     */
    public boolean backAsUp = false;
    protected Menu menu = null;
    protected Toolbar toolbar = null;
    /**
     * Holds MenuCallbacks in registration order; created in onCreate, cleared on each menu rebuild
     * and filled by onMenuInflate.
     */
    ArrayList menuProviders = null;
    /**
     * Stays true until the first onMenuInflate call stores the menu through setMenu.
     */
    boolean menuNeedsInit = true;
    protected ActivityResultLauncher activityLauncher = null;
    /**
     * Only one code is held at a time, and both launchers report whatever value it has when their
     * result arrives, so it must be set before launching.
     */
    protected int requestCode = 0;
    public ActivityResultLauncher intentSenderLauncher;


    // Register the launcher and result handler
    // This handler is called after the document scanner has finished.
    protected void registerIntentSenderLauncher(ComponentActivity owner) {
        // Registered during onCreate, as the Activity Result API requires registration before the
        // activity is started.
        intentSenderLauncher = owner.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onScanResult(owner, requestCode, result.getResultCode(), result.getData());
                    }
                });
    }

    private void launchIntentSender(IntentSender sender) {
        final IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(sender).build();
        // Depends on registerIntentSenderLauncher having run in onCreate, or intentSenderLauncher
        // is null.
        intentSenderLauncher.launch(senderRequest);
    }

    private void onScanError(Exception e) {
        // Handle the error
        Toast.makeText(this, "Camera error!", Toast.LENGTH_LONG).show();
    }


    protected void registerActivityLauncher(ComponentActivity owner) {
        activityLauncher = owner.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    public void handleResult(ActivityResult result) {
                        onScanResult(owner, requestCode, result.getResultCode(), result.getData());
                    }

                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleResult(result);
                    }
                });
    }

    protected abstract Intent getParentIntent();

    protected abstract String getHelpPage();

    protected boolean isWideScreen() {
        boolean wideScreen;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Wide when the layout setting is 1 or the display is at least as wide as tall: 1920x1080
        // counts as wide, 1080x1920 only if the setting forces it, and a square display counts as
        // wide.
        if (SettingsPrefs.getUiLayout(this) == 1) {
            wideScreen = true;
        } else if (displaymetrics.widthPixels >= displaymetrics.heightPixels) {
            wideScreen = true;
        } else {
            wideScreen = false;
        }

        return wideScreen;
    }

    /**
     * Uses the ML Kit document scanner with JPEG results and the mode from settings.
     * getStartScanIntent is asynchronous and either launches the returned IntentSender or shows
     * the error toast.
     */
    void launchScanner(boolean multiPage) {
        GmsDocumentScannerOptions.Builder options =
                new GmsDocumentScannerOptions.Builder()
                        .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                        .setScannerMode(SettingsPrefs.getGoogleScannerMode(this));

        // Without multi-page mode the scanner stops after one page
        if (!multiPage) {
            options.setPageLimit(1);
        }
        // This is the code onScanResult receives for the scanner result. It is set before the
        // asynchronous start intent arrives.
        requestCode = 13119;
        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options.build());
        FragmentActivityMDScan that = this;

        scanner.getStartScanIntent(this).addOnSuccessListener(
                sender -> that.launchIntentSender(sender)).
                addOnFailureListener(
                        e -> that.onScanError(e));

    }

    void startActivityForRequest(Intent intent, int requestCode) {
        // Stored before launching so the callback reports this request's code.
        this.requestCode = requestCode;
        activityLauncher.launch(intent);
    }

    /**
     * Each provider calls this while the menu is built, and the first caller stores the menu.
     * Without a split toolbar, only the title menu is inflated. With one, wide screens get the
     * title menu and narrow screens get the icon menu if there is one, the provider's menu goes
     * into the toolbar, and onCreateOptionsMenu2 runs on both menus.
     */
    public void onMenuInflate(MenuCallbacks provider, Menu menu, MenuInflater menuInflater) {
        if (menuNeedsInit) {
            setMenu(menu);
        }

        addMenuProvider(provider);

        if (toolbar == null) {
            menuInflater.inflate(provider.getTitleId(), menu);
            provider.onCreateOptionsMenu2(menu);
            return;
        }

        if (isWideScreen()) {
            menuInflater.inflate(provider.getTitleId(), menu);
        } else {
            if (provider.getIconId() != 0) {
                menuInflater.inflate(provider.getIconId(), menu);
            }
        }
        provider.onCreateOptionsMenu2(menu);

        if (toolbar != null) {
            toolbar.inflateMenu(provider.getMenuId());
            // Replaced on every call, but each time with the same handler, so the last
            // registration wins without changing behaviour.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return handleMenuItem(menuItem);
                }
            });

            MenuCallbacks f = provider;
            f.onCreateOptionsMenu2(toolbar.getMenu());
        }
    }

    public void applyActionBarColor(int color) {
        GradientDrawable colorDrawable;
        GradientDrawable splitDrawable;
        GradientDrawable toolbarDrawable;

        // Theme modes 3 and 4 use a solid colorPrimaryDark taken from the current theme and leave
        // the window background alone.
        int mode = SettingsPrefs.getUiTheme(this);
        if (mode == 3 || mode == 4) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int statusBarColor = typedValue.data;
            final ColorDrawable colorDrawable2 = new ColorDrawable(statusBarColor);

            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setBackgroundDrawable(colorDrawable2);
                bar.setSplitBackgroundDrawable(colorDrawable2);
            }
            if (toolbar != null) {
                toolbar.setBackgroundDrawable(colorDrawable2);
            }
        } else {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            // Integer halves and nine-tenths; e.g. color (200,100,50) gives a gradient from
            // (100,50,25) and a window background of (180,90,45).
            int darkerColor = Color.rgb(red / 2, green / 2, blue / 2);
            int rgb_9_10color = Color.rgb(red * 9 / 10, green * 9 / 10, blue * 9 / 10);

            int colors[] = new int[2];
            colors[0] = darkerColor;
            colors[1] = color;

            colorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            splitDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            toolbarDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);

            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setBackgroundDrawable(colorDrawable);
                bar.setSplitBackgroundDrawable(splitDrawable);
            }
            if (toolbar != null) {
                toolbar.setBackgroundDrawable(toolbarDrawable);
            }
            getWindow().getDecorView().setBackgroundColor(rgb_9_10color);
        }

    }

    private boolean handleMenuItem(MenuItem item) {

        int id = item.getItemId();

        // About and help are handled here first; after that, providers are asked in registration
        // order and the first one to consume the item wins.
        if (id == R.id.action_about) {
            AppUtils.showAboutDialog(this);
            return true;
        } else if (id == R.id.action_help) {
            AppUtils.openHelpPage(this, getHelpPage());
            return true;
        }

        int size = menuProviders.size();

        for (int i = 0; i < size; i++) {
            MenuCallbacks f = (MenuCallbacks) menuProviders.get(i);
            boolean consumed = f.onOptionsItemSelected2(item.getItemId());
            if (consumed) {
                return true;
            }
        }
        return false;
    }

    public void addMenuProvider(MenuCallbacks provider) {
        menuProviders.add(provider);
    }

    /**
     * Runs before the panes add their menus: each rebuild registers the panes there are now, once,
     * and fills the bottom bar anew.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared so that the onMenuInflate calls that follow register each current pane once, and
        // the toolbar menu is filled again.
        menuProviders.clear();
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void setMenu(Menu menu) {
        menuNeedsInit = false;
        this.menu = menu;

        if (toolbar == null) {
            return;
        }

        // Narrow screens show the split toolbar for the panes' menus; wide screens hide it because
        // the title menus go to the action bar.
        if (isWideScreen()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-runs onCreateOptionsMenu2 on both menus without inflating again, so providers can update
     * existing items.
     */
    public void refreshMenus() {
        int size = menuProviders.size();

        for (int i = 0; i < size; i++) {
            MenuCallbacks f = (MenuCallbacks) menuProviders.get(i);
            if (menu != null) {
                f.onCreateOptionsMenu2(menu);
            }
            if (toolbar != null) {
                f.onCreateOptionsMenu2(toolbar.getMenu());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The upload helpers get the result first; if either handles it, super is not called.
        if (DriveUploader.onActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        if (YandexShareUploader.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // When the backup setting or backAsUp is on, back starts the parent with CLEAR_TOP,
        // forwards backAsUp and finishes; without a parent intent, normal back handling is used.
        if (SettingsPrefs.isBackup(this) || backAsUp) {
            Intent parent = getParentIntent();
            if (parent != null) {
                parent.putExtra("BACK_AS_UP", backAsUp);
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Skipped until both the toolbar and the menu exist. The action bar menu is rebuilt for
        // the new orientation, while the toolbar menu is only refreshed through
        // onCreateOptionsMenu2.
        if (toolbar == null) {
            return;
        }

        if (menu == null) {
            return;
        }

        menu.clear();

        int size = menuProviders.size();

        if (isWideScreen()) {
            toolbar.setVisibility(View.GONE);

            for (int i = 0; i < size; i++) {
                MenuCallbacks f = (MenuCallbacks) menuProviders.get(i);
                getMenuInflater().inflate(f.getTitleId(), menu);
            }
        } else {
            for (int i = 0; i < size; i++) {
                MenuCallbacks f = (MenuCallbacks) menuProviders.get(i);
                if (f.getIconId() != 0) {
                    getMenuInflater().inflate(f.getIconId(), menu);
                }
            }
            toolbar.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < size; i++) {
            MenuCallbacks f = (MenuCallbacks) menuProviders.get(i);
            f.onCreateOptionsMenu2(menu);
            f.onCreateOptionsMenu2(toolbar.getMenu());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else, because menu callbacks and handleMenuItem use the list
        // without a null check.
        menuProviders = new ArrayList<MenuCallbacks>();
        menuNeedsInit = true;

        backAsUp = getIntent().getBooleanExtra("BACK_AS_UP", false);

        AppEnvironment.initialize(this);
        StoreConfig.refreshPaymentState(this);
        YandexShareUploader.registerAuthLauncher(this);

        registerActivityLauncher(this);
        registerIntentSenderLauncher(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Records that onMenuOpened hid the ad container, so onPanelClosed only shows again a
     * container that this class hid.
     */
    private boolean adsPanelHidden = false;

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (menu == null)
            return super.onMenuOpened(featureId, menu);

        // Menus with fewer than two items leave the ad container as it is.
        if (menu.size() < 2)
            return super.onMenuOpened(featureId, menu);

        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null) {
            View adContainer = findViewById(R.id.adsplace);
            if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
                adContainer.setVisibility(View.INVISIBLE);
                adsPanelHidden = true;
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            // Up uses the same parent navigation as back, but without the settings check; with no
            // parent intent it just finishes.
            Intent parent = getParentIntent();
            if (parent != null) {
                parent.putExtra("BACK_AS_UP", backAsUp);
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
            } else {
                finish();
            }
            return true;
        } else if (id == R.id.action_about) {
            AppUtils.showAboutDialog(this);
            return true;
        } else if (id == R.id.action_help) {
            AppUtils.openHelpPage(this, getHelpPage());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);

        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            View adContainer = findViewById(R.id.adsplace);
            if (adContainer != null && adContainer.getVisibility() == View.INVISIBLE) {
                if (adsPanelHidden) {
                    adContainer.setVisibility(View.VISIBLE);
                    adsPanelHidden = false;
                }
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    public abstract void onScanResult(ComponentActivity activity, int requestCode1, int resultCode, Intent data);

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);

            // The split toolbar is optional and stays null in layouts without one, which turns off
            // the toolbar menu paths elsewhere.
            toolbar = (Toolbar) findViewById(R.id.split_toolbar);

            Toolbar torigninal = (Toolbar) findViewById(R.id.toolbar);
            if (torigninal != null) {
                setSupportActionBar(torigninal);
            }

            applyActionBarColor(AppEnvironment.getThemeColor());

            if (toolbar != null) {
                AppUtils.installInsetsListener(toolbar);
            }
        } catch (Throwable t) {
            // Any error while inflating or styling is logged and swallowed, so the activity keeps
            // running with whatever was set up before it.
            Log.e("ERROR", String.valueOf(t.getLocalizedMessage()), t);
        }
    }

    @Override
    public void setTheme(int resid) {
        if (SettingsPrefs.isDarkTheme(this)) {
            resid = R.style.AppLightTheme;
        }

        super.setTheme(resid);
    }
}
