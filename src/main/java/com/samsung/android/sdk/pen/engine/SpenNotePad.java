/*
 * Shows a zoom pad over a document view: a stroke box marks a region of the screen, onDraw dims
 * everything around it, and a magnified pad shows that region for writing. The pad is a
 * SpenNotePadDrawing plus a row of navigation buttons, held in a RelativeLayout that is added to
 * the parent. On a down, onTouchSelection sets mState to box move, box resize, pad drag, handle
 * drag or drawing; onTouchEvent then sends drawing-state events to the pad with the tool chosen
 * through mToolAndActionMap. Pen points are mapped back to document coordinates through the box
 * position, mRatio and the pan deltas, and finished strokes, crop requests and pan changes go out
 * through ActionListener. Most geometry changes run checkBox, updateBox, updatePad and then
 * invalidate, so the box is clamped before the pan is adjusted and the pad is moved clear of it
 * and re-cropped.
 */
package com.samsung.android.sdk.pen.engine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingRemoverInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.util.SpenScreenCodecDecoder;
import com.samsung.audio.SmpsManager;
import com.samsung.hapticfeedback.HapticEffect;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

class SpenNotePad extends View {
    /**
     * Fill colour of mPadPaint, used by onDraw for the four bands painted around the stroke box.
     */
    private static final int PAD_BG_COLOR = 855638016;
    /**
     * Tolerance for the float equality tests in the left-button wrap of setButtonState.
     */
    private static final float SIGMA = 1.0E-4f;
    /**
     * Values stored in mState are 0, 1, 2, 3, 4, 5 and 9 and are set by onTouchSelection. The
     * values 6, 7, 8, 10 and 11 are never stored; they are only passed as the argument of
     * setButtonState by the pad's buttons and by MoveHandler.
     */
    private static final int STATE_BOX_MOVE = 1;
    private static final int STATE_BOX_RESIZE = 2;
    private static final int STATE_BTN_DOWN = 11;
    private static final int STATE_BTN_ENTER = 8;
    private static final int STATE_BTN_LEFT = 6;
    private static final int STATE_BTN_RIGHT = 7;
    private static final int STATE_BTN_UP = 10;
    private static final int STATE_DRAW = 9;
    private static final int STATE_NONE = 0;
    private static final int STATE_PAD_MOVE = 3;
    private static final int STATE_PAD_MOVING_RECT = 5;
    private static final int STATE_PAD_NONE = 4;
    /**
     * Outline colour of the stroke box, applied to mBoxPaint, which is stroked mOnePT *
     * STROKE_BOX_WIDTH pixels wide.
     */
    private static final int STROKE_BOX_LINE_COLOR = -16020522;
    private static final int STROKE_BOX_WIDTH = 2;
    public static final String TAG = "ZoomPad";
    /**
     * Class names of the preloaded pens, matched against SpenSettingPenInfo.name to pick a sound
     * profile and a maximum thickness.
     */
    private static final String penNameBrush = "com.samsung.android.sdk.pen.pen.preload.Brush";
    private static final String penNameChineseBrush = "com.samsung.android.sdk.pen.pen.preload.ChineseBrush";
    private static final String penNameFountainPen = "com.samsung.android.sdk.pen.pen.preload.FountainPen";
    private static final String penNameInkPen = "com.samsung.android.sdk.pen.pen.preload.InkPen";
    private static final String penNameMagicPen = "com.samsung.android.sdk.pen.pen.preload.MagicPen";
    private static final String penNameMarker = "com.samsung.android.sdk.pen.pen.preload.Marker";
    private static final String penNameObliquePen = "com.samsung.android.sdk.pen.pen.preload.ObliquePen";
    private static final String penNamePencil = "com.samsung.android.sdk.pen.pen.preload.Pencil";
    private ActionListener mActionListener;
    /**
     * Horizontal distance from the pad bar's left edge to mAutoMovingRect.left. initialize sets it
     * to four fifths of the bar width, and a handle drag keeps it between one half and four
     * fifths.
     */
    private float mAutoMoveArea;
    /**
     * Box height in screen pixels; the box width is always derived as mBoxHeight * mBoxRate, so
     * resizing changes both.
     */
    private float mBoxHeight;
    /**
     * Width-to-height ratio of the pad's drawing area (pad height minus bar height), which makes
     * the stroke box the same shape as the area it is magnified into.
     */
    private float mBoxRate;
    /**
     * Box start and pan saved whenever updateBox runs with ctrl true; the Enter button returns the
     * box to this x and pan on the next line.
     */
    private float mBoxSaveStartX;
    private float mBoxSaveStartY;
    /**
     * Top-left of the stroke box in pixels relative to mScreenStartX and mScreenStartY, not to the
     * view origin.
     */
    private float mBoxStartX;
    private float mBoxStartY;
    private Context mContext;
    private float mDeltaSaveX;
    private boolean mEnable;
    private ViewGroup mParent;
    private int mScreenHeight;
    private int mScreenWidth;
    private int preToolType;
    /**
     * Resize handle size in dp and its offset gap in pixels; initialize sets them per device class
     * and reinitBitmap shrinks them for very small boxes.
     */
    private int STROKE_BOX_RESIZE = 17;
    private int STROKE_BOX_RESIZE_GAP = 7;
    /**
     * Minimum box height; initialize sets it to the drawing area height divided by 3.5, and the
     * same value is the initial box height.
     */
    private int STROKE_BOX_HEIGHT_LIMIT = 30;
    private float STROKE_BOX_HEIGHT_LIMIT_FLOAT = 30.0f;
    /**
     * Handle bitmap size in dp, starting at 31 by 34; initialize rescales both while keeping that
     * aspect ratio.
     */
    private int PAD_HANDLE_WIDTH = 31;
    private int PAD_HANDLE_HEIGHT = 34;
    /**
     * Button sizes in dp; initialize switches them between the tablet and phone values before the
     * layout is built.
     */
    private int BUTTON_WIDTH = 113;
    private int BUTTON_HEIGHT = 49;
    private int BUTTON_LINE_WIDTH = 1;
    private int BUTTON_LINE_HEIGHT = 26;
    /**
     * Display density, the number of pixels per dp, used to scale every dp size in this view.
     */
    private final float mOnePT;
    private int mState = 0;
    private Paint mPadPaint = null;
    private Paint mAntiAliasPaint = null;
    /**
     * mPadRect is the whole pad in view coordinates; mPadBarRect is its top strip of BUTTON_HEIGHT
     * dp holding the buttons. mAutoMovingRect is the part of the drawing area right of
     * mAutoMoveArea, where lifting the pen schedules an automatic move.
     */
    private RectF mPadRect = null;
    private RectF mPadBarRect = null;
    private Resources mSdkResources = null;
    private RectF mAutoMovingRect = null;
    private MoveHandler mMoveHandler = null;
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;
    /**
     * Maps a MotionEvent tool type to the action that onTouchEvent uses: 2 draws, 3 erases, 4
     * removes. A type that is not in the map reads as 0 and is not handled.
     */
    private SparseIntArray mToolAndActionMap = new SparseIntArray(10);
    private boolean mIsTablet = true;
    private boolean mIsStrokeDrawing = false;
    private boolean mIsMultiTouch = false;
    private boolean mBoxHeightChange = true;
    private boolean mLeftButton = true;
    private boolean mRightButton = true;
    private boolean mEnterButton = true;
    private boolean mUpButton = true;
    private boolean mDownButton = true;
    private RelativeLayout mRelative = null;
    private float mPadMargin = 0.0f;
    private int mScreenStartX = 0;
    private int mScreenStartY = 0;
    private float mDeltaX = 0.0f;
    private float mDeltaY = 0.0f;
    private float mRatio = 1.0f;
    private float mMaxDeltaX = 0.0f;
    private float mMaxDeltaY = 0.0f;
    private float mSaveRatio = 1.0f;
    private PointF mPrePoint = null;
    private Paint mBoxPaint = null;
    private HapticEffect mHapticEffect = null;
    private float mOldX = 0.0f;
    private float mOldY = 0.0f;
    /**
     * Whether the pen sound engine is available, read from SmpsManager.isSupport; it stays false
     * when that class or its native library cannot be loaded.
     */
    private boolean bIsSupport = false;
    /**
     * Cleared while one event is handled if the point lies outside the drawing area, and set back
     * to true at the end of that event.
     */
    private boolean isSoundEnabled = true;
    private SmpsManager mSmps = null;
    /**
     * Sound profile indices from SmpsManager.getPenIndex; they stay -1 until
     * registerPensoundSolution runs. activePen holds the profile picked by setPenSettingInfo.
     */
    private int mIndexPencil = -1;
    private int mIndexMarker = -1;
    private int mIndexBrush = -1;
    private int mIndexEraser = -1;
    private int activePen = -1;
    private SpenNotePadDrawing mDrawing;
    private Bitmap[] mBitmap;
    private Bitmap mReferenceBackground;
    /**
     * Reused by onDraw for the resize handle's destination rectangle, so no RectF is allocated per
     * frame.
     */
    RectF dstRect = new RectF();
    /**
     * Copy of the last event handed to the drawing; it is used to end the previous tool's gesture
     * when the tool type changes in the middle of a move.
     */
    private MotionEvent preEvent = null;

    /**
     * Moves the box right after the pen is lifted inside the auto-move area, once MOVING_DELAY
     * milliseconds have passed. It holds the view through a WeakReference, so a pending message
     * does not keep the view reachable.
     */
    private static class MoveHandler extends Handler {
        private static final int MOVING_DELAY = 600;
        private static final int MOVING_MESSAGE = 1;
        private boolean mIsMoving = false;
        private float mLastX;
        private final WeakReference<SpenNotePad> mSpenNotePad;

        MoveHandler(SpenNotePad view) {
            this.mSpenNotePad = new WeakReference<>(view);
        }

        public boolean isMovingEnabled() {
            return this.mIsMoving;
        }

        /**
         * While enabled, mLastX keeps the largest x seen since the last reset; disabling resets it
         * to 0. For example, calls with 50, 120 and 80 leave 120.
         */
        public void setMovingEnabled(boolean movingEnabled, float x) {
            this.mIsMoving = movingEnabled;
            if (this.mIsMoving) {
                if (this.mLastX < x) {
                    this.mLastX = x;
                }
            } else {
                this.mLastX = 0.0f;
            }
        }

