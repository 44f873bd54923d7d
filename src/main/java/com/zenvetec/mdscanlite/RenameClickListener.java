package com.zenvetec.mdscanlite;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

class RenameClickListener implements DialogInterface.OnClickListener
{
	RenameClickListener(Pages pages, EditText TV, ProjectFile myDoc) {

		this.pages = pages;
		this.TV = TV;
		this.myDoc = myDoc;
		
	}

    /**
     * Appends copies of the selected pages in index order, then renames the document and makes it
     * current. Any exception abandons the remaining steps and is reported to the user.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        
    	try {
	    	String name = TV.getText().toString();

	    	int i, n;
	        n = Pages.selectedPages.size();
	        for( i=0; i<n ; i++ ) {
	            if (Pages.selectedPages.get(i)) {

	        		myDoc.appendCopy(MDScanActivity.getPage(i));
	        		
	            }
	        }
	
	        myDoc.setTitle(name);
	        MDScanActivity.setCurrentDoc(myDoc.getFilePath());
	        
	        pages.loadPages();
	        
		} catch( Exception ex ) {
			Log.e("RenameClickListener", "Could not copy pages or rename document", ex);
			Toast.makeText(TV.getContext(), "Could not copy pages or rename document: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}
    
    }

	private final EditText TV;
    private final ProjectFile myDoc;
    final Pages pages;
}
