/*
 * Shows an image file as a small floating preview inside a Toast. show inflates the preview
 * layout, adds a PreView to it, decodes the file at a reduced sample size and shows the toast at
 * the given screen offset. Touching the image hides it and cancels the toast, which each PreView
 * holds for this purpose.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

public class PreView extends ImageView 
{
    Toast toast;
        
    public PreView( Context context, Toast toast )
    {
        super( context );        
        this.toast = toast;
    }

    public void setImageBitmap( String path, int size )
    {                  
        BitmapFactory.Options opts = new BitmapFactory.Options();        
        opts.inJustDecodeBounds = true;
        // The first pass reads only the image dimensions, so no pixel memory is allocated.
        BitmapFactory.decodeFile( path, opts );
        
        int originWidth = opts.outWidth;
        int originHeight = opts.outHeight;
        
        int scale = 1;
        // Picks the smallest divisor from 1 to 15 that brings both sides within size; if none
        // does, the loop ends with scale 16. Example: a 4000x3000 image with size 500 fails up to
        // 7 (571 wide) and stops at 8 (500x375).
        for( scale = 1; scale < 16; scale++ ){
            if( originWidth/scale > size || originHeight/scale>size ){                
                continue;
            }else{
                break;                
            }
        }
        
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        
        // The second pass decodes real pixels, subsampled by scale.
        Bitmap pre = BitmapFactory.decodeFile( path, opts);        
        setImageBitmap( pre );
    }
    
    @Override
    public boolean onTouchEvent( MotionEvent ev ) 
    {   
       // Hides the preview and cancels its toast at once; returning true consumes the touch.
       this.setVisibility( View.GONE );
       toast.cancel();
       return true;
    }
    
    /*
     * static function to show preview
     */
    static public void show( Activity act, String path, int size, int x, int y )
    {
        LayoutInflater inflater = act.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate( R.layout.preview,
                (ViewGroup) act.findViewById(R.id.preview_layout_root));
                
        Toast toast = new Toast( act );
        PreView pre = new PreView( act, toast );
        
        layout.addView( pre );
        pre.setImageBitmap( path, size );
        
        // Places the toast x and y pixels from the top-left corner rather than at its default
        // position.
        toast.setGravity( Gravity.TOP | Gravity.LEFT, x, y );        
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);                
        toast.show();        
    }        
}
