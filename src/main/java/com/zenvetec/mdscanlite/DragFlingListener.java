/*
 * Turns a quick rightward fling during a drag into a removal of the dragged item.
 */
package com.zenvetec.mdscanlite;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

class DragFlingListener extends GestureDetector.SimpleOnGestureListener 
{   
	final DragDropListView view;
	
	DragFlingListener(DragDropListView view) {
		this.view = view;
	}

    @Override        
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
    {    
       if ( view.dragView != null ) {
          if(velocityX > 1000) { 
          	Rect r = view.tempRect;
          	view.dragView.getDrawingRect(r);

          	// Example: an unscrolled drag view 300 pixels wide sets the threshold at x = 200.
          	if( e2.getX() > (r.right*2)/3 ) {
          		view.stopDrag();
          		view.removeListener.onItemRemoved(view.dragSrcPosition);
          		DragDropListView.access$100(view, true);

          	}
          }
          // Any fling during a drag is consumed, even when nothing is removed.
          return true; 
       }
       else {
          return false;           
       }
    }    
}
