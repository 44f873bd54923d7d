/*
 * Implements a horizontal grayscale strip picker: the view shows a grayscale bitmap with a gray
 * border, and a cursor drawable marks the chosen spot. Touches flow through onTouchEvent, which
 * clamps the finger's x, samples mSpectrum at the fixed row mCurY, adjusts the sampled color and
 * reports it to the listener. selectColorForGrayScale works the other way, placing the cursor from
 * an incoming color's brightness. initView loads the bitmaps, onSizeChanged reloads them, and
 * close recycles them and drops the listener.
 */
package com.samsung.android.sdk.pen.settingui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
class SpenColorGrayScalseView extends ImageView {

    /**
     * onActionUp receives mCurrentColor before the up event is sampled, so it carries the color
     * from the previous touch event, usually the last move.
     */
    interface onColorGrayScaleChangedListener {
        void onColorChanged(int color, int x, int y);
        void onActionUp(boolean value, int preColor);
        void onActionDown(boolean value);
    }

    private BitmapDrawable mCursorDrawable;
    private BitmapDrawable mSpectrumDrawable;
    private Paint mBorderPaint;
    private int mHeight;
    private boolean mIsCursorVisible = false;
    private int mCurY = 0;
    private int mCurrentColor = 0xFFFFFFFF;
    private int mWidth;
    private Bitmap mSpectrum;
    private String mCustom_imagepath;
    SPenImageUtil mDrawimage;
    private float mRatio = 1F;
    private Rect mCursorRect;
    private onColorGrayScaleChangedListener mColorPickerColorChangeListener;

    public SpenColorGrayScalseView(Context context, String imagePath, float ratio) {
        super(context);
        mCustom_imagepath = imagePath;
        mDrawimage = new SPenImageUtil(context, imagePath, ratio);
        mRatio = ratio;
        initView();
        // Sets the density-scaled row that every touch samples, the same row the cursor rect was
        // centered on in initView.
        mCurY = mDrawimage.getIntValueAppliedDensity(6.5F);
    }

