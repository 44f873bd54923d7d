package com.zenvetec.mdscanlite;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameClickListener implements DialogInterface.OnClickListener
{
	RenameClickListener(Pages pages, EditText TV, ProjectFile myDoc) {

		this.pages = pages;
		this.TV = TV;
		this.myDoc = myDoc;
		
	}

    /**
     * Appends copies of the selected pages in index order, then renames the document and makes it
     * current. Any exception silently abandons the remaining steps.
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
		}
    
    }

	private final EditText TV;
    private final ProjectFile myDoc;
    final Pages pages;
}
