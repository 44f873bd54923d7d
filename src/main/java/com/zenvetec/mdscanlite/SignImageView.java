/*
 * Draws a signature bitmap over the zoomable page image and lets the user drag it or resize it
 * from its corners. The signature's rect is kept in document (image) coordinates. Drawing and
 * hit-testing map it through the current image matrix into view coordinates. Each move maps the
 * edited view rect back through the inverse matrix into that same RectF, so the Signature object
 * is changed in place. A gesture runs ACTION_DOWN (pick move or corner resize and record the start
 * state), then ACTION_MOVE (recompute from that start state), then ACTION_UP (reset); touches are
 * ignored while the base view's zoom state is not NONE.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignImageView extends ZoomImageView {

	Signature signature = null;
	/**
	 * Reference taken from the signature in setSignature, so drawing and the aspect-ratio math
	 * read this field rather than calling getBitmap again.
	 */
	Bitmap bitmap = null;
	private final int blueColor = Color.rgb(0,0,255);
	private final int redColor = Color.rgb(255,0,0);
	private final int lightBlueColor = Color.rgb(192,192,255);
	private final int lightRedColor = Color.rgb(255,192,192);
	
	
	/**
	 * Radius in density-independent units; init multiplies it by the screen density into
	 * handleRadius.
	 */
	final float defaultHandleRadius = 6;
    float handleRadius = defaultHandleRadius;
	/**
	 * Fixed at 6*2+4 = 16 and not scaled by density.
	 */
	final float strokeWidth = defaultHandleRadius*2 + 4;
    /**
     * View-pixel margin, not scaled by density, used both to grow the rect for hit-testing and to
     * shrink it for the move area, so each edge has a 40 px wide resize band.
     */
    final float touchMargin = 20;

    /**
     * Touch-down point and view-space rect at touch-down; every ACTION_MOVE recomputes from these
     * instead of from the previous move.
     */
    private float touchDownX;
    private float touchDownY;
    private RectF startRect;
    /**
     * Corner index 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, the same order as the
     * point array in drawHandles and the distance array in handleTouch; -1 means none.
     */
    private int activeHandle = -1;
    

    // 0: idle, 4: moving the signature, 5: resizing by a corner handle
    int dragMode = 0;
    
    public SignImageView(Context context) {
		super(context);
	}
    
    public SignImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	public void setSignature(final Signature signature){
		
		this.signature = signature; 
		if (signature != null){
			bitmap = signature.getBitmap();
		}
		else {
			bitmap = null;
		}
		
		// Redraw so the new signature, or its removal, shows at once.
		this.invalidate();
	}
	
	@Override
	protected void init(Context context){
	    super.init(context);
	
		// The context must be a ContextWrapper, as an Activity is, or the cast throws; the density
		// is read from its base context.
		Context baseContext = ((ContextWrapper)context).getBaseContext(); 
		// For example, density 2.0 gives a 12 px handle radius.
		this.handleRadius = defaultHandleRadius * baseContext.getResources().getDisplayMetrics().density;

       // When handleTouch returns false, the event falls through to the view's own onTouchEvent.
       this.setOnTouchListener(new OnTouchListener()      
       {
    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) 
    	    {
    	    	return handleTouch(event);
    	    }
       });
       
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the base image so the signature sits on top of the page.
        drawSignature(canvas);
	}

	private void drawSignature(Canvas c){

		if (bitmap != null){
			Rect s = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());

			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			Matrix m = this.getImageMatrix();
			
			RectF sourceRect = new RectF();
			// Turns the document-space rect into view coordinates under the current zoom and pan.
			m.mapRect(sourceRect, signature.rect);
			
			// The whole bitmap is stretched into the mapped rect.
			c.drawBitmap(bitmap,s,sourceRect,paint);
			
			drawHandles(c);
		}
	}
	
    protected void drawHandles(Canvas c) {
    	
    	RectF b = signature.rect;
    	if (b == null){
    		return;
    	}
    	
    	// Corners in handle-index order, as x,y pairs.
    	float [] pts = new float[]{
    			b.left, b.top, 
    			b.right,  b.top,  
    			b.right,  b.bottom, 
    			b.left,  b.bottom,   
    	};
    	
    	// Maps the corners to view space in place.
    	this.getImageMatrix().mapPoints(pts);
    	
        Paint rc = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        
        DashPathEffect dpe = new DashPathEffect(new float[]{3, 3}, 1);
        
        // Each pass draws a dashed edge from corner i to the next corner, wrapping from 3 back to
        // 0, then a wedge at corner i.
        for (int i=0; i<4; i++) {
            rc.setColor(blueColor);
            rc.setPathEffect(dpe);
            rc.setStrokeWidth(2);  
            
            float x = pts[2*i];
            float y = pts[2*i + 1];
            float x2, y2;
            if (i == 3){
            	x2 = pts[0];
            	y2 = pts[1];
            }
            else{
	            x2 = pts[2*(i+1)];
	            y2 = pts[2*(i+1) + 1];
            }
            c.drawLine(x,y,x2,y2,rc);
            
            float start = 0;
            float sweep = 0;
            // Angles run clockwise from 3 o'clock, so each 270° wedge leaves out the quarter
            // inside the rectangle; for the top-left corner, start 90 and sweep 270 cover 90..360
            // and skip 0..90, which points right and down into the rect.
            switch (i){
	            case 0:
	            	start = 90;
	            	sweep = 270;
	            	break;
	            case 1:
	            	start = 180;
	            	sweep = 270;
	            	break;
	            case 2:
	            	start = 270;
	            	sweep = 270;
	            	break;
	            case 3:
	            	start = 000;
	            	sweep = 270;
	            	break;
            }
            
            rc.setPathEffect(null);
            rc.setStrokeWidth(strokeWidth);
            
            RadialGradient shader;
            // The active handle gets a red gradient and the others blue, each fading from the
            // light shade at the corner to full color at handleRadius.
            if (i == activeHandle){
                rc.setColor(redColor);
            	shader = new RadialGradient(x, y, handleRadius, lightRedColor, redColor, Shader.TileMode.MIRROR);
            }
            else{
            	shader = new RadialGradient(x, y, handleRadius, lightBlueColor, blueColor, Shader.TileMode.MIRROR);
            }
            
            fill.setShader(shader);
            // useCenter true draws a filled pie wedge rather than an arc outline.
            c.drawArc (
        			new RectF(x - handleRadius, y - handleRadius,x + handleRadius, y + handleRadius),
        			start, 
        			sweep,
        			true, 
        			fill 
    			);
             
        }
    }

    /**
     * Returns true only for events that belong to a signature gesture; any other event returns
     * false and falls through to the view's own touch handling.
     */
    private boolean handleTouch(final MotionEvent event){
    	if ((signature == null) || (bitmap == null)){
    		return false;
    	}
    	// While the base view is in a zoom gesture, the signature does not react.
    	if (zoomState != ZoomImageView.ZoomState.NONE) {
    		return false;
    	}
    	
    	final RectF rectD = signature.rect;  // rect in document space
    	RectF b;  // rect in view space 
    	
    	if (rectD == null){
    		return false;
    	}
    	
		boolean consumed = false;

    	switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
            	
            	Matrix m = this.getImageMatrix();
    			b = new RectF();
            	m.mapRect(b, rectD);  // now rect is transformed to view space 

    			// Grown by touchMargin on each side so a touch just outside the signature still
    			// grabs an edge or corner.
    			RectF outerRect = new RectF(b);   // rect, that is a bit bigger than origignal rect 
    			outerRect.top -= touchMargin;
    			outerRect.left -= touchMargin;
    			outerRect.right += touchMargin;
    			outerRect.bottom += touchMargin;

    			// no active handle
    			activeHandle = -1; 
                
            	float eventX = event.getX();
            	float eventY = event.getY();
                if (outerRect.contains(eventX,eventY)) {
                	
    	            // event is inside bigger rectangle
                	
                	touchDownX = eventX;
                	touchDownY = eventY;
                	startRect = new RectF(b);   // copy of rect
                	
                	// Example: view rect x 100..300 gives inner x 120..280, so a touch at x = 110
                	// falls in the edge band and resizes. If the rect is narrower or shorter than
                	// 40 px, the inner rect is empty and contains() returns false, so every hit
                	// resizes.
                	RectF testRect = new RectF(b);   // rect, that is a bit smaller than original rect
                	testRect.top += touchMargin;
                	testRect.left += touchMargin;
                	testRect.right -= touchMargin;
                	testRect.bottom -= touchMargin;
                	
                	if (testRect.contains(eventX,eventY)) {
    	                dragMode = 4;
    	                consumed = true;
                	}
                	else {
                		dragMode = 5;

                		float [] dist = new float[4];
                		// Squared distances are enough because they are only compared.
                		dist[0] = (eventX-b.left)*(eventX-b.left) + (eventY-b.top)*(eventY-b.top); 
                		dist[1] = (eventX-b.right)*(eventX-b.right) + (eventY-b.top)*(eventY-b.top);
                		dist[2] = (eventX-b.right)*(eventX-b.right) + (eventY-b.bottom)*(eventY-b.bottom);
                		dist[3] = (eventX-b.left)*(eventX-b.left) + (eventY-b.bottom)*(eventY-b.bottom);

                		// the nearest corner becomes the active handle
                		float minD = 100000000;
                		// Strict < means a tie goes to the lower corner index.
                		for (int i=0; i<4; i++){
                			if (dist[i] < minD){
                				minD = dist[i];
    	    	    			activeHandle = i; 
                			}
                		}

                		consumed = true;
                	}
                	
                }

                break;
            }
            
            case MotionEvent.ACTION_UP: {
            	// Ends either gesture and clears the red handle highlight.
            	if ((dragMode == 4) || (dragMode == 5)){
	                activeHandle  = -1;
	                dragMode = 0;
	    			this.invalidate();
	                consumed = true;
            	}
                break;
            }
            
            case MotionEvent.ACTION_MOVE:{
            	// Moves from the touch-down rect by the total finger offset, so small rounding
            	// errors do not build up over many move events.
            	if (dragMode == 4){
               	
	    	        Matrix m = this.getImageMatrix();
	    	        Matrix inv = new Matrix();
	    	        m.invert(inv);
	
	    			// got same rectangle, but in veiew space
	    	        b = new RectF(startRect);
	    	        
	            	float dx = event.getX() - touchDownX;
	            	float dy = event.getY() - touchDownY;
	
	            	b.offset(dx, dy);
	            	
	            	// got signature new rect in document space
	            	inv.mapRect(rectD,b);
	            	this.invalidate();
	            	
	                consumed = true;
                }
            	else if (dragMode == 5){
            	    Matrix m = this.getImageMatrix();
        	        Matrix inv = new Matrix();
        	        m.invert(inv);
        	        b = new RectF(startRect);

        	        float dx = event.getX() - touchDownX;
        	        float dy = event.getY() - touchDownY;
        	        float width = 0;
        	        float height = 0;

        	        // The opposite corner stays fixed. For handle 0 a drag of dx = -10 makes the
        	        // width 10 px larger; for handle 2 a drag of dx = +10 does the same.
        	        switch(activeHandle){
	    	            case 0: 
	    	            	width = b.width() - dx;
	    	            	height = b.height() - dy;
	    	            	break;
	    	            case 1:
	    	            	width = b.width() + dx;
	    	            	height = b.height() - dy;
	    	            	break;
	    	            case 2:
	    	            	width = b.width() + dx;
	    	            	height = b.height() + dy;
	    	            	break;
	    	            case 3:
	    	            	width = b.width() - dx;
	    	            	height = b.height() + dy;
	    	            	break;
	    	        }

        	        // maintain aspect ratio
        	        if (bitmap.getHeight() * width > bitmap.getWidth() * height){
	    	        	width = bitmap.getWidth() * height / bitmap.getHeight();
	    	        }
	    	        else{
	    	        	height = bitmap.getHeight() * width / bitmap.getWidth();
	    	        }
	    	        
        	        // Rebuilds the rect from the fixed opposite corner using the adjusted size.
        	        switch(activeHandle){
	    	            case 0: 
	    	            	b.left = b.right - width;
	    	            	b.top = b.bottom - height;
	    	            	break;
	    	            case 1:
	    	            	b.right = b.left + width;
	    	            	b.top = b.bottom - height;
	    	            	break;
	    	            case 2:
	    	            	b.right = b.left + width;
	    	            	b.bottom = b.top + height;
	    	            	break;
	    	            case 3:
	    	            	b.left = b.right - width;
	    	            	b.bottom = b.top + height;
	    	            	break;
	    	        }

                	inv.mapRect(rectD,b);
	            	this.invalidate();
	
	                consumed = true;
            		
            	}

                break;
            }
            
    	}
    	return consumed;
    }
    

}
