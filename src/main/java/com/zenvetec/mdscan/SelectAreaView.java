/*
 * Lets the user outline a page on a bitmap, by dragging four corner handles and up to four side
 * handles over an image that is fitted into the view with a margin. Handle positions live in
 * corners as units of 0..10000 across the bitmap's width and height. Drawing, hit testing and
 * dragging all scale them to bitmap pixels and then pass them through the image matrix. Book mode
 * shares the side handles 4 and 6 as a spine: getCorners reads the left page's quad and
 * getAlternateCorners the right page's. The Loupe magnifies the dragged handle, and each drag step
 * sends RESET to the listener.
 */
package com.zenvetec.mdscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvetec.mdscanlite.R;

/**
 * The bitmap and the overlay are rotated by separate calls. rotate turns the pixels and
 * rotateCorners maps the handles, and neither call does the other's work.
 */
public class SelectAreaView extends AppCompatImageView {
    private final int lineColor = Color.rgb(  0,   0, 255);
    private final int selectedColor = Color.rgb(255,   0,   0);
    private final int fillColor = Color.rgb(192,  192, 255);
    private final int selectedFillColor = Color.rgb(255,   192, 192);
    /**
     * Index of the handle being dragged: 0..3 for corners, 4..7 for side handles, and -1 while
     * none is held.
     */
    private int selectedIndex = -1;
    /**
     * Captured from getImageMatrix on the first ACTION_DOWN and reused as the base for every later
     * zoom in and out.
     */
    private Matrix savedMatrix;
    /**
     * Screen point that the touch zoom is centred on: the grabbed handle's position, or the finger
     * when no handle is hit.
     */
    private float[] touchPoint = new float[2];
    private float touchDownX, touchDownY;
    /**
     * Normalized position of the held handle at ACTION_DOWN. Each move adds the whole finger
     * offset to it, so rounding does not build up step by step.
     */
    private Point grabPoint;
    /**
     * Indices 0..3 are top left, top right, bottom right and bottom left. Indices 4..7 are the
     * top, right, bottom and left side handles, which updateMidpoints keeps halfway along each
     * edge except for the book-mode spine ends.
     */
    private Point corners[] = new Point[8];


    /**
     * Pixel size of the current bitmap. It turns 0..10000 units into bitmap pixels and back, so it
     * must be refreshed whenever the bitmap changes.
     */
    private int bitmapWidth, bitmapHeight;
    /**
     * Total degrees passed to rotate since the last setImageBitmap. Java's % keeps the sign, so
     * rotating by -90 from 0 leaves -90.
     */
    private int angle = 0;

    /**
     * Zoom factor applied while a finger is down without a loupe, and undone on release.
     */
    final float scaleStep = 1.5f;
    private final float handleRadiusDp = 12.0f;
    private final float minTouchDp = 8.0f;
    /**
     * Handle radius in pixels, from 12 dp times the screen density; at density 3 it is 36 px.
     */
    private float handleRadius;
    private Bitmap bitmap = null;

    private boolean loupeEnabled = true;
    /**
     * Built only while loupeEnabled is set and a bitmap exists, because its shader samples that
     * bitmap.
     */
    Loupe loupe = null;

    /**
     * When false, the right and left handles (5, 7) are neither drawn nor selectable. In book mode
     * the top and bottom handles (4, 6) still are.
     */
    boolean sideHandlesEnabled = true;
    private boolean bookMode = false;

    /**
     * Default listener, so drag code can call onAction without a null check.
     */
    private static SelectionListener NO_OP_LISTENER = new SelectionListener() {
        @Override
        public void onAction(SelectAreaActivity.CalculateMode cmode) {
        }
    };

    /**
     * Replaced by the constructor when the hosting context implements SelectionListener.
     */
    private SelectionListener listener = NO_OP_LISTENER;

    public interface SelectionListener {
        void onAction(SelectAreaActivity.CalculateMode cmode);
    }

