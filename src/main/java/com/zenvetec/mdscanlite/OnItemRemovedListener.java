/*
 * Callback receiving a removed item's position; DragFlingListener passes the drag source position.
 */
package com.zenvetec.mdscanlite;

public interface OnItemRemovedListener 
{   
	void onItemRemoved(int position);	
}
