/*
 * Keeps a round handle's current point plus a remembered start point and previous point for drag
 * math, along with visibility and highlight flags. It draws the handle as rings around its current
 * point.
 */
package app.painter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Round touch handle that can be drawn, hit-tested and dragged.
 */

public class TouchHandle {

	private boolean visible = true;
	private boolean highlighted = false;

	private Paint paint;

	private PointF position;
	private float x;
	private float y;
	private float prevX, prevY;
	private float startX, startY;

	public TouchHandle() {
		position = new PointF();
		paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Squared distance against squared radius avoids a square root and counts the edge as a hit: a
	 * handle at (10,10) with a touch at (13,14) and radius 5 gives 9 + 16 = 25 <= 25.
	 */
	public boolean containsPoint(float touchX, float touchY, float radius) {
		return (x - touchX) * (x - touchX) + (y - touchY) * (y - touchY) <= radius * radius;
	}

	/**
	 * Only the coordinates are copied; the copy starts visible and unhighlighted.
	 */
	public TouchHandle copy() {
		TouchHandle p = new TouchHandle();
		p.prevX = prevX;
		p.prevY = prevY;
		p.startX = startX;
		p.startY = startY;
		p.x = x;
		p.y = y;
		return p;
	}

	/**
	 * One shared Paint is restyled for each layer. With side 32 it draws a grey ring of radius 20
	 * and width 8, then a white ring of radius 17 and width 2, then a translucent fill of radius
	 * 16.
	 */
	public void draw(Canvas canvas, float side) {
		Paint paint = this.paint;

		float side_2 = side / 2;
		float side_4 = side / 4;
		float side_8 = side / 8;

		paint.setStrokeWidth(side_4);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xaa666666);
		DrawUtils.drawCircle(canvas, x, y, side_2 + side_8, paint);

		paint.setStrokeWidth(side / 16);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xaaffffff);
		DrawUtils.drawCircle(canvas, x, y, side_2 + side / 32, paint);

		paint.setStyle(Paint.Style.FILL);

		if (!highlighted)
			paint.setColor(0x44ff0000);
		else
			paint.setColor(0x44000087);

		DrawUtils.drawCircle(canvas, x, y, side_2, paint);
	}

	public float getPrevX() {
		return prevX;
	}

	public float getPrevY() {
		return prevY;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public boolean isVisible() {
		return visible;
	}

	public void reset() {
		x = 0;
		y = 0;
		prevX = 0;
		prevY = 0;
		startX = 0;
		startY = 0;
		visible = true;
		highlighted = false;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	/**
	 * The given point becomes the start, and the current position becomes the previous point.
	 */
	public void rememberPosition(float x, float y) {
		setStartAndPrevious(x, y, this.x, this.y);
	}

	public void setStartAndPrevious(float startX, float startY, float x, float y) {
		prevX = x;
		prevY = y;
		this.startX = startX;
		this.startY = startY;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