        /**
         * If the box's right edge already reaches the screen's right side and the pan is at its
         * maximum, this acts like the Enter button. Otherwise the box advances by mLastX minus a
         * tenth of the pad width, scaled from pad pixels to box pixels. Example: pad width 800,
         * box width 200 and mLastX 700 give (700 - 80) * 200 / 800 = 155 pixels.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                SpenNotePad pad = this.mSpenNotePad.get();
                if (pad != null && pad.mActionListener != null) {
                    if (pad.mBoxStartX + pad.mScreenStartX + (pad.mBoxHeight * pad.mBoxRate) >= ((float) (pad.mScreenWidth - pad.mScreenStartX)) && pad.mDeltaX == pad.mMaxDeltaX) {
                        pad.setButtonState(8);
                        return;
                    }
                    pad.mBoxStartX += (this.mLastX - (pad.mPadRect.width() / 10.0f)) * (pad.mBoxHeight * pad.mBoxRate) / pad.mPadRect.width();
                    this.mIsMoving = false;
                    // How far the moved box now runs past the screen width; it is passed to
                    // updateBox as the pan step, so the canvas pans by about the overflow.
                    float panWidth = (pad.mBoxStartX + (pad.mBoxHeight * pad.mBoxRate)) - ((float) pad.mScreenWidth);
                    Log.d(SpenNotePad.TAG, "move panning" + panWidth);
                    pad.checkBox();
                    pad.updateBox(false, panWidth);
                    pad.updatePad();
                    pad.invalidate();
                }
            }
        }
    }

    /**
     * Density, paints and rectangles are created first because the drawing view and the listener
     * below read them. If the pen SDK package's resources cannot be found, mSdkResources stays
     * null, and every drawable and string lookup then returns null.
     */
    public SpenNotePad(Context context) {
        super(context);
        this.mContext = context;
        this.mOnePT = this.mContext.getResources().getDisplayMetrics().density;
        this.mBitmap = new Bitmap[4];
        this.mPadPaint = new Paint();
        this.mPadPaint.setColor(PAD_BG_COLOR);
        this.mAntiAliasPaint = new Paint();
        this.mAntiAliasPaint.setAntiAlias(true);
        this.mBoxPaint = new Paint();
        this.mBoxPaint.setStyle(Paint.Style.STROKE);
        this.mBoxPaint.setStrokeWidth(this.mOnePT * 2.0f);
        this.mBoxPaint.setColor(STROKE_BOX_LINE_COLOR);
        this.mPrePoint = new PointF(0.0f, 0.0f);
        this.mPadRect = new RectF();
        this.mPadBarRect = new RectF();
        this.mAutoMovingRect = new RectF();
        this.mMoveHandler = new MoveHandler(this);
        try {
            this.mSdkResources = this.mContext.getPackageManager().getResourcesForApplication(Spen.getSpenPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Default tool mapping, read with Android's tool type numbering: stylus and mouse draw,
        // the eraser end erases, and a finger maps to 1, which onTouchEvent does not handle.
        this.mToolAndActionMap.put(1, 1);
        this.mToolAndActionMap.put(2, 2);
        this.mToolAndActionMap.put(4, 3);
        this.mToolAndActionMap.put(3, 2);
        // The drawing view shares this view's density; the listener below receives its touch
        // events and turns them into document points.
        this.mDrawing = new SpenNotePadDrawing(this.mContext, this.mOnePT);
        this.mDrawing.setActionListener(new SpenNotePadDrawing.ActionListener() {
            // Receives each pen event from the pad together with the stroke being built. Points
            // are converted to document space and added only if they fall inside the box, and the
            // stroke is handed to the ActionListener on up or cancel.
            @Override
            public void onUpdate(SpenObjectBase obj, MotionEvent event) {
                PointF mapPoint = new PointF();
                int action = event.getAction();
                RectF boxRect = new RectF();
                SpenNotePad.this.absoluteCoordinate(boxRect, SpenNotePad.this.getStrokeBoxRectF());
                // Map pad coordinates back to the document through the stroke box.
                for (int p = 0; p < event.getHistorySize(); p++) {
                    // The scale by the drawing height and back again cancels, except for the int
                    // truncation of the drawing height, so the result is about x * mRatio. Adding
                    // the box start and then dividing by mRatio and adding the pan gives the
                    // document point. Example: x 10, box start 100, ratio 2 and pan 30 give 10 +
                    // 50 + 30 = 90.
                    float historicalX = ((event.getHistoricalX(p) / SpenNotePad.this.getBoxHeight()) * ((float) ((int) (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())))) * SpenNotePad.this.mRatio;
                    float historicalY = ((event.getHistoricalY(p) / SpenNotePad.this.getBoxHeight()) * ((float) ((int) (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())))) * SpenNotePad.this.mRatio;
                    float pointX = ((historicalX * SpenNotePad.this.mBoxHeight) / (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())) + SpenNotePad.this.mBoxStartX;
                    float pointY = ((historicalY * SpenNotePad.this.mBoxHeight) / (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())) + SpenNotePad.this.mBoxStartY;
                    mapPoint.set((pointX / SpenNotePad.this.mRatio) + SpenNotePad.this.mDeltaX, (pointY / SpenNotePad.this.mRatio) + SpenNotePad.this.mDeltaY);
                    // boxRect is the box in document coordinates, so a point that falls outside
                    // the box, for example near the pad's edges, is dropped.
                    if (boxRect.contains(mapPoint.x, mapPoint.y)) {
                        ((SpenObjectStroke) obj).addPoint(mapPoint, event.getHistoricalPressure(p), (int) event.getHistoricalEventTime(p), event.getHistoricalAxisValue(25, p), event.getOrientation());
                    }
                }
                float x = event.getX();
                float y = event.getY();
                float pointX2 = ((x / SpenNotePad.this.getBoxHeight()) * ((float) ((int) (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())))) * SpenNotePad.this.mRatio;
                float pointY2 = ((y / SpenNotePad.this.getBoxHeight()) * ((float) ((int) (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())))) * SpenNotePad.this.mRatio;
                float pointX3 = ((pointX2 * SpenNotePad.this.mBoxHeight) / (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())) + SpenNotePad.this.mBoxStartX;
                float pointY3 = ((pointY2 * SpenNotePad.this.mBoxHeight) / (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())) + SpenNotePad.this.mBoxStartY;
                mapPoint.set((pointX3 / SpenNotePad.this.mRatio) + SpenNotePad.this.mDeltaX, (pointY3 / SpenNotePad.this.mRatio) + SpenNotePad.this.mDeltaY);
                if (boxRect.contains(mapPoint.x, mapPoint.y) && (obj instanceof SpenObjectStroke)) {
                    ((SpenObjectStroke) obj).addPoint(mapPoint, event.getPressure(), (int) event.getEventTime(), event.getAxisValue(25), event.getOrientation());
                }
                // An up or cancel ends the stroke, so the finished object is passed on once per
                // gesture.
                if ((action == 1 || action == 3) && SpenNotePad.this.mActionListener != null) {
                    SpenNotePad.this.mActionListener.onUpdate(obj);
                }
                // A new down cancels any pending automatic move from the previous stroke.
                if (action == 0) {
                    SpenNotePad.this.mMoveHandler.setMovingEnabled(false, 0.0f);
                    SpenNotePad.this.mMoveHandler.removeMessages(1);
                }
                // The pen x in pad pixels. Once it passes the auto-move area's left edge, the move
                // is armed, and on up it is posted with a 600 ms delay so that a quick follow-up
                // stroke (its down) can cancel it.
                float offsetX = ((x / SpenNotePad.this.mBoxHeight) * ((float) ((int) (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height())))) * SpenNotePad.this.mRatio;
                if (SpenNotePad.this.mAutoMovingRect.left - SpenNotePad.this.mPadRect.left < offsetX) {
                    SpenNotePad.this.mMoveHandler.setMovingEnabled(true, offsetX);
                }
                if (action == 1 && SpenNotePad.this.mMoveHandler.isMovingEnabled()) {
                    SpenNotePad.this.mMoveHandler.sendEmptyMessageDelayed(1, 600);
                }
            }
        });
    }

    /**
     * Converts a screen rectangle to document coordinates by removing the screen start, dividing
     * by the zoom and adding the pan. Example: left 150, start 50, ratio 2 and pan 30 give (150 -
     * 50) / 2 + 30 = 80.
     */
    private void absoluteCoordinate(RectF dst, RectF src) {
        dst.left = ((src.left - ((float) this.mScreenStartX)) / this.mRatio) + this.mDeltaX;
        dst.right = ((src.right - ((float) this.mScreenStartX)) / this.mRatio) + this.mDeltaX;
        dst.top = ((src.top - ((float) this.mScreenStartY)) / this.mRatio) + this.mDeltaY;
        dst.bottom = ((src.bottom - ((float) this.mScreenStartY)) / this.mRatio) + this.mDeltaY;
    }

    /**
     * Classifies a gesture on down and applies it on move. On ACTION_UP, ACTION_CANCEL or
     * ACTION_POINTER_DOWN it commits box and pad changes. STATE_DRAW is not reset here, so
     * onTouchEvent still routes the rest of the stroke, including its up, to the pad.
     */
    private boolean onTouchSelection(MotionEvent event) {
        if (this.mDrawing == null) {
            return false;
        }
        RectF autoMovingRect = new RectF();
        int eventType = event.getAction() & 255;
        float pointX = event.getX();
        float pointY = event.getY();
        // Previous minus current, so subtracting these offsets moves the box or pad along with the
        // finger.
        float offsetX = this.mPrePoint.x - pointX;
        float offsetY = this.mPrePoint.y - pointY;
        switch (eventType) {
            case 0:
                this.mPrePoint.x = pointX;
                this.mPrePoint.y = pointY;
                // The pad is tested before the box, so where the pad covers the box a touch goes
                // to the pad.
                if (this.mPadRect.contains(pointX, pointY)) {
                    if (this.mPadBarRect.contains(pointX, pointY)) {
                        // A band 70 raw pixels to each side of the bar's centre drags the pad. The
                        // right part of the bar, four button widths wide, is marked as the button
                        // zone, and the rest of the bar does nothing.
                        autoMovingRect.set((this.mPadBarRect.left + (this.mPadBarRect.width() / 2.0f)) - 70.0f, this.mPadBarRect.top, this.mPadBarRect.left + (this.mPadBarRect.width() / 2.0f) + 70.0f, this.mPadBarRect.bottom);
                        if (autoMovingRect.contains(pointX, pointY)) {
                            this.mState = 3;
                        } else {
                            autoMovingRect.set(this.mPadBarRect.right - (((float) (this.BUTTON_WIDTH * 4)) * this.mOnePT), this.mPadBarRect.top, this.mPadBarRect.right, this.mPadBarRect.bottom);
                            if (autoMovingRect.contains(pointX, pointY)) {
                                this.mState = 4;
                            } else {
                                this.mState = 0;
                            }
                        }
                    } else {
                        // Inside the drawing area a touch means drawing, unless it hits the handle
                        // drawn at the bottom of the auto-move area's left edge.
                        this.mState = 9;
                        autoMovingRect.set(this.mAutoMovingRect.left - ((float) ((int) ((((float) this.PAD_HANDLE_WIDTH) / 2.0f) * this.mOnePT))), this.mAutoMovingRect.bottom - ((float) ((int) (((float) this.PAD_HANDLE_HEIGHT) * this.mOnePT))), this.mAutoMovingRect.left + ((float) ((int) ((((float) this.PAD_HANDLE_WIDTH) / 2.0f) * this.mOnePT))), this.mAutoMovingRect.bottom);
                        if (autoMovingRect.contains(pointX, pointY)) {
                            this.mState = 5;
                        }
                    }
                } else if (getStrokeBoxRect().contains((int) pointX, (int) pointY)) {
                    this.mState = 1;
                    // Resize hit area: a square twice STROKE_BOX_RESIZE dp wide centred on the
                    // box's bottom-right corner and shifted up-left by the gap, so it covers the
                    // handle that onDraw draws with some slack around it.
                    autoMovingRect.set((int) ((this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxHeight * this.mBoxRate)) - (((float) this.STROKE_BOX_RESIZE) * this.mOnePT)), (int) ((this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight) - (((float) this.STROKE_BOX_RESIZE) * this.mOnePT)), (int) (this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxRate * this.mBoxHeight) + (((float) this.STROKE_BOX_RESIZE) * this.mOnePT)), (int) (this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + (((float) this.STROKE_BOX_RESIZE) * this.mOnePT)));
                    autoMovingRect.offset((float) (-this.STROKE_BOX_RESIZE_GAP), (float) (-this.STROKE_BOX_RESIZE_GAP));
                    if (autoMovingRect.contains(pointX, pointY)) {
                        this.mState = 2;
                    }
                } else {
                    this.mState = 0;
                }
                Log.d(TAG, "State=" + this.mState);
                return true;
            case 1:
            case 3:
            case 5:
                break;
            case 2:
                if (this.mState == 1) {
                    this.mBoxStartX -= offsetX;
                    this.mBoxStartY -= offsetY;
                    checkBox();
                } else if (this.mState == 2) {
                    if (this.mBoxHeightChange) {
                        // New height is the finger y minus the box top, both in view pixels,
                        // floored to whole pixels. The width follows through mBoxRate and checkBox
                        // enforces the limits.
                        this.mBoxHeight = pointY - this.mBoxStartY;
                        this.mBoxHeight -= (float) this.mScreenStartY;
                        this.mBoxHeight = (float) Math.floor(this.mBoxHeight);
                        checkBox();
                    }
                } else if (this.mState == 3) {
                    this.mPadRect.offset(-offsetX, -offsetY);
                    updateLayout();
                } else if (this.mState == 5) {
                    // Dragging the handle moves only the left edge of the auto-move area, clamped
                    // between half and four fifths of the bar width; the drawing view gets the
                    // area in pad-local coordinates.
                    this.mAutoMoveArea -= offsetX;
                    if (this.mAutoMoveArea < this.mPadBarRect.width() / 2.0f) {
                        this.mAutoMoveArea = this.mPadBarRect.width() / 2.0f;
                    }
                    if (this.mAutoMoveArea > (this.mPadBarRect.width() * 4.0f) / 5.0f) {
                        this.mAutoMoveArea = (this.mPadBarRect.width() * 4.0f) / 5.0f;
                    }
                    this.mAutoMovingRect.left = this.mPadBarRect.left + this.mAutoMoveArea;
                    autoMovingRect.set(this.mAutoMovingRect);
                    autoMovingRect.offset(-this.mPadRect.left, -this.mPadRect.top);
                    this.mDrawing.updateRect(autoMovingRect);
                }
                this.mPrePoint.x = pointX;
                this.mPrePoint.y = pointY;
                // Only active gestures redraw; box moves and resizes also refresh the drawing's
                // frame buffer so the pad shows the new region.
                if (this.mState == 1 || this.mState == 2 || this.mState == 3 || this.mState == 5) {
                    invalidate();
                    if (this.mState == 1 || this.mState == 2) {
                        updateFrameBuffer();
                    }
                }
                return true;
            default:
                return true;
        }
        // On release, a resize is passed to the drawing, the box start is floored, and updateBox
        // runs with ctrl true only for a box move, which also saves the line start for Enter. Then
        // the pad is re-cropped and the state goes back to none.
        if (this.mState == 1 || this.mState == 3 || this.mState == 5 || this.mState == 2) {
            if (this.mState == 2) {
                this.mDrawing.setHeightAndRate(this.mBoxHeight, this.mBoxRate);
            }
            this.mBoxStartX = (float) Math.floor(this.mBoxStartX);
            this.mBoxStartY = (float) Math.floor(this.mBoxStartY);
            updateBox(this.mState == 1, 0.0f);
            updatePad();
            this.mState = 0;
            invalidate();
        }
        return true;
    }

