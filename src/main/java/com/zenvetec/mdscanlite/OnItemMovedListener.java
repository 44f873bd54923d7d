/*
 * Callback receiving a moved item's start and end positions.
 */
package com.zenvetec.mdscanlite;

public interface OnItemMovedListener 
{   
	void onItemMoved(int startPosition, int endPosition);	
}