    /**
     * Fits the whole bitmap inside 90% of each view side, keeping its aspect ratio, and centres
     * it. For a 1000x2000 view and an 800x600 bitmap, the free area is 900x1800. Since 900*600 is
     * not greater than 1800*800, width limits, so scale = 900/800 = 1.125 and the offsets are
     * (1000-900)/2 = 50 and (2000-675)/2 = 662.5.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        Matrix matrix = new Matrix();

        int margin = 10;
        int w = bitmapWidth;
        int h = bitmapHeight;
        float scale;

        int avail_width = width - width / margin;
        int avail_height = height - height / margin;

        // Cross-multiplied comparison of aspect ratios: the free area is wider than the bitmap
        // exactly when height is the limiting side.
        if(avail_width * h > avail_height * w)
            scale = (float)avail_height/h;
        else
            scale = (float)avail_width/w;

        matrix.postScale(scale, scale);
        matrix.postTranslate((width - scale*w) / 2.0f, (height - scale*h) / 2.0f);

        this.setImageMatrix(matrix);
    }

    /**
     * The context must be a ContextWrapper, such as an Activity, because its base context supplies
     * the display density.
     */
    @SuppressLint("NewApi")
    public SelectAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An Activity that implements SelectionListener receives the RESET calls sent during
        // drags.
        if (context instanceof  SelectionListener)
            listener = (SelectionListener) context;

        this.setScaleType(ScaleType.MATRIX);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Drawing goes through a software layer. On platforms lacking setLayerType the call is
        // skipped and the default layer is kept.
        try {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodError ex) {
        }

        Context baseContext = ((ContextWrapper) context).getBaseContext();
        DisplayMetrics metrics = baseContext.getResources().getDisplayMetrics();
        handleRadius = handleRadiusDp * metrics.density;

