/*
 * Shows each page of the current ScanDocument in a swipeable ViewPager and lets the user place,
 * swap or remove a signature overlay on the page in view. SignPagerAdapter creates one
 * SignPageFragment per page. Each fragment builds a StampOverlayView tagged with its page index.
 * The menu actions and result handlers find that view by its tag in the shared static
 * pageContainer and push the page's current overlay into it. Menu visibility follows whether the
 * page in view has an overlay, so each overlay change ends with a menu refresh. Finishing
 * refreshes the document's pages and returns RESULT_OK.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetec.mdscanlite.R;

public class AddSignActivity extends ActivityMDScan {
    FragmentPagerAdapter pagerAdapter;
    ViewPager pager;
    // Container of the pager pages; page views are looked up in it by their tag
    static ViewGroup pageContainer = null;

    /**
     * Set once the start page has been given its overlay, so building that fragment's view again
     * does not add another. onCreate sets it to true when restoring from saved state, so a
     * restored activity adds none automatically.
     */
    static boolean startPageSignHandled = false;

    /**
     * Reads its page index from the "section_number" argument that newInstance stores, so
     * fragments must be created through newInstance.
     */
    public static class SignPageFragment extends Fragment {
        public static SignPageFragment newInstance(int n) {
            SignPageFragment fragment = new SignPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", n);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            // Only the first container seen is stored; onCreate resets it to null for each new
            // activity instance.
            if (pageContainer == null) {
                pageContainer = container;
            }

            int n = getArguments().getInt("section_number");

            StampOverlayView iv = new StampOverlayView(container.getContext());
            // The tag is the page index as a string, for example page 2 gets "2". Every
            // findViewWithTag lookup in the activity builds the same string from the pager
            // position, so both sides must keep this format.
            iv.setTag(Integer.toString(n));
            Page sp = ScanDocument.getInstance().getPageClamped(n);
            // Only the current page gets an overlay created here, only once. Other pages show the
            // overlay they already have, or none.
            if (n == ScanDocument.getCurrentPage() && !startPageSignHandled) {
                startPageSignHandled = true;
                if (sp.getDrawOverlay() == null) {
                    sp.initDrawOverlay(container.getContext());
                }
            }
            // The overlay passed next may be null when the page has none, which leaves the view
            // with no signature drawn.
            iv.setImageBitmap(sp.loadBitmap(container.getContext(), false, false));
            iv.setSignature(sp.getDrawOverlay());

            return iv;
        }
    }

    /**
     * getCount reads the page count from ScanDocument on each call. Titles are the pagenum string
     * followed by a 1-based number, so position 0 gets "…1".
     */
    public class SignPagerAdapter extends FragmentPagerAdapter {
        public SignPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SignPageFragment.newInstance(position);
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


    /**
     * A page without an overlay gets one and shows it at once. A page that already has one instead
     * tries the pen helper, and when launchPen returns false it opens NewSignActivity. The new
     * signature then arrives in onActivityResult under requestCodeP.
     */
    private void addSignature() {
        int n = pager.getCurrentItem();
        Page sp = ScanDocument.getInstance().getPageClamped(n);
        if (sp.getDrawOverlay() == null) {
            sp.initDrawOverlay(this);
            if (pageContainer != null) {
                String s = Integer.toString(n);
                // findViewWithTag returns null when no view with that tag is in the container, and
                // then only the view update is skipped. The overlay stays on the Page and is
                // picked up when the fragment builds its view again.
                StampOverlayView soi = pageContainer.findViewWithTag(s);
                if (soi != null) {
                    soi.setSignature(sp.getDrawOverlay());
                }
            }
        } else if (!SPenHelper.launchPen(this, true, 1.0f)) {
            Intent intent = new Intent(this, NewSignActivity.class);
            AppUtils.startActivityForResultCompat(this, intent, AppEnvironment.requestCodeP);
        }
        // Runs in both branches so the sign group's visibility matches the page's overlay state.
        refreshMenu2();
    }

    /**
     * Does nothing when the page has no overlay. Otherwise it clears the overlay and passes the
     * value read back from the page to the view, so the view drops the signature.
     */
    private void deleteSignature() {
        int n = pager.getCurrentItem();
        Page sp = ScanDocument.getInstance().getPageClamped(n);
        if (sp.getDrawOverlay() != null) {
            sp.clearDrawOverlay();
            if (pageContainer != null) {
                String s = Integer.toString(n);
                StampOverlayView soi = pageContainer.findViewWithTag(s);
                if (soi != null) {
                    soi.setSignature(sp.getDrawOverlay());
                }
            }
            refreshMenu2();
        }
    }

    /**
     * Unlike the other actions, this one does not refresh the menu, because it does not change
     * whether the page has an overlay.
     */
    private void nextSignature() {
        // The selection advances even when the current page has no overlay. Only an existing
        // overlay is swapped to the newly selected signature afterwards.
        SignatureFiles.selectNextSignature(this);

        int n = pager.getCurrentItem();
        Page sp = ScanDocument.getInstance().getPageClamped(n);

        if (sp.getDrawOverlay() != null) {
            sp.updateDrawOverlay(this);
            if (pageContainer != null) {
                String s = Integer.toString(n);
                StampOverlayView soi = pageContainer.findViewWithTag(s);
                if (soi != null) {
                    soi.setSignature(sp.getDrawOverlay());
                }
            }
        }
    }

    private void finishSigning() {
        ScanDocument.getInstance().refreshPages(this);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    public void refreshMenu2() {
        refreshMenu();
    }

    /**
     * Returns false for any id other than the four sign actions, so onOptionsItemSelected falls
     * back to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected2(int itemId) {
        boolean ok = true;
        switch (itemId) {
            case R.id.add_sign:
                addSignature();
                break;
            case R.id.next_sign:
                nextSignature();
                break;
            case R.id.delete_sign:
                deleteSignature();
                break;
            case R.id.done:
                finishSigning();
                break;
            default:
                ok = false;
                break;
        }
        return ok;
    }

    @Override
    public int getTitleId() {
        return R.menu.add_sign;
    }

    @Override
    public int getMenuId() {
        return R.menu.add_sign;
    }

    /**
     * The whole sign group is hidden while the page in view has no overlay. next_sign is hidden
     * when zero or one signature is stored, since there is nothing to cycle to.
     */
    @Override
    public void onCreateOptionsMenu2(Menu menu) {
        if (menu == null) {
            return;
        }


        int n = pager.getCurrentItem();
        Page sp = ScanDocument.getInstance().getPageClamped(n);

        if (sp.getDrawOverlay() == null) {
            menu.setGroupVisible(R.id.group_sign, false);
        } else {
            menu.setGroupVisible(R.id.group_sign, true);
        }

        MenuItem item = menu.findItem(R.id.next_sign);
        if (item != null) {
            if (SignatureFiles.countSignatures(this) < 2) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        refreshMenu2();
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK under requestCodeP comes from NewSignActivity. A result accepted by
        // SPenHelper.handleActivityResult in the else branch is handled the same way: update the
        // page's existing overlay or create one, show it, and refresh the menu. Any other result
        // only reaches the superclass.
        if (requestCode == AppEnvironment.requestCodeP && resultCode == RESULT_OK) {
            int n = pager.getCurrentItem();
            Page sp = ScanDocument.getInstance().getPageClamped(n);
            if (sp.getDrawOverlay() != null) {
                sp.updateDrawOverlay(this);
            } else {
                sp.initDrawOverlay(this);
            }

            if (pageContainer != null) {
                String s = Integer.toString(n);
                StampOverlayView soi = pageContainer.findViewWithTag(s);
                if (soi != null) {
                    soi.setSignature(sp.getDrawOverlay());
                }
            }

            refreshMenu2();
        } else {
            if (SPenHelper.handleActivityResult(this, requestCode, resultCode, data)) {
                int n = pager.getCurrentItem();
                Page sp = ScanDocument.getInstance().getPageClamped(n);
                if (sp.getDrawOverlay() != null) {
                    sp.updateDrawOverlay(this);
                } else {
                    sp.initDrawOverlay(this);
                }

                if (pageContainer != null) {
                    String s = Integer.toString(n);
                    StampOverlayView soi = pageContainer.findViewWithTag(s);
                    if (soi != null) {
                        soi.setSignature(sp.getDrawOverlay());
                    }
                }

                refreshMenu2();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static fields outlive the activity instance, so they are reset before super.onCreate can
        // recreate any fragment.
        pageContainer = null;
        // On a fresh start this is false, so the first view built for the current page gets an
        // overlay.
        startPageSignHandled = savedInstanceState != null;
        super.onCreate(savedInstanceState);

        // Restored before the adapter exists, because getCount and every fragment read pages from
        // ScanDocument.
        ScanDocument.restoreState(this, savedInstanceState);

        setContentView(R.layout.cust_activity_add_sign);

        pagerAdapter = new SignPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // A newly selected page's view may still hold a stale overlay, so the page's overlay
            // is pushed to it. The menu is refreshed because item visibility depends on the page
            // in view.
            @Override
            public void onPageSelected(int position) {
                AddSignActivity.this.setTitle(AddSignActivity.this.getText(R.string.pagenum) + Integer.toString(position + 1));

                Page sp = ScanDocument.getInstance().getPageClamped(position);
                if (sp != null) {
                    if (pageContainer != null) {
                        String s = Integer.toString(position);
                        StampOverlayView soi = pageContainer.findViewWithTag(s);
                        if (soi != null) {
                            soi.setSignature(sp.getDrawOverlay());
                        }
                    }

                    refreshMenu2();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setCurrentItem(ScanDocument.getCurrentPage());
        // Sets the title for the starting page here, matching the format used in onPageSelected.
        this.setTitle(AddSignActivity.this.getText(R.string.pagenum) + Integer.toString(ScanDocument.getCurrentPage() + 1));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the document state that onCreate later passes to restoreState.
        ScanDocument.saveState(savedInstanceState);
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return null;
    }

    /**
     * Results delivered through this hook follow the same path as onActivityResult.
     */
    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getIconId() {
        return 0;
    }
}
