/*
 * Callback receiving the two positions of swapped items.
 */
package com.zenvetec.mdscanlite;

public interface OnItemSwappedListener 
{   
	public void onItemSwapped(int startPosition, int endPosition);	
}
