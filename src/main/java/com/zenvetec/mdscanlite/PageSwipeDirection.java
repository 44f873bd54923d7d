/*
 * Directions for a page swipe: none, next or previous, each with a second variant.
 */
package com.zenvetec.mdscanlite;

enum PageSwipeDirection {
	NONE, NEXT, PREV, NEXT2, PREV2;
}
