/*
 * After a drag swap in the page list, it updates the adapter, selects the moved row at its new
 * index and saves the current document.
 */
package com.zenvetec.mdscanlite;

class PageReorderListener implements OnSelectionChangedListener
{
	PageReorderListener(Pages pages) {

		this.pages = pages;

	}

    @Override
    public void onItemSwapped(int source, int destination) {
    
    	pages.pageAdapter.onItemSwapped(source, destination);
        
        DragDropListView DDL=(DragDropListView)pages.findViewById(R.id.listview); 
        DDL.setSelection(destination);
        
        MDScanActivity.getCurrentDoc().save();
        
    }

    final Pages pages;
}
