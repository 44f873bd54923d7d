/*
 * Lets the user put, swap or remove a stored signature on each page of the document that
 * DocumentManager holds, one page at a time in a ViewPager. The pager's adapter makes one
 * SignPageFragment per page position. Each fragment builds a SignImageView tagged with its
 * position and records the first container it sees in the static pageContainer. The activity's
 * menu actions change the Page at the pager's current item, find that page's view by its tag to
 * redraw its signature, and then refresh the menu. Done saves the document and finishes with
 * RESULT_OK.
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.support.v4.app.t;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class AddSignActivity extends BaseActivity {

	SignPagerAdapter pagerAdapter;
	ViewPager viewPager;

    /**
     * Shared between the activity and every fragment; it is set by the first fragment that builds
     * a view. Tag lookups can return null when that page's view is not attached, and every caller
     * checks for that.
     */
    static ViewGroup pageContainer = null;

    /**
     * True once the starting page has had its single chance at an automatic signature; onCreate
     * sets it to true when restoring so a recreated activity does not add one again.
     */
    static boolean startPageSignHandled = false;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Static fields outlive an activity instance, so both are reset here before anything else
		// runs.
		pageContainer = null;
		startPageSignHandled = savedInstanceState != null;
		super.onCreate(savedInstanceState);

		// Document state is restored before the adapter is built, because the adapter's b() and
		// the initial page both read DocumentManager.
		DocumentManager.restoreState(savedInstanceState);
		setContentView(R.layout.cust_activity_add_sign);

		// Instantiate a ViewPager and a PagerAdapter.
		pagerAdapter = new SignPagerAdapter(e());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.f() {
			@Override
			public void b(int position) {
				setTitle(getText(R.string.pagenum) + Integer.toString(position + 1));

				Page page = DocumentManager.getInstance().getPage(position);
				if (page != null) {
				    if (pageContainer != null) {
				        String ss = Integer.toString(position);
                        SignImageView p = (SignImageView) pageContainer.findViewWithTag(ss);
				        if (p != null) {
				            p.setSignature(page.getSignature());
                        }
                    }
                    refreshOptionsMenu();
				}
			}

			@Override
			public void a(int state) {
			}

			@Override
			public void a(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

        // Opens on the document's current page; the title is built the same way as in the
        // listener.
        viewPager.setCurrentItem(DocumentManager.getCurrentPage());
		setTitle(getText(R.string.pagenum) + Integer.toString(DocumentManager.getCurrentPage() + 1));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createOptionsMenu(menu);
        refreshOptionsMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuItemSelected(item.getItemId()))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Intent getParentIntent() { return null; }

    @Override
    public int getHelpId() {return 0;}

    @Override
    protected String getHelpUrl() {return null;}

    @Override
    public int getOptionsMenuResId() {return R.menu.add_sign;}

    @Override
    public int getActionMenuResId() {return R.menu.add_sign;}

    @Override
    public int getExtraFlags() { return 0; }

    public void refreshOptionsMenu() {
        k();
    }

    @Override
    public void updateMenuVisibility(Menu optionsMenu) {
        // The group_sign items show only when the current page has a signature; next_sign is
        // hidden unless at least two signatures are stored (a count of 1 hides it).
        if (optionsMenu != null) {
            int pn = viewPager.getCurrentItem();
            Page page = DocumentManager.getInstance().getPage(pn);
            if (page.getSignature() == null) {
                optionsMenu.setGroupVisible(R.id.group_sign, false);
            } else {
                optionsMenu.setGroupVisible(R.id.group_sign, true);
            }

            // "Next signature" only makes sense with more than one stored signature
            MenuItem mi = optionsMenu.findItem(R.id.next_sign);
            if (mi != null) {
                if (FileNamer.getSignatureCount(this) < 2) {
                    mi.setVisible(false);
                } else {
                    mi.setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        switch (id) {
            case R.id.add_sign:
                addSignature();
                break;
            case R.id.delete_sign:
                deleteSignature();
                break;
            case R.id.next_sign:
                changeSignature();
                break;
            case R.id.done:
                finishWithResult();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * If the page has no signature, a stored one is attached and drawn at once; otherwise
     * NewSignActivity is started and its result is handled in onActivityResult.
     */
    private void addSignature() {

        int pn = viewPager.getCurrentItem();
        Page page = DocumentManager.getInstance().getPage(pn);
        if (page.getSignature() == null) {
            page.addSignature(this);
            if (pageContainer != null) {
                String ss = Integer.toString(pn);
                SignImageView p = (SignImageView) pageContainer.findViewWithTag(ss);
                if (p != null) {
                    p.setSignature(page.getSignature());
                }
            }
        } else {
            Intent N = new Intent(this, NewSignActivity.class);
            startActivityForResult(N, RequestCodes.NEW_SIGN);
        }
        refreshOptionsMenu();
    }

    /**
     * Does nothing on an unsigned page; after removal, the page's current signature is pushed to
     * its view so the drawing matches.
     */
    private  void deleteSignature() {
        int pn = viewPager.getCurrentItem();
        Page page = DocumentManager.getInstance().getPage(pn);
        if (page.getSignature() != null) {
            page.removeSignature();
            if (pageContainer != null) {
                String ss = Integer.toString(pn);
                SignImageView p = (SignImageView) pageContainer.findViewWithTag(ss);
                if (p != null) {
                    p.setSignature(page.getSignature());
                }
            }
            refreshOptionsMenu();
        }
    }

    /**
     * Advances the stored-signature selection even when the current page is unsigned; only a
     * signed page is replaced and redrawn, and the menu is not refreshed here.
     */
    private  void changeSignature() {
        FileNamer.selectNextSignature(this);
        int pn = viewPager.getCurrentItem();
        Page page = DocumentManager.getInstance().getPage(pn);
        if (page.getSignature() != null) {
            page.replaceSignature(this);
            if (pageContainer != null) {
                String ss = Integer.toString(pn);
                SignImageView p = (SignImageView) pageContainer.findViewWithTag(ss);
                if (p != null) {
                    p.setSignature(page.getSignature());
                }
            }
        }
    }

    private  void finishWithResult() {
        // The document is saved before the result is set and the activity finishes.
        DocumentManager.getInstance().save(this);
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from NewSignActivity changes the page: a signed page has its signature
        // replaced, an unsigned page gets one added, and then the view and menu are updated.
        if (requestCode == RequestCodes.NEW_SIGN) {
            if (resultCode == RESULT_OK) {
                int pn = viewPager.getCurrentItem();
                Page p = DocumentManager.getInstance().getPage(pn);
                if (p.getSignature() != null) {
                    p.replaceSignature(this);
                } else {
                    p.addSignature(this);
                }
                if (pageContainer != null) {
                    String ss = Integer.toString(pn);
                    SignImageView pv = (SignImageView) pageContainer.findViewWithTag(ss);
                    if (pv != null) {
                        pv.setSignature(p.getSignature());
                    }
                }
                refreshOptionsMenu();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes DocumentManager state so that restoreState in onCreate can rebuild it after
        // recreation.
        DocumentManager.saveState(savedInstanceState);
    }

	/**
	 * a(position) makes a new fragment for each position, b() returns the document's page count,
	 * and c(position) gives the same 1-based title as the activity.
	 */
	public class SignPagerAdapter extends t {
        public SignPagerAdapter(q fm) {
			super(fm);
		}

		@Override
		public l a(int position) {
			return SignPageFragment.newInstance(position);
		}

		@Override
		public int b() {
			return DocumentManager.getInstance().getPageCount();
		}

		@Override
		public CharSequence c(int position) {
			return getText(R.string.pagenum) + Integer.toString(position + 1);
		}
	}

	public static class SignPageFragment extends l {
		/**
		 * The position goes in the argument Bundle under "section_number", the key the view
		 * builder reads.
		 */
		public static SignPageFragment newInstance(int sectionNumber) {
			SignPageFragment fragment = new SignPageFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.g(args);
			return fragment;
		}

		@Override
		public View a(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

            // The first container wins and is kept for the tag lookups made by the activity.
            if (pageContainer == null)
                pageContainer = container;

			int sectionNumber = i().getInt("section_number");

			SignImageView rv = new SignImageView(container.getContext());

			// The tag is the position as a decimal string (page index 3 gives "3"), matching the
			// findViewWithTag(Integer.toString(pn)) lookups.
			rv.setTag(Integer.toString(sectionNumber));

            Page page = DocumentManager.getInstance().getPage(sectionNumber);
            // Only the page the activity opened on gets a stored signature automatically, only once,
            // and only if it has none yet.
            if (sectionNumber == DocumentManager.getCurrentPage() && !startPageSignHandled) {
                // The flag is set before the signature check, so a starting page that is already
                // signed also uses up the one-time chance.
                startPageSignHandled = true;
                if (page.getSignature() == null) {
                    page.addSignature(container.getContext());
                }
            }

            Bitmap pim;

			// The page bitmap is set first and the page's signature is then handed to the view,
			// which may be null when the page is unsigned.
			pim = page.getBitmap(container.getContext(), false);

			rv.setImageBitmap(pim);
            rv.setSignature(page.getSignature());

			return rv;
		} 
	}
}
