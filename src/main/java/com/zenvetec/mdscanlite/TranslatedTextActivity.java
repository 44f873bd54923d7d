/*
 * Shows the text from the launching Intent's TEXT extra, optionally followed by the MESSAGE and
 * LINK extras, and offers share, save and copy actions. Those actions use only originalText, never
 * the appended message or link. Menus are built and dispatched through the BaseActivity hooks:
 * setupMenu, handleMenuAction, the menu-resource getters and prepareMenu. A save finishes in
 * onActivityResult.
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class TranslatedTextActivity extends BaseActivity {

	private String originalText;
	private String linkText;
	private String messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		originalText = getIntent().getStringExtra("TEXT");

		setContentView(R.layout.cust_activity_traslated_text);
		
		TextView tx = (TextView)findViewById(R.id.text);

		// The displayed text may gain the message and link; originalText keeps just the TEXT extra
		// for export.
		String text = originalText;
		
		messageText = getIntent().getStringExtra("MESSAGE");
		linkText = getIntent().getStringExtra("LINK");

		if (messageText != null) {
			text += "\n\n";
			text += messageText;
			// The link is appended only after a message, separated by one space and preceded by a
			// blank line before the message.
			if (linkText != null) {
				text += " " +  linkText;
			}
		}

		tx.setText(text);

		// Web URLs in the text view are made clickable only when both a message and a link were
		// passed.
		if (messageText != null) {
			if (linkText != null) {
				Linkify.addLinks(tx, Linkify.WEB_URLS);
			}
		}
	
        android.support.v7.a.a_2 actionBar = f();

        if (actionBar != null){
        	actionBar.b(30);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    	    	actionBar.d();
    		}
		}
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
	        	
	        default:
	        	break;
        }
        return false;
    }
 
	private void shareText() {
		// Writes the text to a file named after the current document, then shares that file as
		// text/plain under the document name plus ".txt".
		String currentPageFileName = BackupManager.getFilePath(this, DocumentManager.getInstance().getDocumentName());
		BackupManager.writeTextFile(originalText, currentPageFileName);
		ShareHelper sh = new ShareHelper();
		sh.share(this, currentPageFileName, "text/plain", getString(R.string.share), 
				DocumentManager.getInstance().getDocumentName() + ".txt");
	}	

	private void copyText(){
		ExportHelper.copyText(this, originalText);
	}
	
	private void saveText(){
		ExportHelper.saveText(this, originalText);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Only a successful SAVE_TEXT result is passed on, and the text is given again because the
		// save completes only here.
		if (requestCode == RequestCodes.SAVE_TEXT) {
			if (resultCode == RESULT_OK){
				ExportHelper.handleActivityResult(this, requestCode, resultCode, data, originalText);
			}
		}
	}
	
	@Override
	protected Intent createUpIntent() {
		return null;
	}
	
	@Override
	protected String getTitleText() {
		return null;
	}

	@Override
	public int getOptionsMenuRes(){
		return R.menu.traslated_text;
	}
	
	@Override
	public int getToolbarMenuRes(){
		return R.menu.traslated_text_tbar;
	}
	
	@Override
	public int getActionBarMenuRes(){
		return R.menu.traslated_text_abar;
	}
	
	@Override
	public void prepareMenu(final Menu menu){
		// Removes the copy item below API level 11.
		if (Build.VERSION.SDK_INT < 11){
			menu.removeItem(R.id.action_copy);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
