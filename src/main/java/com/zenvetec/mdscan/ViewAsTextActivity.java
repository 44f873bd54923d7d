/*
 * Shows the OCR text of the current ScanDocument one page per tab, using a ViewPager with a
 * PagerSlidingTabStrip. The menu copies, saves or shares the whole document text from getText2, or
 * translates the page now shown. Document state is restored in onCreate before the pager is built
 * and saved in onSaveInstanceState. A save-to-Uri result under requestCodeT is written in
 * onActivityResult.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

public class ViewAsTextActivity extends ActivityMDScan
        implements ActionBar.TabListener {
    PagesAdapter pagerAdapter;
    ViewPager pager;

    /**
     * Holds only the page index, kept in its arguments so a fragment recreated by the
     * FragmentManager shows the same page.
     */
    public static class PageFragment extends Fragment
    {
        public static PageFragment newInstance(int sectionNumber) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(com.zenvetec.mdscanlite.R.layout.fragment_view_as_text, container, false);
            TextView text = (TextView) rootView.findViewById(com.zenvetec.mdscanlite.R.id.section_label);
            int index = getArguments().getInt("section_number");

            // The text is read when the view is created, through getPageClamped with the stored
            // index.
            text.setText(ScanDocument.getInstance().getPageClamped(index).readOcrText());

            return rootView;
        }
    }



    /**
     * The page count is read from the document each time it is asked for, so it follows the
     * document's current state.
     */
    public class PagesAdapter extends FragmentPagerAdapter {
        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return ScanDocument.getInstance().getPageCount();
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The label is the pagenum string followed by the one-based number: position 0 gives
            // that string plus "1".
            return ViewAsTextActivity.this.getText(com.zenvetec.mdscanlite.R.string.pagenum) + Integer.toString(position+1);
        }
    }

    private void copyAll() {
        TranslationDialogs.copyToClipboard(this, ScanDocument.getInstance().getText2());
    }

    private void saveAll() {
        TranslationDialogs.saveTextFile(this, ScanDocument.getInstance().getText2());
    }

    private void shareAll() {
        String path = AppUtils.getTxtPath(this, ScanDocument.getInstance().getSafeTitle());
        ScanDocument.getInstance().exportText(this, path);
        ShareUtils shU = new ShareUtils();
        shU.share(this, path,
                "text/plain", getString(com.zenvetec.mdscanlite.R.string.share),
                ScanDocument.getInstance().getSafeTitle()+".txt");
    }

    /**
     * Translates only the page shown in the pager. Without Play Services nothing happens, and
     * onCreateOptionsMenu2 also removes the menu item in that case.
     */
    private void translatePage() {
        int index = pager.getCurrentItem();
        String mText = ScanDocument.getInstance().getPageClamped(index).readOcrText();
        if (AppUtils.isPlayServicesAvailable(this))
            TranslationDialogs.showTranslateDialog(this, mText);
    }

    @Override
    protected String getHelpUrl() {
        return null;
    }

    /**
     * CLEAR_TOP returns to an existing PagesListActivity instead of stacking a new one.
     */
    @Override
    protected Intent getParentIntent() {
        Intent i = new Intent(this, PagesListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false even after handling an item, so onOptionsItemSelected also passes it on to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected2(int id) {
        switch (id) {
            case com.zenvetec.mdscanlite.R.id.action_translate:
                translatePage();
                break;
            case com.zenvetec.mdscanlite.R.id.action_copy:
                copyAll();
                break;
            case com.zenvetec.mdscanlite.R.id.action_save:
                saveAll();
                break;
            case com.zenvetec.mdscanlite.R.id.share:
                shareAll();
                break;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        if (AppUtils.isPlayServicesAvailable(this) == false)
            menu.removeItem(com.zenvetec.mdscanlite.R.id.action_translate);
    }

    @Override
    public int getMenuId() {
        return com.zenvetec.mdscanlite.R.menu.view_as_text_tbar;
    }

    @Override
    public int getTitleId() {
        return com.zenvetec.mdscanlite.R.menu.view_as_text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only save-to-Uri results are handled here. Other results go to super, which hands the
        // result launcher's results on to handleActivityResult.
        if (requestCode == AppEnvironment.requestCodeT && resultCode == ActivityMDScan.RESULT_OK) {
            TranslationDialogs.writeTextToUri(this, requestCode, resultCode, data, ScanDocument.getInstance().getText2());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before the pager adapter is created, because the adapter takes its page count
        // and page text from the document.
        ScanDocument.restoreState(this, savedInstanceState);

        setContentView(com.zenvetec.mdscanlite.R.layout.cust_activity_view_as_text);

        final ActionBar bar = getSupportActionBar();

        pagerAdapter = new PagesAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(com.zenvetec.mdscanlite.R.id.pager);
        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip pagerTabStrip = (PagerSlidingTabStrip) findViewById(com.zenvetec.mdscanlite.R.id.tabs);

        // The tab strip takes its titles from the pager's adapter, so the adapter is set first.
        pagerTabStrip.setViewPager(pager);

        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.getThemedContext();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onOptionsItemSelected2(item.getItemId()))return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the document state in the same bundle that restoreState reads in onCreate.
        ScanDocument.saveState(bundle);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Keeps the pager on the same page as the selected action bar tab.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

    @Override
    public int getIconId() {
        return com.zenvetec.mdscanlite.R.menu.view_as_text_abar;
    }
}