    /**
     * Sound is registered only while the window has focus and is released when focus is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d(TAG, "onWindowFocusChanged() - Start");
        if (hasWindowFocus) {
            Log.d(TAG, "onWindowFocusChanged() - hasWindowFocus : true");
            registerPensoundSolution();
        } else {
            Log.d(TAG, "onWindowFocusChanged() - hasWindowFocus : false");
            unregisterPensoundSolution();
        }
        Log.d(TAG, "onWindowFocusChanged() - End");
    }

    /**
     * Reading SmpsManager.isSupport can throw a link error when the class or native library is
     * missing; sound then stays off. The engine is created once, and the last chosen pen profile
     * is restored, or the pencil profile if none was chosen.
     */
    private void registerPensoundSolution() {
        Log.d(TAG, "registerPensoundSolution() - Start");
        try {
            this.bIsSupport = SmpsManager.isSupport;
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Smps is disabled in this model");
            this.bIsSupport = false;
            return;
        } catch (NoClassDefFoundError e2) {
            Log.d(TAG, "Smps is disabled in this model");
            this.bIsSupport = false;
            return;
        }
        if (this.bIsSupport && this.mSmps == null) {
            this.mSmps = new SmpsManager(this.mContext);
            this.mIndexPencil = this.mSmps.getPenIndex(1);
            this.mIndexMarker = this.mSmps.getPenIndex(2);
            this.mIndexBrush = this.mSmps.getPenIndex(3);
            this.mIndexEraser = this.mSmps.getPenIndex(4);
            if (this.activePen != -1) {
                this.mSmps.setActivePen(this.activePen);
            } else if (this.mIndexPencil != -1) {
                this.mSmps.setActivePen(this.mIndexPencil);
            }
        }
        Log.d(TAG, "registerPensoundSolution() - End");
    }

    private void unregisterPensoundSolution() {
        Log.d(TAG, "unregisterPensoundSolution() - Start");
        if (this.bIsSupport && this.mSmps != null) {
            this.mSmps.onDestroy();
            this.mSmps = null;
        }
        Log.d(TAG, "unregisterPensoundSolution() - End");
    }

    /**
     * Reacts only when the size really changes. The pad keeps its size, is centred horizontally
     * and sits on the bottom edge. The rest is posted to run after the current layout pass, and it
     * does nothing if the pad is not started.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        if (this.mScreenWidth != w || this.mScreenHeight != h) {
            Log.d(TAG, "onLayout w=" + w + " h=" + h);
            this.mScreenWidth = w;
            this.mScreenHeight = h;
            float padWidth = this.mPadRect.width();
            float padHeight = this.mPadRect.height();
            this.mPadRect.set((((float) this.mScreenWidth) - padWidth) / 2.0f, ((float) this.mScreenHeight) - padHeight, ((((float) this.mScreenWidth) - padWidth) / 2.0f) + padWidth, (float) this.mScreenHeight);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SpenNotePad.this.mEnable) {
                        if (SpenNotePad.this.mActionListener != null) {
                            // The pan is added to the box start only around onSizeChanged and the
                            // pan request. If the box's bottom now falls below the screen, the
                            // listener is asked to pan down by the overflow.
                            SpenNotePad.this.mBoxStartX += SpenNotePad.this.mDeltaX;
                            SpenNotePad.this.mBoxStartY += SpenNotePad.this.mDeltaY;
                            SpenNotePad.this.mActionListener.onSizeChanged();
                            if (SpenNotePad.this.mBoxStartY + SpenNotePad.this.mBoxHeight > ((float) SpenNotePad.this.mScreenHeight)) {
                                SpenNotePad.this.mActionListener.onChangePan(SpenNotePad.this.mDeltaX, (SpenNotePad.this.mBoxStartY + SpenNotePad.this.mBoxHeight) - ((float) SpenNotePad.this.mScreenHeight));
                            }
                            SpenNotePad.this.mBoxStartX -= SpenNotePad.this.mDeltaX;
                            SpenNotePad.this.mBoxStartY -= SpenNotePad.this.mDeltaY;
                        }
                        // Same rebuild sequence as start, including a new drawing bitmap at the
                        // pad's current size, so the pad content matches the new screen.
                        SpenNotePad.this.checkBox();
                        SpenNotePad.this.updateBox(true, 0.0f);
                        SpenNotePad.this.updateLayout();
                        if (SpenNotePad.this.mDrawing != null) {
                            SpenNotePad.this.mDrawing.setRect(new RectF(0.0f, 0.0f, SpenNotePad.this.mPadBarRect.width(), SpenNotePad.this.mPadBarRect.height()));
                            RectF aRect = new RectF(SpenNotePad.this.mAutoMovingRect);
                            aRect.offset(-SpenNotePad.this.mPadRect.left, -SpenNotePad.this.mPadRect.top);
                            SpenNotePad.this.mDrawing.updateRect(aRect);
                            SpenNotePad.this.mDrawing.createBitmap((int) SpenNotePad.this.mPadRect.width(), (int) (SpenNotePad.this.mPadRect.height() - SpenNotePad.this.mPadBarRect.height()));
                        }
                        SpenNotePad.this.updatePad();
                        SpenNotePad.this.mSaveRatio = SpenNotePad.this.mRatio;
                        SpenNotePad.this.invalidate();
                    }
                }
            }, 0);
        }
    }

    /**
     * Releases the map, drawing, bitmaps and button layout and nulls the context, rectangles and
     * paints, so the instance cannot be started again. onTouchEvent and onDraw return early once
     * the map and bitmaps are gone.
     */
    public void close() {
        Log.v(TAG, "close");
        if (this.mToolAndActionMap != null) {
            this.mToolAndActionMap.clear();
            this.mToolAndActionMap = null;
        }
        if (this.mDrawing != null) {
            this.mDrawing.close();
            this.mDrawing = null;
        }
        if (this.mBitmap != null) {
            for (int i = 0; i < this.mBitmap.length; i++) {
                if (this.mBitmap[i] != null && !this.mBitmap[i].isRecycled()) {
                    this.mBitmap[i].recycle();
                }
            }
            this.mBitmap = null;
        }
        unbindDrawables(this.mRelative);
        this.mRelative = null;
        this.mPadRect = null;
        this.mPadBarRect = null;
        this.mAutoMovingRect = null;
        this.dstRect = null;
        this.mActionListener = null;
        this.mPrePoint = null;
        this.mParent = null;
        this.mPadPaint = null;
        this.mBoxPaint = null;
        this.mAntiAliasPaint = null;
        this.mMoveHandler = null;
        this.mSdkResources = null;
        this.mContext = null;
    }

    public void setActionListener(ActionListener listener) {
        this.mActionListener = listener;
    }

    /**
     * Overrides one entry of the tool map; an action of 2, 3 or 4 makes onTouchEvent draw, erase
     * or remove for that tool type.
     */
    public void setToolTypeAction(int toolType, int action) {
        Log.v(TAG, "setToolTypeAction");
        this.mToolAndActionMap.put(toolType, action);
    }

    /**
     * Positions outside the full display size are ignored. When the screen height is known, the
     * box is pulled up so its bottom, screen start included, sits at most at the screen height
     * minus the start.
     */
    public void setBoxPosition(float x, float y) {
        DisplayMetrics metrics = this.mContext.getResources().getDisplayMetrics();
        this.mIsStrokeDrawing = false;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (!(x < 0.0f) && !(x > ((float) width)) && !(y < 0.0f) && !(y > ((float) height))) {
            this.mBoxStartX = x;
            this.mBoxStartY = y;
            if (this.mBoxStartY < 0.0f) {
                this.mBoxStartY = 0.0f;
            }
            if (this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight > ((float) (this.mScreenHeight - this.mScreenStartY)) && this.mScreenHeight != 0) {
                this.mBoxStartY = (((float) (this.mScreenHeight - this.mScreenStartY)) - ((float) this.mScreenStartY)) - this.mBoxHeight;
            }
            checkBox();
            updateBox(false, 0.0f);
            updatePad();
            invalidate();
        }
    }

    /**
     * Walks the view tree depth-first, clearing backgrounds and images and emptying each group, so
     * the pad's drawables can be released with the layout.
     */
    @SuppressLint({"NewApi"})
    void unbindDrawables(View view) {
        if (view != null) {
            view.setBackground(null);
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                if (view instanceof AdapterView) {
                    ((AdapterView) view).setAdapter(null);
                    view = null;
                } else {
                    ((ViewGroup) view).removeAllViews();
                }
            }
            if (view instanceof SeekBar) {
                ((SeekBar) view).setProgressDrawable(null);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
                ((ImageView) view).setImageBitmap(null);
            }
            if (view instanceof ImageButton) {
                ((ImageButton) view).setImageDrawable(null);
                ((ImageButton) view).setImageBitmap(null);
            }
        }
    }