        for(int i=0; i<corners.length; i++)
            corners[i] = new Point();
    }

    boolean isBookMode() {
        return bookMode;
    }

    public int getAngle() {
        return angle;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Draws the dashed outline and the handle wedges in screen space. Each normalized point is
     * scaled to bitmap pixels, e.g. x = 5000 on an 800 px wide bitmap gives 400, and then mapped
     * by the image matrix.
     */
    protected void drawOverlay(Canvas canvas) {
        if(corners[0]==null)
            return;

        if(bitmap == null)
            return;

        float points[] = new float[16];

        for(int i=0; i<8; i++) {
            points[0 + i*2] = ((float) corners[i].x * bitmapWidth) / 10000.0f;
            points[1 + i*2] = ((float) corners[i].y * bitmapHeight) / 10000.0f;
        }

        getImageMatrix().mapPoints(points);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint filler = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashPathEffect dashes = new DashPathEffect(new float[] { 3, 3 },1);

        // One pass per corner draws the edge leaving it (3 closes back to 0) and then its handle.
        for(int i=0; i<4; i++){
            paint.setColor(lineColor);
            paint.setPathEffect(dashes);
            paint.setStrokeWidth(2.0f);
            if(i==3) {
                canvas.drawLine(points[0 + i * 2], points[1 + i * 2], points[0], points[1], paint);
            }
            else {
                // In book mode the top and bottom edges bend through the spine points 4 and 6,
                // which may lie off the straight edge.
                if (bookMode) {
                    if (i == 0) {
                        canvas.drawLine(points[0 + i * 2], points[1 + i * 2], points[8], points[9],paint);
                        canvas.drawLine(points[8], points[9], points[2], points[3], paint);
                    }
                    else if (i == 2) {
                        canvas.drawLine(points[0 + i * 2], points[1 + i * 2], points[12], points[13],paint);
                        canvas.drawLine(points[12], points[13], points[6], points[7], paint);
                    }
                    else {
                        canvas.drawLine(points[0 + i * 2], points[1 + i * 2], points[2 + i * 2], points[3 + i * 2], paint);
                    }
                }
                    else {
                    canvas.drawLine(points[0 + i * 2], points[1 + i * 2], points[2 + i * 2], points[3 + i * 2], paint);
                }
            }

            RadialGradient radialGradient;

            int startAngle = 0;
            int endAngle = 0;

            // drawArc takes a start angle and a sweep, clockwise from 3 o'clock. Each 270 degree
            // pie leaves out the quarter facing inward; for top left, 90 plus 270 ends at 360 and
            // skips 0..90, the lower right.
            switch (i) {
                case 0:       // top left
                    startAngle = 90;
                    endAngle = 270;
                    break;
                case 1:       // top right
                    startAngle = 180;
                    endAngle = 270;
                    break;
                case 2:      // bottom right
                    startAngle = 270;
                    endAngle = 270;
                    break;
                case 3:       // bottom left
                    startAngle = 0;
                    endAngle = 270;
            }

            paint.setPathEffect(null);
            paint.setStrokeWidth(8.0f);

            // The selected handle gets the red gradient; only the filler paint draws the wedge.
            if(i == selectedIndex) {
                paint.setColor(selectedColor);
                radialGradient = new RadialGradient(points[0 + i * 2], points[1 + i * 2], handleRadius, selectedFillColor, selectedColor, Shader.TileMode.MIRROR);
            }
            else{
                radialGradient = new RadialGradient(points[0 + i * 2], points[1 + i * 2], handleRadius, fillColor, lineColor, Shader.TileMode.MIRROR);
            }

            filler.setShader(radialGradient);

            canvas.drawArc(new RectF(points[0 + i * 2] - handleRadius, points[1 + i * 2] - handleRadius, points[0 + i * 2] + handleRadius, points[1 + i * 2] + handleRadius), startAngle, endAngle, true, filler);
        }

        // The spine line joins the top and bottom book handles across the page.
        if(bookMode) {
            paint.setColor(lineColor);
            paint.setPathEffect(dashes);
            paint.setStrokeWidth(2.0f);
            canvas.drawLine(points[8], points[9], points[12], points[13], paint);
        }

        // Side handles are half-disc pies whose flat side faces the inside of the quad; for the
        // left handle, 90 plus 180 covers 90..270.
        if(sideHandlesEnabled || bookMode){
            for (int i=4; i<8; i++) {
                // With side handles off but book mode on, only the spine ends 4 and 6 are drawn.
                if (!sideHandlesEnabled && (i==5 || i==7)) continue;

                RadialGradient radialGradient;

                int startAngle = 0;
                int endAngle = 0;

                switch (i) {
                    case 7:      // left
                        startAngle = 90;
                        endAngle = 180;
                        break;
                    case 4:      // top
                        startAngle = 180;
                        endAngle = 180;
                        break;
                    case 5:      // right
                        startAngle = 270;
                        endAngle = 180;
                        break;
                    case 6:      // bottom
                        startAngle = 0;
                        endAngle = 180;
                        break;
                }

                paint.setPathEffect(null);
                paint.setStrokeWidth(8.0f);

                if (i == selectedIndex) {
                    paint.setColor(selectedColor);
                    radialGradient = new RadialGradient(points[0 + i * 2], points[1 + i * 2], handleRadius, selectedFillColor, selectedColor, Shader.TileMode.MIRROR);
                } else {
                    radialGradient = new RadialGradient(points[0 + i * 2], points[1 + i * 2], handleRadius, fillColor, lineColor, Shader.TileMode.MIRROR);
                }

                filler.setShader(radialGradient);

                canvas.drawArc(new RectF(points[0 + i * 2] - handleRadius, points[1 + i * 2] - handleRadius, points[0 + i * 2] + handleRadius, points[1 + i * 2] + handleRadius), startAngle, endAngle, true, filler);
            }
        }
    }


    /**
     * Round magnifier drawn at the top of the view. It fills a circle from a shader over the
     * bitmap, so the point under the dragged handle appears enlarged at the circle's centre with a
     * cross marker on it.
     */
    class Loupe {
        /**
         * Extra magnification on top of the view's own scale.
         */
        final float zoom = 1.5f;

        float scale;

        Bitmap magnifierBitmap;
        BitmapShader shader;
        /**
         * Scales the bitmap by scale*zoom and shifts it so that the handle's bitmap point lands on
         * the loupe centre.
         */
        Matrix shaderMatrix;
        Paint paint;

        float radius;
        boolean visible = false;
        float centerX, centerY;
        float rightBound, leftBound;
        /**
         * True after the held corner was found in the right half, which puts the loupe on the
         * left.
         */
        boolean onRightSide;

        /**
         * Needs a non-null bitmap; callers build a Loupe only after one is set.
         */
        public Loupe(){
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderMatrix = new Matrix();
            paint = new Paint();
            paint.setShader(shader);

            magnifierBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cross);
        }

        /**
         * Puts the loupe on the side away from the held corner. It hugs the image edge but stays
         * fully on screen, so centerX is at least radius on the left and at most width - radius on
         * the right.
         */
        private void placeLoupe(){
            if(corners[selectedIndex].x > 5000) {
                centerX = Math.max(radius, leftBound);
                onRightSide = true;
            }
            else {
                centerX = Math.min(SelectAreaView.this.getWidth() - radius, rightBound);
                onRightSide = false;
            }
        }

        /**
         * The cross is a square radius/4 wide; with radius 135, r2 = 16 and the square is 32 px.
         */
        void draw(Canvas canvas){
            if(!visible)
                return;

            canvas.drawCircle(centerX, centerY, radius, paint);
            Rect rect1 = new Rect(0, 0, magnifierBitmap.getWidth(), magnifierBitmap.getHeight());
            int r2 = (int)(radius / 8.0f);
            Rect rect2 = new Rect((int)centerX-r2, (int)centerY-r2, (int)centerX+r2, (int)centerY+r2);
            canvas.drawBitmap(magnifierBitmap, rect1, rect2, null);
        }

        /**
         * Recomputes the shader mapping for the current handle position. Example: scale 1.125
         * gives scl 1.6875, so bitmap point (400,300) with a loupe at (100,100) is translated by
         * (100-675, 100-506.25) and lands at the centre.
         */
        void updateShader(){
            if(selectedIndex==-1)
                return;

            // Bitmap pixel position of the held handle; the shadowing locals differ from the
            // loupe's own screen centre fields.
            float centerX = ((float) corners[selectedIndex].x * bitmapWidth) / 10000.0f;
            float centerY = ((float) corners[selectedIndex].y * bitmapHeight) / 10000.0f;

            shaderMatrix.reset();
            float scl = scale * zoom;

            // The loupe only switches sides when the corner is in the top third and has crossed
            // into the far third. The 3333/6666 gap keeps it from flipping back and forth while a
            // corner is dragged near the middle.
            if (corners[selectedIndex].y < 3333){
                if(onRightSide){
                    if(corners[selectedIndex].x < 3333)
                        placeLoupe();
                }
                else{
                    if(corners[selectedIndex].x > 6666)
                        placeLoupe();
                }
            }

            shaderMatrix.postScale(scl, scl);
            shaderMatrix.postTranslate(this.centerX - centerX*scl, this.centerY - centerY*scl);

            shader.setLocalMatrix(shaderMatrix);
        }

        /**
         * Sets the size and position from savedMatrix, so show must follow the ACTION_DOWN that
         * sets it.
         */
        void show(float screenX, float screenY) {
            float[] values = new float[9];

            savedMatrix.getValues(values);
            // Only the x scale is read; the fit matrix scales both axes equally.
            scale = values[Matrix.MSCALE_X];

            // Integer division: a 1080x1920 view gives radius 135.
            radius = Math.min(getWidth(), getHeight()) / 8;

            centerY = radius;
            visible = true;

            // Maps the bitmap's top edge to the screen to get its left and right x positions, then
            // sets each bound one radius outside the image.
            float[] srcPoints = {0.0f, 0.0f, bitmap.getWidth(), 0.0f};
            savedMatrix.mapPoints(srcPoints);
            rightBound = srcPoints[2] + radius;
            leftBound = srcPoints[0] - radius;

            placeLoupe();
        }

        void hide(){
            visible = false;
        }
    }


    /**
     * Same fit as onSizeChanged, using the current view size, for use after the bitmap changes. A
     * 1080x1920 view and a 3000x4000 bitmap give scale 972/3000 = 0.324 and offsets 54 and 312.
     */
    public void centerImage(){
        int width = this.getWidth();
        int height = this.getHeight();

        Matrix matrix = new Matrix();

        int margin = 10;
        int w = bitmapWidth;
        int h = bitmapHeight;
        float scale;

        int avail_width = width - width/margin;
        int avail_height = height - height/margin;

        if(avail_width * h > avail_height * w)
            scale = (float)avail_height/h;
        else
            scale = (float)avail_width/w;

        matrix.postScale(scale, scale);
        matrix.postTranslate((width - scale*w) / 2.0f, (height - scale*h) / 2.0f);

        setImageMatrix(matrix);
    }


    /**
     * Fills points with four normalized corners in the order top left, top right, bottom right,
     * bottom left. An exception, such as from a null or too short array, stops the copy silently,
     * with earlier entries already written.
     */
    public void getCorners(Point[] points){
        try {
            // Left page: outer left corners plus the spine's top (4) and bottom (6).
            if(bookMode){
                points[0].x = corners[0].x;           // top left
                points[0].y = corners[0].y;
                points[1].x = corners[4].x;           // top right
                points[1].y = corners[4].y;
                points[2].x = corners[6].x;           // bottom right
                points[2].y = corners[6].y;
                points[3].x = corners[3].x;           // bottom left
                points[3].y = corners[3].y;
            } else {
                for (int i = 0; i < 4; i++) {
                    points[i].x = corners[i].x;
                    points[i].y = corners[i].y;
                }
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Right page in book mode: spine top, outer right corners, spine bottom. Outside book mode the
     * result matches getCorners.
     */
    public void getAlternateCorners(Point[] points){
        try {
            if(bookMode){
                points[0].x = corners[4].x;           // top left
                points[0].y = corners[4].y;
                points[1].x = corners[1].x;           // top right
                points[1].y = corners[1].y;
                points[2].x = corners[2].x;           // bottom right
                points[2].y = corners[2].y;
                points[3].x = corners[6].x;           // bottom left
                points[3].y = corners[6].y;
            } else {
                for (int i = 0; i < 4; i++) {
                    points[i].x = corners[i].x;
                    points[i].y = corners[i].y;
                }
            }
        }
        catch(Exception ex) {
        }
    }

    public void setSideHandlesEnabled(boolean enable){
        sideHandlesEnabled = enable;
        invalidate();
    }

    /**
     * Turns the pixels by va degrees into a new bitmap. The old bitmap is recycled, and the loupe
     * is rebuilt on the new one. The image matrix and the corner coordinates are left as they are;
     * centerImage and rotateCorners adjust those.
     */
    public void rotate(int va) {
        if (bitmap == null)
            return;

        // E.g. 270 + 180 = 450, stored as 90.
        angle = (angle + va) % 360;

        Matrix matrix = new Matrix();
        matrix.postRotate(va);

        Bitmap rotatedBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Calls the superclass directly, so the overridden setImageBitmap does not reset angle to
        // 0.
        super.setImageBitmap(rotatedBitmap);
        // Dropped before recycle because its shader references the old bitmap.
        loupe = null;

        bitmap.recycle();
        bitmap = null;

        System.gc();
        System.runFinalization();
        System.gc();

        bitmap = rotatedBitmap;

        if(loupeEnabled)
            loupe = new Loupe();

        // A 90 degree turn swaps these, e.g. 800x600 becomes 600x800.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawOverlay(canvas);

        if(loupe != null)
            loupe.draw(canvas);
    }

    /**
     * Selects the handle whose screen position is closest, by squared distance, to (x, y). Only
     * corners are tested unless side handles or book mode are on. Any exception leaves no handle
     * selected.
     */
    private void findNearestHandle(float x, float y){
        int ind = -1;

        try {
            float[] points = new float[16];
            for (int i = 0; i < 8; i++) {
                points[0 + i * 2] = ((float) corners[i].x * bitmapWidth) / 10000.0f;
                points[1 + i * 2] = ((float) corners[i].y * bitmapHeight) / 10000.0f;
            }

            getImageMatrix().mapPoints(points);

            // A handle wins only when its squared distance is below this starting value; if none
            // is, selectedIndex becomes -1.
            float minDist = 1.6777216E7f;

            int mx = 4;
            if (sideHandlesEnabled || bookMode) mx = 8;

            for (int i = 0; i < mx; i++) {
                float dx = points[0 + i * 2] - x;
                float dy = points[1 + i * 2] - y;
                float dd = dx * dx + dy * dy;
                if (dd < minDist) {
                    minDist = dd;
                    ind = i;
                }
            }

            selectedIndex = ind;
            // A right or left handle that wins while side handles are off clears the selection
            // instead of falling back to the next nearest handle.
            if (sideHandlesEnabled == false && (ind== 5 || ind==7))
                selectedIndex = -1;

        }
        catch(Exception ex) {
            selectedIndex = -1;
        }
    }

    /**
     * Sets each side handle to the integer midpoint of its edge, e.g. corners (1000,2000) and
     * (9000,2000) give (5000,2000). With all_points false in book mode, handles 4 and 6 keep their
     * spine positions.
     */
    private void updateMidpoints(boolean all_points){
        for (int i=0; i<3; i++) {             // update middle points
            if (all_points || !(bookMode && (i==0 || i==2))) {
                corners[i + 4].x = (corners[i].x + corners[i + 1].x) / 2;
                corners[i + 4].y = (corners[i].y + corners[i + 1].y) / 2;
            }
        }
        // The left handle joins corners 3 and 0, outside the loop's i, i+1 pattern.
        corners[7].x = (corners[3].x + corners[0].x) / 2;
        corners[7].y = (corners[3].y + corners[0].y) / 2;
    }

    void setBookMode(boolean mode){
        bookMode = mode;
    }

    /**
     * Turns the quad 90 degrees clockwise in normalized units: the new (x, y) is (10000 - old y,
     * old x). Roles shift too, so the new top left comes from the old bottom left, e.g. (0,10000)
     * becomes (0,0).
     */
    private void rotateCornersCw(){
        if(corners != null && corners[0] != null) {
            Point pnt[] = new Point[4];

            for(int i=0; i<4; i++)
                pnt[i] = new Point(corners[i]);

            corners[0].x = 10000 - pnt[3].y;           // top left
            corners[0].y = pnt[3].x;
            corners[1].x = 10000 - pnt[0].y;           // top right
            corners[1].y = pnt[0].x;
            corners[2].x = 10000 - pnt[1].y;           // bottom right
            corners[2].y = pnt[1].x;
            corners[3].x = 10000 - pnt[2].y;           // bottom left
            corners[3].y = pnt[2].x;

            // Passing true also recomputes the book spine handles as plain midpoints.
            updateMidpoints(true);
        }
        else {
            // Without corners, this resets the four corners to the full image frame and leaves the
            // side handles untouched.
            if(corners == null)
                corners = new Point[4];

            corners[0] = new Point(0, 0);
            corners[1] = new Point(10000, 0);
            corners[2] = new Point(10000, 10000);
            corners[3] = new Point(0, 10000);
        }
    }

    /**
     * Counterclockwise inverse of rotateCornersCw: the new (x, y) is (old y, 10000 - old x). The
     * new top left comes from the old top right, so (10000,0) becomes (0,0).
     */
    private void rotateCornersCcw() {
        if(corners != null && corners[0] != null) {
            Point pnt[] = new Point[4];

            for(int i=0; i<4; i++)
                pnt[i] = new Point(corners[i]);

            corners[0].x = pnt[1].y;                       // top left
            corners[0].y = 10000 - pnt[1].x;
            corners[1].x = pnt[2].y;                       // top right
            corners[1].y = 10000 - pnt[2].x;
            corners[2].x = pnt[3].y;                       // bottom right
            corners[2].y = 10000 - pnt[3].x;
            corners[3].x = pnt[0].y;                       // bottom left
            corners[3].y = 10000 - pnt[0].x;

            updateMidpoints(true);
        }
        else {
            if(corners == null)
                corners = new Point[4];
            corners[0] = new Point(0, 0);
            corners[1] = new Point(10000, 0);
            corners[2] = new Point(10000, 10000);
            corners[3] = new Point(0, 10000);
        }
    }


    /**
     * Only 90, -90, 270 and 180 change the corners; any other angle leaves them as they are. 180
     * is two clockwise turns.
     */
    public void rotateCorners(int angle){
        if(angle == 90){
            rotateCornersCw();
        }
        if(angle == -90 || angle == 270){       // turn left
            rotateCornersCcw();
        }
        if(angle == 180){
            rotateCornersCw();
            rotateCornersCw();
        }
    }

    /**
     * DOWN picks a handle and zooms or shows the loupe, MOVE drags the handle, and UP restores the
     * zoom and drops the selection. DOWN returns true so that the MOVE and UP of the same gesture
     * reach this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // save matrix before moving
                if(savedMatrix == null)
                    savedMatrix = this.getImageMatrix();

                // A copy is used, so the zoom applied here does not change savedMatrix.
                if( savedMatrix != null) {
                    Matrix matrix = new Matrix(savedMatrix);

                    float scl = scaleStep;
                    // With a loupe the image is not zoomed; the loupe does the magnifying.
                    if(loupe != null) scl = 1.0f;

                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    this.setScaleType(ScaleType.MATRIX);
                    findNearestHandle(event.getX(), event.getY());

                    touchPoint[0] = event.getX();
                    touchPoint[1] = event.getY();

                    if(selectedIndex >= 0) {
                        grabPoint = new Point(corners[selectedIndex].x, corners[selectedIndex].y);

                        // center image over current corner
                        touchPoint[0] = (corners[selectedIndex].x * bitmapWidth) / 10000;
                        // Integer arithmetic: x = 5000 on an 800 px bitmap gives 400 bitmap pixels
                        // before mapping to the screen.
                        touchPoint[1] = (corners[selectedIndex].y * bitmapHeight) / 10000;

                        savedMatrix.mapPoints(touchPoint);
                    }

                    // Zooms about the grabbed handle so it stays under the finger, or about the
                    // touch point when no handle was hit.
                    matrix.postScale(scl, scl, touchPoint[0], touchPoint[1]);
                    this.setImageMatrix(matrix);

                    if(loupe != null) {
                        // This reads: a handle is selected, and it is a corner handle or the
                        // view is in book mode.
                        if ((selectedIndex >= 0) && ((selectedIndex < 4) || bookMode)) {
                            loupe.show(event.getX(), event.getY());
                            loupe.updateShader();
                        }
                    }

                    invalidate();
                    return true;     // indicate event was handled
                }
                break;

            // Dragging needs an invertible image matrix. If it cannot be inverted, the move is
            // ignored.
            case MotionEvent.ACTION_MOVE:
                if(selectedIndex != -1) {
                    Matrix inverse = new Matrix();
                    if(getImageMatrix().invert(inverse)) {
                        float[] points = new float[2];
                        // Starts from the handle's position at touch down, not its current one,
                        // and adds the whole finger offset.
                        points[0] = ((float) grabPoint.x * bitmapWidth) / 10000.0f;
                        points[1] = ((float) grabPoint.y * bitmapHeight) / 10000.0f;

                        getImageMatrix().mapPoints(points);

                        points[0] += event.getX() - touchDownX;
                        points[1] += event.getY() - touchDownY;

                        // Back to bitmap pixels, then to 0..10000 units. With a matrix scale of
                        // 1.5, a 30 px finger move is 20 bitmap px, or 250 units on an 800 px wide
                        // bitmap.
                        inverse.mapPoints(points);

                        if(selectedIndex < 4){          // corner handle
                            corners[selectedIndex].x = (int) ((points[0] * 10000.0f) / bitmapWidth);
                            corners[selectedIndex].y = (int) ((points[1] * 10000.0f) / bitmapHeight);

                            updateMidpoints(false);
                        }
                        else {                     // side handle
                            // Offset from the side handle's current position. Adding it to both
                            // neighbouring corners slides the whole edge, e.g. handle 5 moves
                            // corners 1 and 2.
                            int dx = (int) ((points[0] * 10000.0f) / bitmapWidth) - corners[selectedIndex].x;
                            int dy = (int) ((points[1] * 10000.0f) / bitmapHeight) - corners[selectedIndex].y;

                            if(bookMode && (selectedIndex == 4 || selectedIndex == 6)){    // in book mode top and bottom handles move alone
                                corners[selectedIndex].x += dx;
                                corners[selectedIndex].y += dy;
                            }
                            else {
                                // The left handle's neighbours are corners 0 and 3, which the
                                // selectedIndex - 4 and - 3 pattern cannot give for index 7.
                                if (selectedIndex == 7) {
                                    corners[0].x += dx;     // top left
                                    corners[3].x += dx;     // bottom left
                                    corners[0].y += dy;     // top left
                                    corners[3].y += dy;     // bottom left
                                } else {
                                    corners[selectedIndex - 4].x += dx;
                                    corners[selectedIndex - 3].x += dx;
                                    corners[selectedIndex - 4].y += dy;
                                    corners[selectedIndex - 3].y += dy;
                                }

                                updateMidpoints(false);
                            }
                        }

                        if(loupe != null) {
                            if ((selectedIndex >= 0) && (selectedIndex < 4) || bookMode)
                                loupe.updateShader();
                        }

                        invalidate();
                        // Sent on each applied move step, so any result computed from the old
                        // corners can be cleared.
                        listener.onAction(SelectAreaActivity.CalculateMode.RESET);
                    }
                }
                break;
            // Release rebuilds the matrix from savedMatrix, scaled by 1/scaleStep (or 1 with the
            // loupe) about the touchPoint saved at DOWN.
            case MotionEvent.ACTION_UP:
                if(savedMatrix != null) {
                    Matrix matrix = new Matrix(savedMatrix);
                    float scl = 1.0f / scaleStep;
                    if(loupe != null) scl = 1.0f;
                    matrix.postScale(scl, scl, touchPoint[0], touchPoint[1]);
                    this.setScaleType(ScaleType.MATRIX);
                    this.setImageMatrix(matrix);

                    if(loupe != null) {
                        if ((selectedIndex >= 0) && (selectedIndex < 4) || bookMode)
                            loupe.hide();
                    }

                    // Clears the selection so MOVE events do nothing until the next DOWN picks a
                    // handle.
                    selectedIndex = -1;
                    invalidate();
                    return true;     // indicate event was handled
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Takes four normalized corners in top left, top right, bottom right, bottom left order and
     * recomputes every side handle, including the book spine. An exception from bad input stops
     * the copy silently.
     */
    public void setCorners(Point[] points){
        try {
            for (int i = 0; i < 4; i++) {
                corners[i].x = points[i].x;
                corners[i].y = points[i].y;
            }

            updateMidpoints(true);
        }
        catch(Exception ex) {
        }
    }

    /**
     * Turning the loupe on builds it at once if a bitmap is set; otherwise a later setImageBitmap
     * or rotate builds it.
     */
    public void setLoupeEnabled(boolean enable){
        loupeEnabled = enable;
        if(enable && bitmap != null)
            loupe = new Loupe();
        else
            loupe = null;
    }

    /**
     * A non-null bitmap becomes the working image and its size is recorded. Null releases the held
     * bitmap after the superclass has stopped showing it. Both paths reset angle to 0.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        angle = 0;

        if(bm != null) {
            bitmap = bm;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            if(loupeEnabled)
                loupe = new Loupe();
        }
        else {
            // The loupe is dropped before recycle because its shader samples this bitmap.
            if(bitmap != null) {
                loupe = null;
                bitmap.recycle();
                bitmap = null;
                System.gc();
                System.runFinalization();
                System.gc();
            }
        }
    }
}