    private void initView() {

        if (mCursorDrawable == null) {
            mCursorDrawable = (BitmapDrawable) mDrawimage.setDrawableImg("snote_color_select_kit", 10, 10, true);
        }

        if (mSpectrumDrawable == null) {
            mSpectrumDrawable =
                    (BitmapDrawable) mDrawimage.setDrawableImg("snote_color_box_grayscale", 194, 13);
        }

        mSpectrum = mSpectrumDrawable.getBitmap();

        mWidth = mCursorDrawable.getIntrinsicWidth();
        mHeight = mCursorDrawable.getIntrinsicHeight();

        // Centers the cursor horizontally on x = 0 and vertically on the sample row; for a
        // 10-pixel-wide cursor that spans -5 to 5.
        mCursorRect =
                new Rect(-mWidth / 2, mDrawimage.getIntValueAppliedDensity(6.5F) - mHeight / 2, mWidth / 2,
                        mDrawimage.getIntValueAppliedDensity(6.5F) + mHeight / 2);
        mCursorDrawable.setBounds(mCursorRect);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setColor(0xFF8C8C8C);
        mBorderPaint.setStrokeWidth(2F);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void close(){
        if (mSpectrum != null) {
            mSpectrum.recycle();
            mSpectrum = null;
        }
        if (mSpectrumDrawable != null) {
            if (mSpectrumDrawable.getBitmap() != null) {
                mSpectrumDrawable.getBitmap().recycle();
            }
            mSpectrumDrawable = null;
        } 
        if (mCursorDrawable != null) {
            if (mCursorDrawable.getBitmap() != null) {
                mCursorDrawable.getBitmap().recycle();
            }
            mCursorDrawable = null;
        }
        mColorPickerColorChangeListener = null;
        mCursorDrawable = null;
        mCursorRect = null;
        mBorderPaint = null;
    }

    protected boolean getGrayCursoVisibility() {
        return mIsCursorVisible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsCursorVisible)
            mCursorDrawable.draw(canvas);
        // Draws the border after the cursor so the outline stays on top.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBorderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Reloads the grayscale bitmap only on a real size change and makes it the displayed
        // image, so touches sample the same bitmap that is shown.
        if (w != oldw || h != oldh) {
            if (mSpectrum != null) {
              mSpectrum.recycle();
              mSpectrum = null;
            }
            mSpectrumDrawable =
                    (BitmapDrawable) mDrawimage.setDrawableImg("snote_color_box_grayscale", 194, 13);
            mSpectrum = mSpectrumDrawable.getBitmap();
            setImageBitmap(mSpectrum);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays white when there is no bitmap to sample.
        int pureColor = 0xFFFFFFFF;
        int action = event.getAction();
        // Stops the parent from taking over a drag, for example by scrolling, while the finger
        // moves along the strip.
        if (action == MotionEvent.ACTION_MOVE && getParent() != null)
            this.getParent().requestDisallowInterceptTouchEvent(true);

        if (action == MotionEvent.ACTION_UP)
        {
            playSoundEffect(SoundEffectConstants.CLICK);

            if (mColorPickerColorChangeListener != null)
            {
                mColorPickerColorChangeListener.onActionUp(true,mCurrentColor);
            }
        }

        int x = (int) event.getX();

        // Keeps the sample away from the edges. With ratio 1.5 the margin is 2, so any x at or
        // below 2 becomes 3.
        int margin = (int)Math.ceil(mRatio);

        if (x <= margin) {
            x = 1 + margin;
        }
        if (mSpectrum != null) {
            // Right edge clamp: on a 194-pixel bitmap with ratio 1.5, any x of 192 or more becomes
            // 194 - 3 = 191.
            if (mSpectrum.getWidth() <= x + margin) {
                x = mSpectrum.getWidth() - (int)Math.ceil(mRatio*2);
            }
            // This clamp writes back to mCurY, so the adjusted row is also used by later touches
            // and by selectColorForGrayScale.
            if (mSpectrum.getHeight() <= mCurY + margin) {
                mCurY = mSpectrum.getHeight() - (int)Math.ceil(mRatio*2);
            }

            pureColor = mSpectrum.getPixel(x, mCurY);
        }

        mCursorRect.set(x - mWidth / 2, mCurY - mHeight / 2, mWidth / 2 + x, mCurY + mHeight / 2);

        mCursorDrawable.setBounds(mCursorRect);
        // mCurrentColor and cursor visibility are updated only while a listener is set.
        if (mColorPickerColorChangeListener != null) {
            // Pure white is reported as a slightly darker near-white
            if ((pureColor & 0x00FFFFFF) == 0x00FFFFFF)
            {
                pureColor = 0x00FEFEFE;
            }

            // Forces alpha to 0xFE. For example, pixel 0xFF808080 becomes 0xFE808080, and pure
            // white becomes 0xFEFEFEFE.
            mCurrentColor = (pureColor & 0x00FFFFFF) | 0xFE000000;
            mColorPickerColorChangeListener.onColorChanged(mCurrentColor, x, mCurY);
            mIsCursorVisible = true;
        }
        invalidate();
        return true;
    }

    public void selectColorForGrayScale(int color, double alpha) {
        if (mSpectrumDrawable == null || mSpectrum == null) {
            Log.d("SpenColorGrayScale" , "NullPointerExeption! Check resouce again");
            return;
        }
        if (getDrawable() == null) {
            setImageBitmap(mSpectrum);
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Maps HSV value to a position with white at the left. On a 194-pixel strip, V = 1 gives x
        // = 0 and V = 0.25 gives x = 145.
        int curX =(int)((1-hsv[2])*mSpectrum.getWidth());
        mCursorRect.set(curX - mWidth / 2, mCurY - mHeight / 2, curX + mWidth / 2, mCurY + mHeight / 2);
        mCursorDrawable.setBounds(mCursorRect);
        // Only colors with zero saturation, which are true grays, show the cursor on this strip.
        if(hsv[1] == 0) {
            mIsCursorVisible = true;
        }else {
            mIsCursorVisible = false;
        }

        invalidate();
    }

    public void setColorGrayScaleColorChangeListener(onColorGrayScaleChangedListener listener) {
        mColorPickerColorChangeListener = listener;
    }

    protected void setGrayCursorVisibility(boolean visibility) {
        mIsCursorVisible = visibility;
        invalidate();
    }

}