    /**
     * Does nothing while already started. initialize builds the geometry and mRelative before it
     * is added to the parent, and the bitmaps are loaded at sizes taken from that geometry. width
     * and height are the document bitmap size used by relativeCoordinate. mEnable is set last, so
     * touches and the posted layout work are ignored until setup is done.
     */
    public void start(ViewGroup parent, int width, int height) {
        Log.v(TAG, "start");
        if (!this.mEnable) {
            this.mParent = parent;
            initialize();
            this.mParent.addView(this.mRelative);
            this.mBitmap[0] = setDrawableBitmap("zoompad_bg", (int) this.mPadBarRect.width(), (int) this.mPadBarRect.height());
            this.mBitmap[1] = setDrawableBitmap("zoompad_handle_bottom", this.PAD_HANDLE_WIDTH, this.PAD_HANDLE_HEIGHT);
            if (this.mIsTablet) {
                // Index 2 is the resize handle's normal image and 3 its pressed image; onDraw
                // shows 3 only during a resize, and phones use the images whose names end in _hd.
                this.mBitmap[2] = setDrawableBitmap("zoompad_selected_handle_normal", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
                this.mBitmap[3] = setDrawableBitmap("zoompad_selected_handle_press", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
            } else {
                this.mBitmap[2] = setDrawableBitmap("zoompad_selected_handle_normal_hd", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
                this.mBitmap[3] = setDrawableBitmap("zoompad_selected_handle_press_hd", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
            }
            this.mDrawing.setBitmap(this.mBitmap);
            this.mBitmapWidth = width;
            this.mBitmapHeight = height;
            checkBox();
            updateBox(true, 0.0f);
            updateLayout();
            this.mDrawing.setRect(new RectF(0.0f, 0.0f, this.mPadBarRect.width(), this.mPadBarRect.height()));
            RectF aRect = new RectF(this.mAutoMovingRect);
            aRect.offset(-this.mPadRect.left, -this.mPadRect.top);
            this.mDrawing.updateRect(aRect);
            this.mDrawing.createBitmap((int) this.mPadRect.width(), (int) (this.mPadRect.height() - this.mPadBarRect.height()));
            updatePad();
            invalidate();
            initHapticFeedback();
            registerPensoundSolution();
            this.mEnable = true;
        }
    }

    /**
     * The bitmap given to setReference is recycled here, so the caller must not use it after stop.
     * The close button on the pad calls this method too.
     */
    public void stop() {
        Log.v(TAG, "stop");
        if (this.mEnable) {
            this.mEnable = false;
            this.mIsStrokeDrawing = false;
            if (this.mReferenceBackground != null) {
                this.mReferenceBackground.recycle();
                this.mReferenceBackground = null;
            }
            updatePad();
            if (this.mParent != null) {
                this.mParent.removeView(this.mRelative);
            }
            if (this.mActionListener != null) {
                this.mActionListener.onStop();
            }
            releaseHapticFeedback();
            unregisterPensoundSolution();
        }
    }

    /**
     * True only while a pen stroke is in progress in the pad; box, pad and button operations clear
     * mIsStrokeDrawing.
     */
    public boolean isStroking() {
        return this.mIsStrokeDrawing && this.mState == 9;
    }

    @Override
    @ViewDebug.ExportedProperty
    public boolean isEnabled() {
        return this.mEnable;
    }

    /**
     * initialize runs first so the pad has a size. The pad is moved so its top-left is at x, y,
     * and updateLayout then clamps it to the screen.
     */
    public void setPadPosition(float x, float y) {
        initialize();
        this.mIsStrokeDrawing = false;
        this.mPadRect.offset(x - this.mPadRect.left, y - this.mPadRect.top);
        updateLayout();
        invalidate();
    }

    public void setBoxHeightEnabled(boolean enable) {
        this.mBoxHeightChange = enable;
    }

    /**
     * Heights below the limit times mRatio, or above 3.5 times the limit times mRatio, are
     * ignored. Since the limit is the drawing height divided by 3.5, a 140 pixel drawing area at
     * ratio 2 accepts 80 to 280.
     */
    public void setBoxHeight(float height) {
        if (this.mBoxHeightChange) {
            initialize();
            if (!(height < ((float) this.STROKE_BOX_HEIGHT_LIMIT) * this.mRatio) && !(height > this.STROKE_BOX_HEIGHT_LIMIT_FLOAT * 3.5d * ((double) this.mRatio))) {
                this.mIsStrokeDrawing = false;
                this.mBoxHeight = height;
                checkBox();
                updateBox(false, 0.0f);
                updatePad();
                this.mDrawing.setHeightAndRate(this.mBoxHeight, this.mBoxRate);
                invalidate();
            }
        }
    }

    public float getBoxHeight() {
        return this.mBoxHeight;
    }

    /**
     * The layout is rebuilt only while the pad is stopped. While it runs, the flags still gate the
     * click handlers, but the button images stay as they were.
     */
    public void setButtonEnabled(boolean left, boolean right, boolean enter, boolean up, boolean down) {
        this.mLeftButton = left;
        this.mRightButton = right;
        this.mEnterButton = enter;
        this.mUpButton = up;
        this.mDownButton = down;
        if (!this.mEnable) {
            if (this.mRelative != null) {
                unbindDrawables(this.mRelative);
            }
            this.mRelative = makeLayout();
        }
    }

    /**
     * Cancels any pending automatic move, then changes the box start for the pressed button. A
     * horizontal step is half the box width: height 40 and rate 5 give a 200 pixel box and a 100
     * pixel step. Values without a case return without redrawing.
     */
    void setButtonState(int state) {
        if (this.mActionListener != null && this.mMoveHandler != null) {
            boolean saveBox = false;
            this.mIsStrokeDrawing = false;
            this.mMoveHandler.setMovingEnabled(false, 0.0f);
            this.mMoveHandler.removeMessages(1);
            int moveStep = (int) ((this.mBoxHeight * this.mBoxRate) / 2.0f);
            switch (state) {
                // The wrap happens only when the box is at or past x 0 with no horizontal pan and
                // the box's y differs from the vertical pan. It then pans to the maximum x, moves
                // up one box height plus 2 dp, and puts the box against the right screen margin.
                case STATE_BTN_LEFT:
                    // At the left edge of the document: wrap to the end of the previous line.
                    if (this.mBoxStartX <= 0.0f && Math.abs(this.mDeltaX - 0.0f) < SIGMA && Math.abs(this.mBoxStartY - this.mDeltaY) > SIGMA) {
                        this.mActionListener.onChangePan(this.mMaxDeltaX, this.mDeltaY);
                        this.mBoxStartY = (this.mBoxStartY - this.mBoxHeight) - (this.mOnePT * 2.0f);
                        this.mBoxStartX = (float) Math.ceil((double) ((((float) ((this.mScreenWidth - this.mScreenStartX) - this.mScreenStartX)) - (this.mBoxHeight * this.mBoxRate))));
                        break;
                    }
                    this.mBoxStartX -= (float) moveStep;
                    break;
                // The wrap happens only when the box reaches the right margin at maximum
                // horizontal pan. If the box also sits on the bottom margin at maximum vertical
                // pan, nothing moves; otherwise the box goes down one line to x 0 and the pan
                // returns to x 0.
                case STATE_BTN_RIGHT:
                    // At the right edge of the document: wrap to the start of the next line.
                    if (this.mScreenStartX + this.mBoxStartX + (this.mBoxRate * this.mBoxHeight) >= ((float) (this.mScreenWidth - this.mScreenStartX)) && this.mDeltaX == this.mMaxDeltaX) {
                        if (((int) (this.mScreenStartY + this.mBoxStartY + this.mBoxHeight)) == this.mScreenHeight - this.mScreenStartY && this.mDeltaY == this.mMaxDeltaY) {
                            break;
                        }
                        this.mBoxStartY = this.mBoxStartY + this.mBoxHeight + (this.mOnePT * 2.0f);
                        this.mBoxStartX = 0.0f;
                        this.mActionListener.onChangePan(0.0f, this.mDeltaY);
                        break;
                    }
                    this.mBoxStartX += (float) moveStep;
                    break;
                // Unless the box is at the bottom at maximum pan, it moves down one line to the
                // saved start x and saved pan. Either way, saveBox makes updateBox save the new
                // position as the next line start.
                case STATE_BTN_ENTER:
                    Log.d(TAG, "STATE_BTN_ENTER=[" + this.mBoxSaveStartX + ", " + this.mBoxSaveStartY + "]");
                    if (((int) (this.mScreenStartY + this.mBoxStartY + this.mBoxHeight)) != this.mScreenHeight - this.mScreenStartY || this.mDeltaY != this.mMaxDeltaY) {
                        this.mBoxStartY = this.mBoxStartY + this.mBoxHeight + (this.mOnePT * 2.0f);
                        this.mBoxStartX = this.mBoxSaveStartX;
                        this.mActionListener.onChangePan(this.mDeltaSaveX, this.mDeltaY);
                    }
                    saveBox = true;
                    break;
                // Up and down move by one box height plus a 2 dp gap; checkBox and updateBox then
                // clamp the box and pan if it leaves the screen.
                case STATE_BTN_UP:
                    this.mBoxStartY = (this.mBoxStartY - this.mBoxHeight) - (this.mOnePT * 2.0f);
                    break;
                case STATE_BTN_DOWN:
                    this.mBoxStartY = this.mBoxStartY + this.mBoxHeight + (this.mOnePT * 2.0f);
                    break;
                default:
                    return;
            }
            checkBox();
            updateBox(saveBox, 0.0f);
            updatePad();
            Log.d(TAG, "direction = " + state + " [" + this.mBoxStartX + ", " + this.mBoxStartY + "]");
            invalidate();
        }
    }

    /**
     * Looks the name up as a string resource in the pen SDK package. It returns null when those
     * resources are missing or the name has no id.
     */
    String getResourceString(String name) {
        String temp = null;
        if (this.mSdkResources != null) {
            try {
                int id = this.mSdkResources.getIdentifier(name, "string", Spen.getSpenPackageName());
                if (id == 0) {
                    return null;
                }
                temp = this.mSdkResources.getString(id);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Maps the document bitmap bounds to screen space, the inverse of absoluteCoordinate without
     * the screen start. updateBox pans only when this rectangle is not inside the screen.
     */
    private RectF relativeCoordinate() {
        RectF bmpRect = new RectF(0.0f, 0.0f, (float) this.mBitmapWidth, (float) this.mBitmapHeight);
        RectF rect = new RectF();
        rect.left = (bmpRect.left - this.mDeltaX) * this.mRatio;
        rect.right = (bmpRect.right - this.mDeltaX) * this.mRatio;
        rect.top = (bmpRect.top - this.mDeltaY) * this.mRatio;
        rect.bottom = (bmpRect.bottom - this.mDeltaY) * this.mRatio;
        return rect;
    }

    /**
     * Converts dp to whole pixels with rounding; 113 dp at density 2 gives 226.
     */
    int getIntValueAppliedDensity(float input) {
        return Math.round(this.mOnePT * input);
    }

    /**
     * The drawing view is added first, so the buttons lie on top of it. Left, right and Enter are
     * placed by margin from the pad's left edge; up, down and close are placed back from the pad
     * width read at build time. Icon views reuse the buttons' layout params, and separator lines
     * are added on tablets only.
     */
    @TargetApi(16)
    private RelativeLayout makeLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(this.mContext);
        // One ripple colour, 30 alpha black, shared by the container and every enabled button.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{16842919}}, new int[]{Color.argb(30, 0, 0, 0)});
        relativeLayout.setBackground(new RippleDrawable(colorStateList, null, null));
        if (this.mDrawing != null) {
            relativeLayout.addView(this.mDrawing);
        }
        int useWidth = (int) this.mPadRect.width();
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_HEIGHT) * this.mOnePT));
        ImageButton imgLeft = new ImageButton(this.mContext);
        lp3.addRule(9);
        lp3.leftMargin = 0;
        imgLeft.setLayoutParams(lp3);
        imgLeft.setFocusable(true);
        imgLeft.setContentDescription(getResourceString("string_move_left"));
        if (this.mLeftButton) {
            imgLeft.setBackground(new RippleDrawable(colorStateList, null, null));
        } else {
            // A disabled button gets a state list with only a focus image, so it shows nothing
            // until focused, and its icon uses the dim image.
            imgLeft.setBackground(setDrawableSelectImg(null, null, "zoompad_menu_focus", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_HEIGHT) * this.mOnePT));
        ImageButton imgRight = new ImageButton(this.mContext);
        lp5.addRule(9);
        lp5.leftMargin = (int) (((float) this.BUTTON_WIDTH) * this.mOnePT);
        imgRight.setLayoutParams(lp5);
        imgRight.setFocusable(true);
        imgRight.setContentDescription(getResourceString("string_move_right"));
        if (this.mRightButton) {
            imgRight.setBackground(new RippleDrawable(colorStateList, null, null));
        } else {
            imgRight.setBackground(setDrawableSelectImg(null, null, "zoompad_menu_focus", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_HEIGHT) * this.mOnePT));
        ImageButton imgEnter = new ImageButton(this.mContext);
        lp7.addRule(9);
        lp7.leftMargin = (int) (((float) (this.BUTTON_WIDTH * 2)) * this.mOnePT);
        imgEnter.setLayoutParams(lp7);
        imgEnter.setFocusable(true);
        imgEnter.setContentDescription(getResourceString("string_enter"));
        if (this.mEnterButton) {
            imgEnter.setBackground(new RippleDrawable(colorStateList, null, null));
        } else {
            imgEnter.setBackground(setDrawableSelectImg(null, null, "zoompad_menu_focus", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_HEIGHT) * this.mOnePT));
        ImageButton imgUp = new ImageButton(this.mContext);
        lp9.addRule(9);
        // Positions come from the pad width at build time, so a pad of another width needs a new
        // layout, which initialize and setButtonEnabled create.
        lp9.leftMargin = (int) (((float) useWidth) - (((float) (this.BUTTON_WIDTH * 3)) * this.mOnePT));
        imgUp.setLayoutParams(lp9);
        imgUp.setFocusable(true);
        imgUp.setContentDescription(getResourceString("string_move_up"));
        if (this.mUpButton) {
            imgUp.setBackground(new RippleDrawable(colorStateList, null, null));
        } else {
            imgUp.setBackground(setDrawableSelectImg(null, null, "zoompad_menu_focus", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_HEIGHT) * this.mOnePT));
        ImageButton imgDown = new ImageButton(this.mContext);
        lp11.addRule(9);
        lp11.leftMargin = (int) (((float) useWidth) - (((float) (this.BUTTON_WIDTH * 2)) * this.mOnePT));
        imgDown.setLayoutParams(lp11);
        imgDown.setFocusable(true);
        imgDown.setContentDescription(getResourceString("string_move_down"));
        if (this.mDownButton) {
            imgDown.setBackground(new RippleDrawable(colorStateList, null, null));
        } else {
            imgDown.setBackground(setDrawableSelectImg(null, null, "zoompad_menu_focus", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        RelativeLayout.LayoutParams lp13 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_HEIGHT) * this.mOnePT));
        ImageButton imgClose = new ImageButton(this.mContext);
        lp13.addRule(9);
        lp13.leftMargin = (int) (((float) useWidth) - (((float) this.BUTTON_WIDTH) * this.mOnePT));
        imgClose.setLayoutParams(lp13);
        imgClose.setFocusable(true);
        imgClose.setContentDescription(getResourceString("string_close"));
        imgClose.setBackground(new RippleDrawable(colorStateList, null, null));
        RelativeLayout.LayoutParams lp15 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_LINE_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_LINE_HEIGHT) * this.mOnePT));
        lp15.leftMargin = (int) (((float) this.BUTTON_WIDTH) * this.mOnePT);
        lp15.topMargin = this.BUTTON_HEIGHT - this.BUTTON_LINE_HEIGHT;
        RelativeLayout.LayoutParams lp16 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_LINE_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_LINE_HEIGHT) * this.mOnePT));
        lp16.leftMargin = (int) ((((float) useWidth) - (((float) this.BUTTON_WIDTH) * this.mOnePT)) - ((float) this.BUTTON_LINE_WIDTH));
        lp16.topMargin = this.BUTTON_HEIGHT - this.BUTTON_LINE_HEIGHT;
        RelativeLayout.LayoutParams lp17 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_LINE_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_LINE_HEIGHT) * this.mOnePT));
        lp17.leftMargin = (int) ((((float) (this.BUTTON_WIDTH * 2)) * this.mOnePT) + ((float) this.BUTTON_LINE_WIDTH));
        lp17.topMargin = this.BUTTON_HEIGHT - this.BUTTON_LINE_HEIGHT;
        RelativeLayout.LayoutParams lp18 = new RelativeLayout.LayoutParams((int) (((float) this.BUTTON_LINE_WIDTH) * this.mOnePT), (int) (((float) this.BUTTON_LINE_HEIGHT) * this.mOnePT));
        lp18.leftMargin = (int) ((((float) useWidth) - (((float) (this.BUTTON_WIDTH * 2)) * this.mOnePT)) - ((float) (this.BUTTON_LINE_WIDTH * 2)));
        lp18.topMargin = this.BUTTON_HEIGHT - this.BUTTON_LINE_HEIGHT;
        relativeLayout.addView(imgLeft);
        relativeLayout.addView(imgRight);
        relativeLayout.addView(imgUp);
        relativeLayout.addView(imgDown);
        relativeLayout.addView(imgEnter);
        relativeLayout.addView(imgClose);
        ImageView imgLeftIcon = new ImageView(this.mContext);
        imgLeftIcon.setLayoutParams(lp3);
        if (this.mLeftButton) {
            imgLeftIcon.setBackground(setDrawableImg("zoompad_menu_left", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        } else {
            imgLeftIcon.setBackground(setDrawableImg("zoompad_menu_left_dim", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        ImageView imgRightIcon = new ImageView(this.mContext);
        imgRightIcon.setLayoutParams(lp5);
        if (this.mRightButton) {
            imgRightIcon.setBackground(setDrawableImg("zoompad_menu_right", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        } else {
            imgRightIcon.setBackground(setDrawableImg("zoompad_menu_right_dim", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        ImageView imgUpIcon = new ImageView(this.mContext);
        imgUpIcon.setLayoutParams(lp9);
        if (this.mUpButton) {
            imgUpIcon.setBackground(setDrawableImg("zoompad_menu_up", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        } else {
            imgUpIcon.setBackground(setDrawableImg("zoompad_menu_up_dim", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        ImageView imgDownIcon = new ImageView(this.mContext);
        imgDownIcon.setLayoutParams(lp11);
        if (this.mDownButton) {
            imgDownIcon.setBackground(setDrawableImg("zoompad_menu_down", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        } else {
            imgDownIcon.setBackground(setDrawableImg("zoompad_menu_down_dim", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        ImageView imgEnterIcon = new ImageView(this.mContext);
        imgEnterIcon.setLayoutParams(lp7);
        if (this.mEnterButton) {
            imgEnterIcon.setBackground(setDrawableImg("zoompad_menu_enter", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        } else {
            imgEnterIcon.setBackground(setDrawableImg("zoompad_menu_enter_dim", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        }
        ImageView imgCloseIcon = new ImageView(this.mContext);
        imgCloseIcon.setLayoutParams(lp13);
        imgCloseIcon.setBackground(setDrawableImg("zoompad_menu_close", this.BUTTON_WIDTH, this.BUTTON_HEIGHT));
        ImageView imgLeftLine = new ImageView(this.mContext);
        imgLeftLine.setLayoutParams(lp15);
        imgLeftLine.setBackground(setDrawableImg("zoompad_menu_line", this.BUTTON_LINE_WIDTH, this.BUTTON_LINE_HEIGHT));
        ImageView imgEnterLine = new ImageView(this.mContext);
        imgEnterLine.setLayoutParams(lp17);
        imgEnterLine.setBackground(setDrawableImg("zoompad_menu_line", this.BUTTON_LINE_WIDTH, this.BUTTON_LINE_HEIGHT));
        ImageView imgUpLine = new ImageView(this.mContext);
        imgUpLine.setLayoutParams(lp18);
        imgUpLine.setBackground(setDrawableImg("zoompad_menu_line", this.BUTTON_LINE_WIDTH, this.BUTTON_LINE_HEIGHT));
        ImageView imgCloseLine = new ImageView(this.mContext);
        imgCloseLine.setLayoutParams(lp16);
        imgCloseLine.setBackground(setDrawableImg("zoompad_menu_line", this.BUTTON_LINE_WIDTH, this.BUTTON_LINE_HEIGHT));
        relativeLayout.addView(imgLeftIcon);
        if (this.mIsTablet) {
            relativeLayout.addView(imgLeftLine);
        }
        relativeLayout.addView(imgRightIcon);
        relativeLayout.addView(imgUpIcon);
        if (this.mIsTablet) {
            relativeLayout.addView(imgEnterLine);
            relativeLayout.addView(imgUpLine);
        }
        relativeLayout.addView(imgDownIcon);
        relativeLayout.addView(imgEnterIcon);
        if (this.mIsTablet) {
            relativeLayout.addView(imgCloseLine);
        }
        relativeLayout.addView(imgCloseIcon);
        // Each button checks its enabled flag at click time, so setButtonEnabled changes behaviour
        // even after the layout exists.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpenNotePad.this.mLeftButton) {
                    SpenNotePad.this.setButtonState(6);
                }
            }
        });
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpenNotePad.this.mRightButton) {
                    SpenNotePad.this.setButtonState(7);
                }
            }
        });
        imgUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpenNotePad.this.mUpButton) {
                    SpenNotePad.this.setButtonState(10);
                }
            }
        });
        imgDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpenNotePad.this.mDownButton) {
                    SpenNotePad.this.setButtonState(11);
                }
            }
        });
        imgEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpenNotePad.this.mEnterButton) {
                    SpenNotePad.this.setButtonState(8);
                }
            }
        });
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpenNotePad.this.stop();
            }
        });
        return relativeLayout;
    }

    /**
     * Runs its body only while the box height is 0 or the pad is empty, so after the first call it
     * does nothing. The screen diagonal in inches, from pixels over dpi, picks tablet sizes above
     * 8 inches. The pad starts at left (long - short) / 2 and bottom at the long side in either
     * orientation, and onLayout later recentres it.
     */
    private void initialize() {
        if (this.mBoxHeight == 0.0f || this.mPadRect.isEmpty()) {
            DisplayMetrics dm = this.mContext.getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            int longSide;
            int shortSide;
            if (w > h) {
                longSide = w;
                shortSide = h;
            } else {
                longSide = h;
                shortSide = w;
            }
            double diagonalScreenSize = Math.sqrt(Math.pow((double) (((float) w) / dm.xdpi), 2.0d) + Math.pow((double) (((float) dm.heightPixels) / dm.ydpi), 2.0d));
            int pad_width;
            int pad_height;
            if (diagonalScreenSize > 8.0d) {
                this.mIsTablet = true;
                pad_width = (int) (800.0f * this.mOnePT);
                pad_height = (int) (234.0f * this.mOnePT);
                this.BUTTON_HEIGHT = 49;
                this.BUTTON_WIDTH = 113;
            } else {
                this.mIsTablet = false;
                pad_width = (int) (360.0f * this.mOnePT);
                pad_height = (int) (150.0f * this.mOnePT);
                this.BUTTON_HEIGHT = 34;
                this.BUTTON_WIDTH = 50;
            }
            float padLeft = ((float) (longSide - shortSide)) / 2.0f;
            this.mPadRect.set(padLeft, (float) (longSide - pad_height), ((float) pad_width) + padLeft, (float) longSide);
            this.BUTTON_LINE_HEIGHT = (this.BUTTON_LINE_HEIGHT * this.BUTTON_HEIGHT) / this.BUTTON_HEIGHT;
            this.BUTTON_LINE_WIDTH = 1;
            // Handle size from the space left in the pad height. Example on a phone at density 2:
            // (300 - 50) / 5 / 2 = 25, giving width int(25 * 31 / 34) = 22 and height int(22 * 34
            // / 31) = 24.
            float areaWidth = (((float) (pad_height - this.BUTTON_WIDTH)) / 5.0f) / this.mOnePT;
            int handleWidth = (int) ((areaWidth * ((float) this.PAD_HANDLE_WIDTH)) / ((float) this.PAD_HANDLE_HEIGHT));
            this.PAD_HANDLE_HEIGHT = (int) ((((float) handleWidth) * ((float) this.PAD_HANDLE_HEIGHT)) / ((float) this.PAD_HANDLE_WIDTH));
            this.PAD_HANDLE_WIDTH = handleWidth;
            if (this.mDrawing != null) {
                this.mDrawing.setHandleSize(this.PAD_HANDLE_WIDTH, this.PAD_HANDLE_HEIGHT);
            }
            this.mPadBarRect.set(this.mPadRect.left, this.mPadRect.top, this.mPadRect.right, this.mPadRect.top + (((float) this.BUTTON_HEIGHT) * this.mOnePT));
            Log.d(TAG, "initialize[" + this.BUTTON_WIDTH + " " + this.BUTTON_HEIGHT + " " + this.PAD_HANDLE_WIDTH + " " + this.PAD_HANDLE_HEIGHT + "]");
            Log.d(TAG, "initialize[" + this.mPadRect.left + " " + this.mPadRect.top + " " + this.mPadRect.right + " " + this.mPadRect.bottom + "]");
            // The auto-move area starts at four fifths of the bar width and covers the drawing
            // area from there to the pad's right edge.
            this.mAutoMoveArea = (this.mPadBarRect.width() * 4.0f) / 5.0f;
            this.mAutoMovingRect.set(this.mPadBarRect.left + this.mAutoMoveArea, this.mPadBarRect.bottom, this.mPadBarRect.right, this.mPadRect.bottom);
            // Example on a phone at density 2: pad 720 by 300 with a 68 pixel bar leaves 232
            // pixels, so the limit and initial box height are int(232 / 3.5) = 66 and the rate is
            // 720 / 232, about 3.10.
            this.STROKE_BOX_HEIGHT_LIMIT = (int) (((double) (this.mPadRect.height() - this.mPadBarRect.height())) / 3.5d);
            this.STROKE_BOX_HEIGHT_LIMIT_FLOAT = (float) (((double) (this.mPadRect.height() - this.mPadBarRect.height())) / 3.5d);
            this.mBoxHeight = (float) this.STROKE_BOX_HEIGHT_LIMIT;
            this.mPadMargin = 40.0f * this.mOnePT;
            if (this.mIsTablet) {
                this.STROKE_BOX_RESIZE = 25;
                this.STROKE_BOX_RESIZE_GAP = (int) (this.mOnePT * 7.0f);
            } else {
                this.STROKE_BOX_RESIZE = 17;
                this.STROKE_BOX_RESIZE_GAP = (int) (this.mOnePT * 4.0f);
            }
            this.mBoxRate = this.mPadRect.width() / (this.mPadRect.height() - this.mPadBarRect.height());
            if (this.mDrawing != null) {
                this.mDrawing.setHeightAndRate(this.mBoxHeight, this.mBoxRate);
            }
            if (this.mRelative != null) {
                unbindDrawables(this.mRelative);
            }
            // The layout is rebuilt here because button positions and sizes depend on the values
            // just computed.
            this.mRelative = makeLayout();
        }
    }

    /**
     * Keeps the pad inside the screen without changing its size. The top is held below mPadMargin
     * and the bottom test runs last, so a screen too short for pad plus margin ends with the pad
     * on the bottom edge. The bar and auto-move rectangles are then rebuilt from the pad, and the
     * container's layout params are rounded up.
     */
    void updateLayout() {
        float width = this.mPadRect.width();
        float height = this.mPadRect.height();
        if (this.mPadRect.left < 0.0f) {
            this.mPadRect.left = 0.0f;
            this.mPadRect.right = width;
        }
        if (this.mPadRect.right > ((float) this.mScreenWidth)) {
            this.mPadRect.right = (float) this.mScreenWidth;
            this.mPadRect.left = ((float) this.mScreenWidth) - width;
        }
        if (this.mPadRect.top < 0.0f) {
            this.mPadRect.top = 0.0f;
            this.mPadRect.bottom = height;
        }
        if (this.mPadRect.top < this.mPadMargin) {
            this.mPadRect.top = this.mPadMargin;
            this.mPadRect.bottom = this.mPadMargin + height;
        }
        if (this.mPadRect.bottom > ((float) this.mScreenHeight)) {
            this.mPadRect.bottom = (float) this.mScreenHeight;
            this.mPadRect.top = ((float) this.mScreenHeight) - height;
        }
        this.mPadBarRect.set(this.mPadRect.left, this.mPadRect.top, this.mPadRect.right, this.mPadRect.top + (((float) this.BUTTON_HEIGHT) * this.mOnePT));
        this.mAutoMovingRect.set(this.mPadBarRect.left + this.mAutoMoveArea, this.mPadBarRect.bottom, this.mPadBarRect.right, this.mPadRect.bottom);
        if (this.mDrawing != null) {
            RectF aRect = new RectF(this.mAutoMovingRect);
            aRect.offset(-this.mPadRect.left, -this.mPadRect.top);
            this.mDrawing.updateRect(aRect);
        }
        if (this.mRelative != null) {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams((int) Math.ceil((double) this.mPadRect.width()), (int) Math.ceil((double) this.mPadRect.height()));
            rp.leftMargin = (int) Math.ceil((double) this.mPadRect.left);
            rp.topMargin = (int) Math.ceil((double) this.mPadRect.top);
            this.mRelative.setLayoutParams(rp);
        }
    }

    /**
     * Until the screen size is known it only floors the start. Otherwise the height is kept at
     * least the limit and the width no wider than the pad or the screen minus both side margins.
     * The box may then reach past the screen edges only as far as the remaining pan allows.
     * Example: pan x 30 at ratio 2 lets the start reach -60.
     */
    void checkBox() {
        if (this.mScreenWidth == 0 || this.mScreenHeight == 0) {
            this.mBoxStartX = (float) Math.floor((double) this.mBoxStartX);
            this.mBoxStartY = (float) Math.floor((double) this.mBoxStartY);
            return;
        }
        if (this.mBoxHeight < ((float) this.STROKE_BOX_HEIGHT_LIMIT)) {
            this.mBoxHeight = (float) this.STROKE_BOX_HEIGHT_LIMIT;
        }
        if (this.mBoxHeight * this.mBoxRate > this.mPadRect.width()) {
            this.mBoxHeight = this.mPadRect.width() / this.mBoxRate;
        }
        if (this.mBoxHeight * this.mBoxRate > ((float) (this.mScreenWidth - (this.mScreenStartX * 2)))) {
            float tempHeight = (float) Math.floor((double) (((float) (this.mScreenWidth - (this.mScreenStartX * 2))) / this.mBoxRate));
            // The handle images are shrunk only when the new height is smaller than the handle
            // plus its gaps, so the handle still fits inside the box.
            if (tempHeight > 0.0f && this.mBoxHeight != tempHeight && tempHeight < ((float) (this.STROKE_BOX_RESIZE_GAP * 2)) + (((float) this.STROKE_BOX_RESIZE) * this.mOnePT)) {
                reinitBitmap(tempHeight);
            }
            this.mBoxHeight = tempHeight;
        }
        // Once the box is back at or above the limit, reinitBitmap restores the full handle size
        // if it had been shrunk.
        if (this.mBoxHeight >= ((float) this.STROKE_BOX_HEIGHT_LIMIT)) {
            reinitBitmap(this.mBoxHeight);
        }
        if ((-1.0f) * this.mBoxStartX > this.mDeltaX * this.mRatio && this.mDeltaX != 0.0f) {
            this.mBoxStartX = ((float) Math.floor((double) (this.mDeltaX * this.mRatio))) * (-1.0f);
        }
        if ((-1.0f) * this.mBoxStartY > ((float) Math.floor((double) (this.mDeltaY * this.mRatio))) && this.mDeltaY != 0.0f) {
            this.mBoxStartY = ((float) Math.floor((double) (this.mDeltaY * this.mRatio))) * (-1.0f);
        }
        if (this.mBoxStartX + (this.mBoxHeight * this.mBoxRate) > ((float) this.mScreenWidth) + ((this.mMaxDeltaX - this.mDeltaX) * this.mRatio) && this.mDeltaX != this.mMaxDeltaX) {
            this.mBoxStartX = (float) Math.ceil((double) ((((float) this.mScreenWidth) + ((this.mMaxDeltaX - this.mDeltaX) * this.mRatio)) - (this.mBoxHeight * this.mBoxRate)));
        }
        if (this.mBoxStartY + this.mBoxHeight > ((float) this.mScreenHeight) + ((this.mMaxDeltaY - this.mDeltaY) * this.mRatio) && this.mDeltaY != this.mMaxDeltaY) {
            this.mBoxStartY = (float) Math.ceil((double) ((((float) this.mScreenHeight) + ((this.mMaxDeltaY - this.mDeltaY) * this.mRatio)) - this.mBoxHeight));
        }
        // With no pan left in a direction, the box stops at the screen margin on that side instead
        // of at the pan boundary.
        if (this.mBoxStartX + ((float) this.mScreenStartX) < ((float) this.mScreenStartX) && this.mDeltaX == 0.0f) {
            this.mBoxStartX = 0.0f;
        }
        if (this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxHeight * this.mBoxRate) > ((float) (this.mScreenWidth - this.mScreenStartX)) && this.mDeltaX == this.mMaxDeltaX) {
            this.mBoxStartX = (float) Math.floor((double) ((((float) ((this.mScreenWidth - this.mScreenStartX) - this.mScreenStartX))) - (this.mBoxHeight * this.mBoxRate)));
        }
        if (this.mBoxStartY + ((float) this.mScreenStartY) < ((float) this.mScreenStartY) && this.mDeltaY == 0.0f) {
            this.mBoxStartY = 0.0f;
        }
        if (this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight > ((float) (this.mScreenHeight - this.mScreenStartY)) && this.mDeltaY == this.mMaxDeltaY) {
            this.mBoxStartY = (float) Math.ceil((double) ((((float) ((this.mScreenHeight - this.mScreenStartY) - this.mScreenStartY))) - this.mBoxHeight));
        }
    }

    /**
     * Box in view coordinates, with left and top floored and right and bottom rounded up, so it
     * covers every pixel the box partly touches. getStrokeBoxRect below does the same as integers
     * for hit testing and drawing.
     */
    public RectF getStrokeBoxRectF() {
        RectF boxRect = new RectF();
        boxRect.left = (float) Math.floor((double) (this.mBoxStartX + ((float) this.mScreenStartX)));
        boxRect.top = (float) Math.floor((double) (this.mBoxStartY + ((float) this.mScreenStartY)));
        boxRect.right = (float) Math.ceil((double) ((this.mBoxStartX + ((float) this.mScreenStartX)) + (this.mBoxHeight * this.mBoxRate)));
        boxRect.bottom = (float) Math.ceil((double) ((this.mBoxStartY + ((float) this.mScreenStartY)) + this.mBoxHeight));
        return boxRect;
    }

    Rect getStrokeBoxRect() {
        Rect boxRect = new Rect();
        boxRect.left = (int) Math.floor((double) (this.mBoxStartX + ((float) this.mScreenStartX)));
        boxRect.top = (int) Math.floor((double) (this.mBoxStartY + ((float) this.mScreenStartY)));
        boxRect.right = (int) Math.ceil((double) ((this.mBoxStartX + ((float) this.mScreenStartX)) + (this.mBoxHeight * this.mBoxRate)));
        boxRect.bottom = (int) Math.ceil((double) ((this.mBoxStartY + ((float) this.mScreenStartY)) + this.mBoxHeight));
        return boxRect;
    }

    /**
     * Below the limit, the handle scales linearly with the box height, from a 39 pixel base to 25
     * dp on tablets and from 25 to 17 dp on phones. Example on a phone at density 2 with height
     * 20: size int(20 / 2 / 25 * 17) = 6 dp and gap int(20 / 25 * 4) = 3 pixels. At or above the
     * limit, a shrunken handle returns to full size, and the images are reloaded at the new size.
     */
    private void reinitBitmap(float height) {
        boolean reinit = false;
        if (height < ((float) this.STROKE_BOX_HEIGHT_LIMIT)) {
            if (this.mIsTablet) {
                this.STROKE_BOX_RESIZE = (int) (((height / this.mOnePT) / 39.0f) * 25.0f);
                this.STROKE_BOX_RESIZE_GAP = (int) ((height / 39.0f) * 7.0f);
            } else {
                this.STROKE_BOX_RESIZE = (int) (((height / this.mOnePT) / 25.0f) * 17.0f);
                this.STROKE_BOX_RESIZE_GAP = (int) ((height / 25.0f) * 4.0f);
            }
            reinit = true;
        } else {
            if (this.mIsTablet && this.STROKE_BOX_RESIZE < 25) {
                this.STROKE_BOX_RESIZE = 25;
                this.STROKE_BOX_RESIZE_GAP = (int) (this.mOnePT * 7.0f);
                reinit = true;
            }
            if (!this.mIsTablet && this.STROKE_BOX_RESIZE < 17) {
                this.STROKE_BOX_RESIZE = 17;
                this.STROKE_BOX_RESIZE_GAP = (int) (this.mOnePT * 4.0f);
                reinit = true;
            }
        }
        if (reinit) {
            if (this.mIsTablet) {
                this.mBitmap[2] = setDrawableBitmap("zoompad_selected_handle_normal", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
                this.mBitmap[3] = setDrawableBitmap("zoompad_selected_handle_press", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
            } else {
                this.mBitmap[2] = setDrawableBitmap("zoompad_selected_handle_normal_hd", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
                this.mBitmap[3] = setDrawableBitmap("zoompad_selected_handle_press_hd", this.STROKE_BOX_RESIZE, this.STROKE_BOX_RESIZE);
            }
            if (this.mDrawing != null) {
                this.mDrawing.setBitmap(this.mBitmap);
            }
        }
    }

    /**
     * Draws nothing once close has nulled the bitmaps and rectangle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.dstRect != null && this.mBitmap != null) {
            // Dim everything around the stroke box.
            canvas.drawRect(0.0f, 0.0f, (float) this.mScreenWidth, this.mBoxStartY + ((float) this.mScreenStartY), this.mPadPaint);
            // The left and right bands span only the box's rows, so together with the full-width
            // top and bottom bands the box itself stays undimmed.
            canvas.drawRect(0.0f, this.mBoxStartY + ((float) this.mScreenStartY), this.mBoxStartX + ((float) this.mScreenStartX), this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight, this.mPadPaint);
            canvas.drawRect((this.mBoxStartX + ((float) this.mScreenStartX)) + (this.mBoxHeight * this.mBoxRate), this.mBoxStartY + ((float) this.mScreenStartY), (float) this.mScreenWidth, this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight, this.mPadPaint);
            canvas.drawRect(0.0f, this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight, (float) this.mScreenWidth, (float) this.mScreenHeight, this.mPadPaint);
            // The handle is a STROKE_BOX_RESIZE dp square ending at the box's bottom-right corner
            // and shifted up-left by the gap, so it lies inside the corner of the box.
            this.dstRect.set((int) ((this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxHeight * this.mBoxRate)) - (((float) this.STROKE_BOX_RESIZE) * this.mOnePT)), (int) ((this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight) - (((float) this.STROKE_BOX_RESIZE) * this.mOnePT)), (int) (this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxHeight * this.mBoxRate)), (int) (this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight));
            this.dstRect.offset((float) (-this.STROKE_BOX_RESIZE_GAP), (float) (-this.STROKE_BOX_RESIZE_GAP));
            if (this.mBoxHeightChange) {
                if (this.mState != 2) {
                    if (this.mBitmap[2] != null) {
                        canvas.drawBitmap(this.mBitmap[2], (Rect) null, this.dstRect, this.mAntiAliasPaint);
                    }
                } else if (this.mBitmap[3] != null) {
                    canvas.drawBitmap(this.mBitmap[3], (Rect) null, this.dstRect, this.mAntiAliasPaint);
                }
            }
            canvas.drawRect(getStrokeBoxRect(), this.mBoxPaint);
            super.onDraw(canvas);
        }
    }

    /**
     * Maximum size per pen family, used to turn a pen size into a fraction for the sound engine.
     * Names that match no pen return 0, which setPenSettingInfo uses to skip setting the
     * thickness.
     */
    private int convertPenNameToMaxThicknessValue(String penName) {
        int penType = 0;
        if (penName.equals(penNameInkPen) || penName.equals(penNameObliquePen)) {
            penType = 64;
        } else if (penName.equals(penNamePencil) || penName.equals(penNameFountainPen)) {
            penType = 32;
        } else if (penName.equals(penNameBrush) || penName.equals(penNameChineseBrush)) {
            penType = 80;
        } else if (penName.equals(penNameMarker)) {
            penType = 108;
        } else if (penName.equals(penNameMagicPen)) {
            penType = 100;
        } else if (penName.equals("Eraser")) {
            penType = 100;
        }
        return penType;
    }

    /**
     * The drawing always gets the settings. The sound profile is switched only when the engine is
     * running, and a name from no known family keeps the previous profile.
     */
    public void setPenSettingInfo(SpenSettingPenInfo info) {
        Log.v(TAG, "setPenSettingInfo");
        if (this.mDrawing != null) {
            this.mDrawing.setPenSettingInfo(info);
        }
        if (info != null && this.bIsSupport && this.mSmps != null) {
            String name = info.name;
            if (name.equals(penNameInkPen) || name.equals(penNamePencil) || name.equals(penNameFountainPen) || name.equals(penNameObliquePen)) {
                this.activePen = this.mIndexPencil;
            } else if (name.equals(penNameBrush) || name.equals(penNameChineseBrush)) {
                this.activePen = this.mIndexBrush;
            } else if (name.equals(penNameMarker) || name.equals(penNameMagicPen)) {
                this.activePen = this.mIndexMarker;
            }
            this.mSmps.setActivePen(this.activePen);
            int maxThickness = convertPenNameToMaxThicknessValue(info.name);
            if (maxThickness != 0) {
                this.mSmps.setThickness(info.size / maxThickness);
            }
        }
    }

    public void setEraserSettingInfo(SpenSettingEraserInfo info) {
        Log.v(TAG, "setEraserSettingInfo");
        if (this.mDrawing != null) {
            this.mDrawing.setEraserSettingInfo(info);
        }
    }

    public void setRemoverSettingInfo(SpenSettingRemoverInfo info) {
        Log.v(TAG, "setRemoverSettingInfo");
        if (this.mDrawing != null) {
            this.mDrawing.setRemoverSettingInfo(info);
        }
    }

    /**
     * A null bitmap is ignored. updateBox crops the box region out of the stored bitmap when the
     * zoom ratio is at most 1, and stop recycles it.
     */
    public void setReference(Bitmap bitmap) {
        if (bitmap != null) {
            this.mReferenceBackground = bitmap;
        }
    }

    public void updatePad() {
        Log.v(TAG, "updatePad");
        // getPadRectF returns mPadRect itself, so each edit of padRect below moves the pad
        // directly, and updateLayout then clamps it to the screen.
        RectF padRect = getPadRectF();
        // Move the pad out of the stroke box: below, above, beside, then to a screen edge.
        if (padRect.intersects(this.mBoxStartX + ((float) this.mScreenStartX) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxRate * this.mBoxHeight) + ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f))) {
            // The box is tested with a 1 dp margin on each side, half the 2 dp outline width, so
            // the pad does not touch the outline.
            float h = padRect.height();
            padRect.top = this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f);
            padRect.bottom = padRect.top + h;
            if (padRect.bottom > ((float) this.mScreenHeight)) {
                padRect.bottom = (this.mBoxStartY + ((float) this.mScreenStartY)) - ((this.mOnePT * 2.0f) / 2.0f);
                padRect.top = padRect.bottom - h;
            }
            updateLayout();
            padRect = getPadRectF();
            if (padRect.intersects(this.mBoxStartX + ((float) this.mScreenStartX) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxRate * this.mBoxHeight) + ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f))) {
                float w = padRect.width();
                padRect.right = (this.mBoxStartX + ((float) this.mScreenStartX)) - ((this.mOnePT * 2.0f) / 2.0f);
                padRect.left = padRect.right - w;
                if (padRect.left < 0.0f) {
                    padRect.left = this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxHeight * this.mBoxRate) + ((this.mOnePT * 2.0f) / 2.0f);
                    padRect.right = padRect.left + w;
                }
                updateLayout();
                padRect = getPadRectF();
                if (padRect.intersects(this.mBoxStartX + ((float) this.mScreenStartX) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxRate * this.mBoxHeight) + ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f))) {
                    float boxLeft = this.mBoxStartX + ((float) this.mScreenStartX);
                    // As a last resort the pad goes to the screen edge on whichever side of the
                    // box has more room.
                    if (boxLeft > (((float) this.mScreenWidth) - boxLeft) - (this.mBoxHeight * this.mBoxRate)) {
                        padRect.left = 0.0f;
                        padRect.right = 0.0f + w;
                    } else {
                        padRect.right = (float) this.mScreenWidth;
                        padRect.left = ((float) this.mScreenWidth) - w;
                    }
                }
                updateLayout();
            }
        }
        // Needs both the listener and the drawing. The pad bitmap is cleared and the listener
        // fills it with the region under the box, at box height over drawing height. Example: 66 /
        // 232, about 0.28.
        if (this.mActionListener != null && this.mDrawing != null) {
            Bitmap bmp = this.mDrawing.getBitmap();
            if (bmp == null) {
                Log.v(TAG, "updatePad bitmap is null");
                return;
            }
            bmp.eraseColor(0);
            RectF strokeBoxRectF = getStrokeBoxRectF();
            strokeBoxRectF.offset(-((float) this.mScreenStartX), -((float) this.mScreenStartY));
            this.mActionListener.onCropBitmap(bmp, strokeBoxRectF, this.mBoxHeight / (this.mPadRect.height() - this.mPadBarRect.height()), this.mBoxHeight / (this.mPadRect.height() - this.mPadBarRect.height()));
            this.mDrawing.setHeightAndRate(this.mBoxHeight, this.mBoxRate);
            this.mDrawing.update();
        }
    }

    /**
     * With ctrl true, the pad is moved clear of the box as in updatePad, and the final position is
     * saved as the line start for Enter. delta is the horizontal pan step, with 0 meaning half the
     * box width. Nothing changes but flooring until the screen size is known.
     */
    void updateBox(boolean ctrl, float delta) {
        if (this.mScreenWidth == 0 || this.mScreenHeight == 0) {
            this.mBoxStartX = (float) Math.floor((double) this.mBoxStartX);
            this.mBoxStartY = (float) Math.floor((double) this.mBoxStartY);
            return;
        }
        float offset_x = delta;
        if (ctrl) {
            RectF padRect = getPadRectF();
            if (padRect.intersects(this.mBoxStartX + ((float) this.mScreenStartX) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxRate * this.mBoxHeight) + ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f))) {
                float h = padRect.height();
                padRect.top = this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f);
                padRect.bottom = padRect.top + h;
                if (padRect.bottom > ((float) this.mScreenHeight)) {
                    padRect.bottom = (this.mBoxStartY + ((float) this.mScreenStartY)) - ((this.mOnePT * 2.0f) / 2.0f);
                    padRect.top = padRect.bottom - h;
                }
                updateLayout();
                padRect = getPadRectF();
                if (padRect.intersects(this.mBoxStartX + ((float) this.mScreenStartX) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxRate * this.mBoxHeight) + ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f))) {
                    float w = padRect.width();
                    padRect.right = (this.mBoxStartX + ((float) this.mScreenStartX)) - ((this.mOnePT * 2.0f) / 2.0f);
                    padRect.left = padRect.right - w;
                    if (padRect.left < 0.0f) {
                        padRect.left = this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxHeight * this.mBoxRate) + ((this.mOnePT * 2.0f) / 2.0f);
                        padRect.right = padRect.left + w;
                    }
                    updateLayout();
                    padRect = getPadRectF();
                    if (padRect.intersects(this.mBoxStartX + ((float) this.mScreenStartX) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) - ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxRate * this.mBoxHeight) + ((this.mOnePT * 2.0f) / 2.0f), this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight + ((this.mOnePT * 2.0f) / 2.0f))) {
                        float boxLeft = this.mBoxStartX + ((float) this.mScreenStartX);
                        if (boxLeft > (((float) this.mScreenWidth) - boxLeft) - (this.mBoxHeight * this.mBoxRate)) {
                            padRect.left = 0.0f;
                            padRect.right = w + 0.0f;
                        } else {
                            padRect.right = (float) this.mScreenWidth;
                            padRect.left = ((float) this.mScreenWidth) - w;
                        }
                    }
                    updateLayout();
                }
            }
        }
        // Pan the canvas when the document no longer fits the screen.
        if (!new RectF(0.0f, 0.0f, (float) this.mScreenWidth, (float) this.mScreenHeight).contains(relativeCoordinate())) {
            // Each horizontal edge crossing pans by the step and pins the box to that screen
            // margin. Crossing the top pans up by one box height.
            if (offset_x == 0.0f) {
                offset_x = (float) ((int) ((this.mBoxHeight * this.mBoxRate) / 2.0f));
            }
            if (this.mBoxStartX + ((float) this.mScreenStartX) < ((float) this.mScreenStartX)) {
                this.mActionListener.onChangePan(this.mDeltaX - offset_x, this.mDeltaY);
                this.mBoxStartX = 0.0f;
            }
            if (this.mBoxStartX + ((float) this.mScreenStartX) + (this.mBoxHeight * this.mBoxRate) > ((float) (this.mScreenWidth - this.mScreenStartX))) {
                this.mActionListener.onChangePan(this.mDeltaX + offset_x, this.mDeltaY);
                this.mBoxStartX = (float) Math.ceil((double) ((((float) ((this.mScreenWidth - this.mScreenStartX) - this.mScreenStartX))) - (this.mBoxHeight * this.mBoxRate)));
            }
            if (this.mBoxStartY + ((float) this.mScreenStartY) < ((float) this.mScreenStartY)) {
                this.mActionListener.onChangePan(this.mDeltaX, this.mDeltaY - this.mBoxHeight);
                this.mBoxStartY = 0.0f;
            }
            float boxStartY = this.mBoxStartY;
            // After asking to pan down by a box height plus 2 dp, mDeltaY is read again. If the
            // listener updated it through setPanAndZoom, the box keeps its document position:
            // start 500, old pan 100 and new pan 170 give 430.
            if (((float) this.mScreenStartY) + boxStartY + this.mBoxHeight > ((float) (this.mScreenHeight - this.mScreenStartY))) {
                float oldDeltaY = this.mDeltaY;
                this.mActionListener.onChangePan(this.mDeltaX, oldDeltaY + this.mBoxHeight + (this.mOnePT * 2.0f));
                float newDeltaY = this.mDeltaY;
                this.mBoxStartY = (boxStartY + oldDeltaY) - newDeltaY;
                if (this.mBoxStartY + ((float) this.mScreenStartY) + this.mBoxHeight > ((float) (this.mScreenHeight - this.mScreenStartY)) && newDeltaY == this.mMaxDeltaY) {
                    this.mBoxStartY = (float) Math.ceil((double) ((((float) ((this.mScreenHeight - this.mScreenStartY) - this.mScreenStartY))) - this.mBoxHeight));
                }
            }
        }
        this.mBoxStartX = (float) Math.floor((double) this.mBoxStartX);
        this.mBoxStartY = (float) Math.floor((double) this.mBoxStartY);
        if (ctrl) {
            this.mDeltaSaveX = this.mDeltaX;
            this.mBoxSaveStartX = this.mBoxStartX;
            this.mBoxSaveStartY = this.mBoxStartY;
        }
        // The reference crop takes the box's pixel rectangle straight from the reference bitmap,
        // so it is done only when the zoom ratio is at most 1.
        if (this.mReferenceBackground != null && this.mRatio <= 1.0f) {
            Bitmap bitmap = Bitmap.createBitmap(this.mReferenceBackground, (int) this.mBoxStartX, (int) this.mBoxStartY, (int) (this.mBoxRate * this.mBoxHeight), (int) this.mBoxHeight);
            this.mDrawing.setReferenceBitmap(bitmap);
        }
    }

    /**
     * Adds normal, press, focus and then the press image again for a further state. A
     * StateListDrawable uses the first entry that matches, and negative ids require a state to be
     * absent, so the order sets precedence. A null name skips its entries.
     */
    StateListDrawable setDrawableSelectImg(String drawableNormalName, String drawablePressName, String drawableFocusName, int width, int height) {
        StateListDrawable states = new StateListDrawable();
        if (drawableNormalName != null) {
            states.addState(new int[]{-16842919, -16842913, -16842908}, setDrawableImg(drawableNormalName, width, height));
        }
        if (drawablePressName != null) {
            states.addState(new int[]{16842919}, setDrawableImg(drawablePressName, width, height));
        }
        if (drawableFocusName != null) {
            states.addState(new int[]{16842908}, setDrawableImg(drawableFocusName, width, height));
        }
        if (drawablePressName != null) {
            states.addState(new int[]{16842913}, setDrawableImg(drawablePressName, width, height));
        }
        return states;
    }

    /**
     * A drawable with the same name in the app's own package takes precedence over the pen SDK's.
     * The result is null if neither has it, or if the context or SDK resources are missing.
     */
    Drawable setDrawableImg(String drawableName, int width, int height) {
        Resources res;
        int id;
        if (this.mContext == null || this.mSdkResources == null) {
            return null;
        }
        int appId = this.mContext.getResources().getIdentifier(drawableName, "drawable", this.mContext.getPackageName());
        if (appId == 0) {
            res = this.mSdkResources;
            id = this.mSdkResources.getIdentifier(drawableName, "drawable", Spen.getSpenPackageName());
        } else {
            res = this.mContext.getResources();
            id = appId;
        }
        if (id == 0) {
            return null;
        }
        return resizeImage(res, id, width, height);
    }

    /**
     * Same lookup order as setDrawableImg. A drawable that is not a BitmapDrawable is drawn into a
     * new ARGB_8888 bitmap of its intrinsic size.
     */
    Bitmap setDrawableBitmap(String drawableName, int width, int height) {
        Bitmap temp = null;
        if (this.mContext == null || this.mSdkResources == null) {
            return null;
        }
        int id = this.mContext.getResources().getIdentifier(drawableName, "drawable", this.mContext.getPackageName());
        if (id == 0) {
            Resources res = this.mSdkResources;
            id = this.mSdkResources.getIdentifier(drawableName, "drawable", Spen.getSpenPackageName());
            if (id == 0) {
                return null;
            }
            Drawable sdkDrawable = resizeImage(res, id, width, height);
            if (sdkDrawable != null) {
                if (sdkDrawable instanceof BitmapDrawable) {
                    temp = ((BitmapDrawable) sdkDrawable).getBitmap();
                } else {
                    temp = Bitmap.createBitmap(sdkDrawable.getIntrinsicWidth(), sdkDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp);
                    sdkDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    sdkDrawable.draw(canvas);
                }
            }
            return temp;
        }
        Drawable appDrawable = resizeImage(this.mContext.getResources(), id, width, height);
        if (appDrawable == null) {
            return temp;
        }
        if (appDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) appDrawable).getBitmap();
        }
        Bitmap appBitmap = Bitmap.createBitmap(appDrawable.getIntrinsicWidth(), appDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(appBitmap);
        appDrawable.setBounds(0, 0, canvas2.getWidth(), canvas2.getHeight());
        appDrawable.draw(canvas2);
        return appBitmap;
    }

    /**
     * Decodes the raw resource with SpenScreenCodecDecoder, closing the stream in finally even if
     * decoding throws. It then scales to the dp size given in pixels: a 50 pixel image asked for
     * 17 dp at density 2 is scaled to 34 pixels, a factor of 0.68. A failed decode returns null.
     */
    Drawable resizeImage(Resources res, int resId, int width, int height) {
        InputStream stream = res.openRawResource(resId);
        Bitmap resourceImage;
        try {
            resourceImage = SpenScreenCodecDecoder.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (resourceImage == null) {
            return null;
        }
        int dw = resourceImage.getWidth();
        int dh = resourceImage.getHeight();
        int scaleWidth = getIntValueAppliedDensity((float) width);
        int scaleHeight = getIntValueAppliedDensity((float) height);
        Matrix matrix = new Matrix();
        matrix.postScale(((float) scaleWidth) / ((float) dw), ((float) scaleHeight) / ((float) dh));
        return new BitmapDrawable(res, Bitmap.createBitmap(resourceImage, 0, 0, dw, dh, matrix, true));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.mToolAndActionMap == null || this.mDrawing == null || this.mActionListener == null) {
            return false;
        }
        if (!this.mEnable) {
            return true;
        }
        if (this.mActionListener.onPreTouch(event)) {
            return true;
        }
        onTouchSelection(event);
        int eventType = event.getAction() & 255;
        RectF rect = new RectF(0.0f, 0.0f, this.mPadRect.width(), this.mPadRect.height() - this.mPadBarRect.height());
        if (this.mState == 9) {
            event.offsetLocation(-this.mPadRect.left, -(this.mPadRect.top + this.mPadBarRect.height()));
            int toolType = this.mToolAndActionMap.get(event.getToolType(0));
            float origin_x = event.getX();
            float origin_y = event.getY();
            // Sound and haptics apply to a single pointer with a draw, erase or remove tool. The
            // eraser and remover switch the sound to the eraser profile on down and back to the
            // pen profile on up.
            if (event.getPointerCount() < 2 && (toolType == 2 || toolType == 3 || toolType == 4)) {
                if (this.bIsSupport && this.mSmps != null && (toolType == 3 || toolType == 4)) {
                    if (eventType == 0) {
                        this.mSmps.setActivePen(this.mIndexEraser);
                    } else if (eventType == 1) {
                        this.mSmps.setActivePen(this.activePen);
                    }
                }
                float pointX = event.getX();
                float pointY = event.getY();
                // Clamp to the drawing area; no sound outside of it.
                float clampedX = pointX;
                // The clamped point is only for the sound engine. A point outside the area instead
                // sends the engine an up event to stop the sound, and the original location is
                // restored afterwards.
                float clampedY = pointY;
                if (pointX < rect.left) {
                    clampedX = rect.left;
                    this.isSoundEnabled = false;
                } else if (pointX > rect.left + rect.width()) {
                    clampedX = rect.left + rect.width();
                    this.isSoundEnabled = false;
                }
                if (pointY < rect.top) {
                    clampedY = rect.top;
                    this.isSoundEnabled = false;
                } else if (pointY > rect.top + rect.height()) {
                    clampedY = rect.top + rect.height();
                    this.isSoundEnabled = false;
                }
                event.setLocation(clampedX, clampedY);
                if (this.isSoundEnabled) {
                    if (this.bIsSupport && this.mSmps != null) {
                        this.mSmps.generateSound(event);
                    }
                    // Haptics use the unclamped coordinates, playing an effect for the distance
                    // moved since the last event and stopping all effects on up.
                    if (eventType == 0) {
                        this.mOldX = origin_x;
                        this.mOldY = origin_y;
                    } else if (eventType == 2) {
                        if (this.mHapticEffect != null) {
                            this.mHapticEffect.playEffectByDistance(this.mOldX, this.mOldY, origin_x, origin_y);
                        }
                        this.mOldX = origin_x;
                        this.mOldY = origin_y;
                    } else if (eventType == 1 && this.mHapticEffect != null) {
                        this.mHapticEffect.stopAllEffect();
                    }
                } else if (this.bIsSupport && this.mSmps != null) {
                    int action = event.getAction();
                    event.setAction(1);
                    this.mSmps.generateSound(event);
                    event.setAction(action);
                }
                event.setLocation(pointX, pointY);
                this.isSoundEnabled = true;
            }
            if (event.getPointerCount() >= 2) {
                this.mIsMultiTouch = true;
            } else {
                this.mIsMultiTouch = false;
            }
            // Finish the previous tool's gesture when the tool changes mid-move.
            if (this.preEvent != null && this.preEvent.getAction() == 2) {
                // A move by the previous tool that ended in another tool is finished first. A pen
                // stroke gets a fresh bitmap and frame buffer, and an eraser or remover gets a
                // synthetic up.
                if (this.preToolType == 2 && toolType != 2) {
                    this.mDrawing.createBitmap((int) this.mPadRect.width(), (int) (this.mPadRect.height() - this.mPadBarRect.height()));
                    updateFrameBuffer();
                    this.preEvent = null;
                }
                if (this.preToolType == 3 && toolType != 3) {
                    this.preEvent.setAction(1);
                    this.mDrawing.onTouchEraser(this.preEvent);
                    this.preEvent = null;
                }
                if (this.preToolType == 4 && toolType != 4) {
                    this.preEvent.setAction(1);
                    this.mDrawing.onTouchRemover(this.preEvent);
                    this.preEvent = null;
                }
            }
            // Every pen event goes to the drawing, whose listener in the constructor maps and
            // stores the points; a copy is kept so a tool change can end the gesture.
            if (toolType == 2) {
                this.mIsStrokeDrawing = true;
                this.mDrawing.onTouchInput(event);
                this.preEvent = MotionEvent.obtain(event);
            } else {
                this.mIsStrokeDrawing = false;
                // Inside the area, a move with no earlier event is turned into a down, so a
                // gesture that enters from outside starts cleanly. The event goes to the drawing
                // and, unless several pointers are down, to the listener with the box origin in
                // view coordinates and the scale. Up and cancel re-crop the pad; other events
                // refresh the frame buffer.
                if (toolType == 3 || toolType == 4 || toolType == 5) {
                    if (rect.contains(event.getX(), event.getY())) {
                        if (eventType == 2 && this.preEvent == null) {
                            event.setAction(0);
                        }
                        if (toolType == 3) {
                            this.mDrawing.onTouchEraser(event);
                        } else if (toolType == 4) {
                            this.mDrawing.onTouchRemover(event);
                        }
                        if (!this.mIsMultiTouch) {
                            this.mActionListener.onViewTouchEvent(event, ((float) this.mScreenStartX) + this.mBoxStartX, ((float) this.mScreenStartY) + this.mBoxStartY, this.mBoxHeight / (this.mPadRect.height() - this.mPadBarRect.height()), this.mBoxHeight / (this.mPadRect.height() - this.mPadBarRect.height()));
                        }
                        if (eventType == 1 || eventType == 3) {
                            updatePad();
                        } else {
                            updateFrameBuffer();
                        }
                        this.preEvent = MotionEvent.obtain(event);
                    } else if (this.preEvent != null && (this.preEvent.getAction() == 2 || event.getAction() == 3)) {
                        event.setAction(1);
                        if (toolType == 3) {
                            this.mDrawing.onTouchEraser(event);
                        } else if (toolType == 4) {
                            this.mDrawing.onTouchRemover(event);
                        }
                        if (!this.mIsMultiTouch) {
                            this.mActionListener.onViewTouchEvent(event, ((float) this.mScreenStartX) + this.mBoxStartX, ((float) this.mScreenStartY) + this.mBoxStartY, this.mBoxHeight / (this.mPadRect.height() - this.mPadBarRect.height()), this.mBoxHeight / (this.mPadRect.height() - this.mPadBarRect.height()));
                        }
                        this.preEvent = null;
                        updatePad();
                    }
                }
            }
            this.preToolType = toolType;
        }
        // onPostTouch sees every event this method handles past the early returns, including ones
        // the pad did not draw with.
        if (this.mActionListener != null) {
            this.mActionListener.onPostTouch(event);
        }
        return true;
    }

    /**
     * A missing haptic class or native library leaves mHapticEffect null, which turns haptics off
     * in onTouchEvent.
     */
    private void initHapticFeedback() {
        Log.d(TAG, "initHapticFeedback() - Start");
        if (this.mHapticEffect == null) {
            try {
                DisplayMetrics dm = this.mContext.getResources().getDisplayMetrics();
                this.mHapticEffect = new HapticEffect(this.mContext, dm.widthPixels, dm.heightPixels);
            } catch (UnsatisfiedLinkError e) {
                this.mHapticEffect = null;
                Log.d("TAG", "Haptic Effect UnsatisfiedLinkError");
            } catch (NoClassDefFoundError e2) {
                this.mHapticEffect = null;
                Log.d("TAG", "Haptic Effect NoClassDefFoundError");
            }
        }
        Log.d(TAG, "initHapticFeedback() - End");
    }

    private void releaseHapticFeedback() {
        Log.d(TAG, "releaseHapticFeedback() - Start");
        if (this.mHapticEffect != null) {
            this.mHapticEffect.closeDevice();
            this.mHapticEffect = null;
        }
        Log.d(TAG, "releaseHapticFeedback() - End");
    }

    /**
     * Callbacks that connect the pad to the document view: pan requests, crops for the pad bitmap,
     * touch hooks, size changes, stop, finished objects and forwarded eraser or remover events.
     */
    public interface ActionListener {
        /**
         * Asks for the pan to be set to these absolute deltas. updateBox reads mDeltaY again
         * afterwards, expecting the value to be updated through setPanAndZoom.
         */
        void onChangePan(float deltaX, float deltaY);

        /**
         * Fill bitmap with the document region rect, given in pixels relative to the screen start,
         * scaled by the two ratios.
         */
        void onCropBitmap(Bitmap bitmap, RectF rect, float ratioX, float ratioY);

        boolean onPostTouch(MotionEvent event);

        /**
         * Returning true consumes the event before any pad or box handling.
         */
        boolean onPreTouch(MotionEvent event);

        void onSizeChanged();

        void onStop();

        void onUpdate(SpenObjectBase object);

        /**
         * Eraser or remover event in drawing-area coordinates, with the box origin in view pixels
         * and the pad-to-box scale, so the receiver can map it back to the document.
         */
        void onViewTouchEvent(MotionEvent event, float x, float y, float ratioX, float ratioY);
    }

    /**
     * Deltas are floored so box arithmetic stays on whole pixels; the drawing gets the unfloored
     * values. This does not recheck or redraw the box.
     */
    public void setPanAndZoom(float deltaX, float deltaY, float maxDeltaX, float maxDeltaY, float ratio) {
        Log.v(TAG, "setPanAndZoom");
        this.mDeltaX = (float) Math.floor((double) deltaX);
        this.mDeltaY = (float) Math.floor((double) deltaY);
        this.mMaxDeltaX = (float) Math.floor((double) maxDeltaX);
        this.mMaxDeltaY = (float) Math.floor((double) maxDeltaY);
        this.mRatio = ratio;
        if (this.mDrawing != null) {
            this.mDrawing.setPanAndZoom(deltaX, deltaY, ratio);
        }
        if (this.mSaveRatio != this.mRatio) {
            this.mSaveRatio = this.mRatio;
        }
    }

    /**
     * Sets the size that checkBox, updateBox and updateLayout clamp against. onLayout later acts
     * only if the real size differs from it.
     */
    public void setScreenSize(int w, int h) {
        Log.v(TAG, "setScreenSize");
        this.mScreenWidth = w;
        this.mScreenHeight = h;
    }

    /**
     * Offset of the document area inside this view, added to the box start in every view-space
     * calculation.
     */
    public void setScreenStart(int x, int y) {
        Log.v(TAG, "setScreenStart");
        this.mScreenStartX = x;
        this.mScreenStartY = y;
        if (this.mDrawing != null) {
            this.mDrawing.setScreenStart(x, y);
        }
    }

    public void updateFrameBuffer() {
        if (this.mDrawing != null) {
            this.mDrawing.updateFrameBuffer(true, getStrokeBoxRectF());
        }
    }

    /**
     * The pad below its button bar, in view coordinates.
     */
    public RectF getDrawingRectF() {
        return new RectF(this.mPadRect.left, this.mPadBarRect.bottom, this.mPadRect.right, this.mPadRect.bottom);
    }

    /**
     * Returns the live rectangle rather than a copy; updatePad and updateBox rely on this to move
     * the pad.
     */
    public RectF getPadRectF() {
        return this.mPadRect;
    }

    public void setLayer(ArrayList<Bitmap> bitmaps) {
        if (this.mDrawing != null) {
            this.mDrawing.setLayer(bitmaps);
        }
    }
}
