/*
 * Shows the current document's text one page per pager page, with one action-bar tab per page, and
 * offers share, save, copy and translate on the whole document's text. The page count and page
 * text come from the DocumentManager singleton, which is restored in onCreate and saved in
 * onSaveInstanceState. The page-change listener passes each new position to the action bar, and
 * the tab callback a moves the pager to the value of tab.a().
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewAsTextActivity extends BaseActivity implements android.support.v7.a.a_2.d {

    SectionsPagerAdapter pagerAdapter;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Restored before the adapter is built, because the adapter reads the page count and page
    	// text from DocumentManager.
    	DocumentManager.restoreState(savedInstanceState);
    	
        setContentView(R.layout.cust_activity_view_as_text);

        final android.support.v7.a.a_2 actionBar = f();
        // tab navigation mode
        actionBar.c(2);
        
        pagerAdapter = new SectionsPagerAdapter(e());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(
            new ViewPager.i() {
                @Override
                public void b(int position) {
                    actionBar.a(position);
                }
            });

        // Adds one tab per page, labelled by the adapter's title method, with this activity as the
        // tab listener.
        for (int i = 0; i < pagerAdapter.b(); i++) {
        	android.support.v7.a.a_2.c_2 t = actionBar.b().a(pagerAdapter.c(i));
        	actionBar.a(t.a(this));
        }
        
        if (actionBar != null){
        	actionBar.b(30);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    	    	actionBar.d();
    		}
		}
        
    }

	@Override
	public void a(final android.support.v7.a.a_2.c_2 tab, final android.support.v4.app.u fragmentTransaction) {
		pager.setCurrentItem(tab.a());
	}

	@Override
	public void b(final android.support.v7.a.a_2.c_2 tab, final android.support.v4.app.u fragmentTransaction) {
	}

	@Override
	public void c(final android.support.v7.a.a_2.c_2 tab, final android.support.v4.app.u fragmentTransaction) {
	}

	/**
	 * Creates a fresh PlaceholderFragment for each position, reports DocumentManager's page count,
	 * and builds titles such as the pagenum string followed by "3" for position 2.
	 */
	public class SectionsPagerAdapter extends android.support.v4.app.t {

		public SectionsPagerAdapter(final android.support.v4.app.q fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.l a(final int position) {
			// The zero-based position becomes the page index that the fragment later passes to
			// getPage.
			android.support.v4.app.l fragment = PlaceholderFragment.newInstance(position);
			return fragment;
		}

		@Override
		public int b() {
			return DocumentManager.getInstance().getPageCount();
		}

		@Override
		public CharSequence c(final int position) {
			return getText(R.string.pagenum) + Integer.toString(position+1);
		}
	}

	public static class PlaceholderFragment extends android.support.v4.app.l {

		/**
		 * The page index is stored in the argument Bundle under "section_number" and read back
		 * when the view is inflated.
		 */
		public static PlaceholderFragment newInstance(final int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.g(args);
			return fragment;
		}

		@Override
		public View a(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_view_as_text, container, false);

			TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);

			Bundle args = i();
			// getInt returns 0 if the key is absent, which would show the first page.
			int pageNum = args.getInt("section_number");
			dummyTextView.setText(DocumentManager.getInstance().getPage(pageNum).getText());
			return rootView;
		}
	}

	
	@Override
	protected Intent createUpIntent() {
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing PagesListActivity in the task and closes the
		// activities above it.
		Intent intent = new Intent(this, PagesListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    return intent; 
	}
	
	@Override
	protected String getTitleText() {
		return null;
	}

	@Override
	public int getOptionsMenuRes(){
		return R.menu.view_as_text;
	}
	
	@Override
	public int getToolbarMenuRes(){
		return R.menu.view_as_text_tbar;
	}
	
	@Override
	public int getActionBarMenuRes(){
		return R.menu.view_as_text_abar;
	}
	
	@Override
	public void prepareMenu(final Menu menu){
		if (Build.VERSION.SDK_INT < 11){
			menu.removeItem(R.id.action_copy);
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Paired with restoreState in onCreate so the document survives recreation of the
		// activity.
		DocumentManager.saveState(outState);
	}	

    @Override 
    public boolean onCreateOptionsMenu(final Menu menu) {
	    setupMenu(menu);
		return true;
	}
 
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (!handleMenuAction(item.getItemId())){
        
        	return super.onOptionsItemSelected(item);
        }
        else{
        	return true;
        }
    }
 
    @Override
    public boolean handleMenuAction(final int itemId) {
    	
        switch (itemId) {
        
	        case R.id.share:
	        	shareText();
	            break;

	        case R.id.action_save:
	        	saveText();
	        	break;
	        
	        case R.id.action_copy:
	        	copyText();
	        	break;
	        	
	        case R.id.action_translate:
	        	translateText();
	        	break;
			default:
				break;
        }
        return false;
    }
 
	private void shareText() {
    	
		String currentPageFileName = BackupManager.getFilePath(this, DocumentManager.getInstance().getDocumentName());
		// Unlike copy and save, which pass getAllText, sharing has DocumentManager write the text
		// to a file named after the document, then shares that file as text/plain.
		DocumentManager.getInstance().writeText(this, currentPageFileName);
		
		ShareHelper sh = new ShareHelper();
		sh.share(this, currentPageFileName, "text/plain", getString(R.string.share), 
				DocumentManager.getInstance().getDocumentName() + ".txt");
	}	
	
	private void copyText(){
		ExportHelper.copyText(this, DocumentManager.getInstance().getAllText());
	}
	
	private void saveText(){
		ExportHelper.saveText(this, DocumentManager.getInstance().getAllText());
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (requestCode == RequestCodes.SAVE_TEXT) {
			if (resultCode == RESULT_OK){
				// Only a successful SAVE_TEXT result is handled, and the document's full text is
				// fetched again for it.
				ExportHelper.handleActivityResult(this, requestCode, resultCode, data, DocumentManager.getInstance().getAllText());
			}
		}
	}

	private void translateText(){
		ExportHelper.translate(this, DocumentManager.getInstance().getAllText());
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
