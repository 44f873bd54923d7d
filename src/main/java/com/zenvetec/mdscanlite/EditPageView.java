/*
 * Shows a page bitmap with a draggable four-corner outline drawn on top. Corners are stored in
 * 0..10000 units relative to the bitmap's width and height. Drawing and hit testing convert them
 * to bitmap pixels, then to view pixels through the image matrix. A touch picks the nearest corner
 * and zooms around it, moves drag the selected corner, and lifting or cancelling clears the
 * selection. Rotations replace the bitmap with a turned copy, refit it to the view and remap the
 * corners so their order turns with the image. setParent must come before resetCorners or any
 * corner drag, since both call the parent.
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
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class EditPageView extends ImageView {

	private final int blueColor = Color.rgb(0, 0, 255);
	private final int redColor = Color.rgb(255, 0, 0);
	private final int lightBlueColor = Color.rgb(192, 192, 255);
	private final int lightRedColor = Color.rgb(255, 192, 192);
	
	
	private float touchStartX;
	private float touchStartY;
	private EditPage parent;
	/**
	 * Index into corners of the handle being dragged, or -1 when none; the selected handle is
	 * drawn red.
	 */
	private int selectedCorner;
	private Bitmap bitmap;
	private int imageHeight;
	
	private int imageWidth;
    private Point[] corners;
	
	/**
	 * Total rotation applied by rotateClockwise and rotateCounterClockwise, kept at 0, 90, 180 or
	 * 270 degrees; setImageBitmap resets it to 0.
	 */
	private float angle;
	
	/**
	 * Zoom factor applied while a finger is down, so the grabbed corner can be placed more
	 * precisely.
	 */
	final float touchScale = 1.5f; 
	
	private float[] touchPoint;
	private Matrix baseMatrix;
	/**
	 * Normalized position of the grabbed corner at touch-down; each move offsets from this point,
	 * not from the previous move.
	 */
	private Point grabbedCornerPoint;
	
	private final float handleRadiusDp = 12.0f;
	private final float strokeWidthDp = 8.0f;
	/**
	 * Handle radius in pixels, which is handleRadiusDp scaled by screen density.
	 */
	private float handleRadius;
	
	public EditPageView(Context context, AttributeSet set){
		super(context, set);
		selectedCorner = -1;
		touchPoint = new float[2];
		corners = new Point[4];
		setScaleType(ImageView.ScaleType.MATRIX);
		angle = 0.0f;
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// setLayerType is missing on old API levels
		try {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		} catch (NoSuchMethodError e){
		}
		
		// The context is cast to ContextWrapper, so it must be one; an Activity is.
		float density = ((ContextWrapper)context).getBaseContext()
				.getResources().getDisplayMetrics().density;
		handleRadius = handleRadiusDp * density;
	}
	
	public EditPageView(Context context){
		super(context);
		selectedCorner = -1;
		touchPoint = new float[2];
		corners = new Point[4];
		setScaleType(ImageView.ScaleType.MATRIX);
		angle = 0.0f;
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// setLayerType is missing on old API levels
		try {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		} catch (NoSuchMethodError e){
		}
		
		float density = ((ContextWrapper)context).getBaseContext()
				.getResources().getDisplayMetrics().density;
		handleRadius = handleRadiusDp * density;
	}
	
	private void findNearestCorner(float x, float y){
		try {
			int ret = -1;
			// Only a corner whose squared view-pixel distance is below this starting value can be
			// chosen; otherwise the selection stays -1.
			float minDist = 16777216.0f;
			float[] points = new float[2*4];
			for (int i=0; i<4; i++){
				// Converts normalized units to bitmap pixels: x=5000 on a 2000-pixel-wide bitmap
				// gives 1000.
				points[2*i] = (float)corners[i].x*(float)imageWidth/10000.0f;
				points[2*i+1] = (float)corners[i].y*(float)imageHeight/10000.0f;
			}
			Matrix imageMatrix = getImageMatrix();
			imageMatrix.mapPoints(points);
			for (int i=0; i<4; i++){
				float xi = points[2*i];
				float yi = points[2*i+1];
				float d = (xi-x)*(xi-x) + (yi-y)*(yi-y);
				if (d < minDist){
					ret = i;
					minDist = d;
				}
			}
			
			selectedCorner = ret;
		} catch (Exception e){
			selectedCorner = -1;
		}
	}
	
	private void rotateCornersRight(){
		Point[]  oldCorners = new Point[4];
	
		for (int i=0; i<4; i++){
			oldCorners[i] = new Point(corners[i]); 
		}
		
		// A clockwise quarter turn moves a point (x, y) to (10000 - y, x). New corner i takes old
		// corner i-1, so old corner 3 at (0, 10000) becomes the new top-left corner at (0, 0).
		corners[0].x = 10000 - oldCorners[3].y;
		corners[0].y = oldCorners[3].x;
		
		corners[1].x = 10000 - oldCorners[0].y;
		corners[1].y = oldCorners[0].x;
		
		corners[2].x = 10000 - oldCorners[1].y;
		corners[2].y = oldCorners[1].x;
		
		corners[3].x = 10000 - oldCorners[2].y;
		corners[3].y = oldCorners[2].x;
		
		// The selection follows its point to the next index.
		if (selectedCorner != -1){
			selectedCorner++;
			if (selectedCorner > 3) selectedCorner = 0;
		}
	}
	
	private void rotateCornersLeft(){
		Point[]  oldCorners = new Point[4];
	
		for (int i=0; i<4; i++){
			oldCorners[i] = new Point(corners[i]); 
		}
	
		// A counterclockwise turn maps (x, y) to (y, 10000 - x). New corner i takes old corner
		// i+1, so old corner 1 at (10000, 0) becomes (0, 0).
		corners[0].x = oldCorners[1].y;
		corners[0].y = 10000 - oldCorners[1].x;
		
		corners[1].x = oldCorners[2].y;
		corners[1].y = 10000 - oldCorners[2].x;
		
		corners[2].x = oldCorners[3].y;
		corners[2].y = 10000 - oldCorners[3].x;
		
		corners[3].x = oldCorners[0].y;
		corners[3].y = 10000 - oldCorners[0].x;
	
		if (selectedCorner != -1){
			selectedCorner--;
			if (selectedCorner < 0) selectedCorner = 3;
		}
	}

	/**
	 * Sets the outline to the whole image, clockwise from top-left, then asks the parent to
	 * recalculate.
	 */
	public void resetCorners(){
		corners[0] = new Point(0, 0);
		corners[1] = new Point(10000, 0);
		corners[2] = new Point(10000, 10000);
		corners[3] = new Point(0, 10000);
		invalidate();
	    parent.onCornersChanged(EditPageCornerAction.CALCULATE);
	}
	
	protected void drawCorners(Canvas canvas){
		
		// image must be mapped to screen coordinates
		
		if (corners[0] == null) return;
		
		float[] points = new float[2*4];
		for (int i=0; i<4; i++){
			points[2*i] = (float)corners[i].x*(float)imageWidth/10000.0f;
			points[2*i+1] = (float)corners[i].y*(float)imageHeight/10000.0f;
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		
		DashPathEffect dashPath = new DashPathEffect(new float[]{3,3}, 1);

		getImageMatrix().mapPoints(points);
		for (int i=0; i<4; i++){
			paint.setColor(blueColor);
			paint.setPathEffect(dashPath);
			paint.setStrokeWidth(2f);
			
			float xi0 = points[2*i];
			float yi0 = points[2*i+1];
			float xi1;
			float yi1;

		// The last edge closes the outline from corner 3 back to corner 0.
		if (i== 3) {
			xi1 = points[0];
			yi1 = points[1];
		} else {
			xi1 = points[2*(i+1)];
			yi1 = points[2*(i+1)+1];
		}
		
			canvas.drawLine(xi0, yi0, xi1, yi1, paint);

			
			float startAngle = 0f;
			float sweepAngle = 0f;
		
			// Each handle is a 270-degree wedge whose missing quarter points into the outline.
			// Angles run clockwise from the positive x axis, so corner 0 at top-left covers
			// 90..360 degrees and leaves out the bottom-right quarter.
			switch (i){
			case 0:
				startAngle = 90;
				sweepAngle = 270;
				break;
			case 1:
				startAngle = 180;
				sweepAngle = 270;
				break;
			case 2:
				startAngle = 270;
				sweepAngle = 270;
				break;
			case 3:
				startAngle = 0;
				sweepAngle = 270;
				break;
			}
			
			paint.setPathEffect(null);
			paint.setStrokeWidth(strokeWidthDp);
			
			Shader shader;
			
			// The selected corner's handle uses a red gradient and the others use blue.
			if (i == selectedCorner){
				paint.setColor(redColor);
				shader = new RadialGradient(xi0, yi0, handleRadius,
					lightRedColor, redColor, Shader.TileMode.MIRROR);
			}else {
				shader = new RadialGradient(xi0, yi0, handleRadius,
						lightBlueColor, blueColor, Shader.TileMode.MIRROR);
			}
			
			paintFill.setShader(shader);
			canvas.drawArc(new RectF(xi0-handleRadius,yi0-handleRadius,
					xi0+handleRadius,yi0+handleRadius),
					startAngle, sweepAngle, true, paintFill);
		}
	    
	}
	
    /**
     * Assigns the Point references, so the caller and this view share the same objects. A shorter
     * array is filled as far as it goes.
     */
    public void getCorners(Point[] pt){
    	try {
	    	for (int i=0; i<4; i++)
	    		pt[i] = corners[i];
    	}catch (Exception e){
    	}
    }
	
	/**
	 * Turns the bitmap itself into a new bitmap, so its width and height swap. On failure it shows
	 * an out-of-memory message and returns before the corners, matrix or angle change.
	 */
	public void rotateClockwise(){
		
		Matrix matrix = new Matrix();
		matrix.postRotate(90.0f, 0.0f, 0.0f);

		Bitmap bitmap1;
		
		try {
			bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
			imageWidth = bitmap1.getWidth();
			imageHeight = bitmap1.getHeight();

			this.bitmap = bitmap1;
			super.setImageBitmap(bitmap);
		} catch (Exception e){
			MessageToaster.show(this.parent,
					parent.getString(R.string.nomemory), 1, true);
			return;
		} catch (OutOfMemoryError e){
			MessageToaster.show(this.parent,
					parent.getString(R.string.nomemory), 1, true);
			return;
		}
		
		// Refits the turned bitmap to 90% of the view, centered, as onSizeChanged does.
		matrix.reset();
		
		// assume scaleX = scaleY = scale
		
    	int width = getWidth();
    	int height = getHeight();
		int neww = width - (width/10);
		int newh = height - (height/10);

		float scale = (float)neww / (float)(imageWidth);
		
		if (imageHeight * neww > imageWidth * newh)
			scale = (float)newh / (float)(imageHeight);
		
		matrix.postScale(scale, scale);
		
	    matrix.postTranslate((width - (imageWidth*scale) )/2.0f,
		       (height - (imageHeight*scale))/2.0f );
		
	    // Corners are in normalized units, so the swapped width and height need no extra
	    // adjustment.
	    rotateCornersRight();
	    
		setImageMatrix(matrix);
		
		angle += 90.0f;
		if (angle >= 360.0f) angle -= 360.0f;
	}
	
	/**
	 * Works like rotateClockwise, but with a 270-degree turn and the corners remapped to the left.
	 */
	public void rotateCounterClockwise(){
		Matrix matrix = new Matrix();
		matrix.postRotate(270.0f, 0.0f, 0.0f);

		Bitmap bitmap1;
		
		try {
			bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
			imageWidth = bitmap1.getWidth();
			imageHeight = bitmap1.getHeight();

			this.bitmap = bitmap1;
			super.setImageBitmap(bitmap);
		} catch (Exception e){
			MessageToaster.show(this.parent,
					parent.getString(R.string.nomemory), 1, true);
			return;
		} catch (OutOfMemoryError e){
			MessageToaster.show(this.parent,
					parent.getString(R.string.nomemory), 1, true);
			return;
		}
		
		matrix.reset();
		
		// assume scaleX = scaleY = scale
		
    	int width = getWidth();
    	int height = getHeight();
		int neww = width - (width/10);
		int newh = height - (height/10);

		float scale = (float)neww / (float)(imageWidth);
		
		if (imageHeight * neww > imageWidth * newh)
			scale = (float)newh / (float)(imageHeight);
			
		matrix.postScale(scale, scale);
		
	    matrix.postTranslate((width - (imageWidth*scale) )/2.0f,
		       (height - (imageHeight*scale))/2.0f );
		
	    rotateCornersLeft();
	    
		setImageMatrix(matrix);

		angle += 270.0f;
		if (angle >= 360.0f) angle -= 360.0f;
	}

	public float getAngle(){
		return angle;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The outline is drawn after the image so that it sits on top.
		drawCorners(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		
	    Matrix matrix = new Matrix();
		
		// assume scaleX = scaleY = scale
		
    	int width = w;
    	int height = h;
		// Fits the bitmap into 90% of the view with equal x and y scale, centered. Example: a
		// 1000x800 view gives 900x720. A 2000x1000 bitmap gets scale 900/2000 = 0.45, because
		// 1000*900 is not above 2000*720, so it is drawn at 900x450 and shifted by (50, 175).
		int neww = width - (width/10);
		int newh = height - (height/10);

		float scale = (float)neww / (float)(imageWidth);
		
		if (imageHeight * neww > imageWidth * newh)
			scale = (float)newh / (float)(imageHeight);
			
		matrix.postScale(scale, scale);
		
	    matrix.postTranslate((width - (imageWidth*scale) )/2.0f,
		       (height - (imageHeight*scale))/2.0f );
			
		setImageMatrix(matrix);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

	    int action = event.getAction();
	    switch (action) {
	    
	    case MotionEvent.ACTION_DOWN:
	    	// The matrix from the first touch is kept in baseMatrix, and each zoom starts from it.
	    	if (baseMatrix == null) baseMatrix = getImageMatrix();
	    	if (baseMatrix == null) break;
	    	
	        Matrix tmpMatrix = new Matrix(baseMatrix);
	        
	    	touchStartX = event.getX();
	    	touchStartY = event.getY();

	    	setScaleType(ImageView.ScaleType.MATRIX);
	    	
	    	// Sets selectedCorner; the zoom anchor is the touch point unless a corner was found.
	    	findNearestCorner(event.getX(), event.getY());
	    	
            touchPoint[0] = event.getX();
            touchPoint[1] = event.getY();
	    	
	    	if ((selectedCorner >= 0) && (selectedCorner < 4)){
	    		
				grabbedCornerPoint = new Point(
					corners[selectedCorner].x, corners[selectedCorner].y);
			
				// Anchors on the corner itself. Integer arithmetic truncates its bitmap position
				// to whole pixels before it is mapped to view pixels.
				touchPoint[0] = (corners[selectedCorner].x) *
						imageWidth/10000;
				touchPoint[1] = (corners[selectedCorner].y) *
						imageHeight/10000;

                baseMatrix.mapPoints(touchPoint);
	    		
	    	}

	    	// Scaling about the anchor keeps that point fixed on screen.
	    	tmpMatrix.postScale(touchScale,
	    			touchScale,
	    			touchPoint[0],
	    			touchPoint[1]);
	    	setImageMatrix(tmpMatrix);
	    	invalidate();
	        return true;

	    case MotionEvent.ACTION_MOVE:

			// Uses the zoomed matrix: the grabbed corner's start position in view pixels, plus the
			// finger's travel since touch-down, is mapped back to bitmap pixels and normalized.
			// Under a total scale s, a 30-pixel drag moves the corner 30/s bitmap pixels. Values
			// are not clamped, so dragging past the image edge gives coordinates outside 0..10000.
			if (selectedCorner != -1){
				Matrix invMatrix = new Matrix();
				if (getImageMatrix().invert(invMatrix)){
					float[] point = new float[]{
						(float)grabbedCornerPoint.x*(float)imageWidth/10000.0f,
						(float)grabbedCornerPoint.y*(float)imageHeight/10000.0f};
					
					getImageMatrix().mapPoints(point);
					
					point[0] += event.getX() - touchStartX;
					point[1] += event.getY() - touchStartY;
					
					invMatrix.mapPoints(point);

					corners[selectedCorner].x = (int)(point[0]*10000.0f/(float)imageWidth);
					corners[selectedCorner].y = (int)(point[1]*10000.0f/(float)imageHeight);
					
					invalidate();
					
				    // The parent is told on every move, with RESET.
				    parent.onCornersChanged(EditPageCornerAction.RESET);

				}
			}
			// Moves fall through to super.onTouchEvent for the return value.
			break;
	        
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	if (baseMatrix == null) break;
	    	
	        Matrix tmpMatrix2 = new Matrix(baseMatrix);
	        
	    	tmpMatrix2.postScale((float)(1.0f/touchScale),
	    			(float)(1.0f/touchScale),
	    			touchPoint[0],
	    			touchPoint[1]);
	    	
	    	setScaleType(ImageView.ScaleType.MATRIX);
	    	setImageMatrix(tmpMatrix2);
	    	
			
			// Ends the drag so that no handle is drawn red.
			selectedCorner = -1;
			invalidate();


			return true;
			
	    }
	    return super.onTouchEvent(event);
	}

	/**
	 * Stores the given Point references. Copying stops at the first index that throws, such as
	 * past the end of a short array or on a null array, and later corners stay unchanged.
	 */
	public void setCorners(Point[] pt){
    	for (int i=0; i<4; i++)
    		try {
    			corners[i] = pt[i];
    		} catch (Exception e){
    			break;
    		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap){
		super.setImageBitmap(bitmap);
		// The angle resets even for null, but the stored bitmap and its size change only for a
		// real bitmap.
		angle = 0.0f;
		
		if (bitmap != null){
			this.bitmap = bitmap;
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}
	}

	public void setParent(EditPage p){
		this.parent = p;
	}

}
