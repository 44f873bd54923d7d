package app.painter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Small geometry and window helpers of the drawing tool.
 */
public final class DrawUtils {

	private DrawUtils() {
	}

	/**
	 * Hides the status bar and the navigation bar of the window, as the host screen does when it
	 * runs full screen.
	 */
	public static void applyFullscreen(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void drawCircle(Canvas canvas, float x, float y, float radius, Paint paint) {
		canvas.drawCircle(x, y, radius, paint);
	}

	/**
	 * Rotates (x, y) by degrees about (px, py), clockwise on the screen like Canvas.rotate, and
	 * stores the result in out, which is returned.
	 */
	public static PointF rotatePoint(PointF out, int degrees, float x, float y, float px, float py) {
		if (out == null) out = new PointF();
		double a = Math.toRadians(degrees);
		float cos = (float) Math.cos(a);
		float sin = (float) Math.sin(a);
		float dx = x - px;
		float dy = y - py;
		out.set(px + dx * cos - dy * sin, py + dx * sin + dy * cos);
		return out;
	}

	/**
	 * Scales the rect in place by scale about (px, py), rounding outwards to whole pixels.
	 */
	public static void scaleRect(Rect rect, float scale, float px, float py) {
		rect.left = (int) Math.floor(px + (rect.left - px) * scale);
		rect.top = (int) Math.floor(py + (rect.top - py) * scale);
		rect.right = (int) Math.ceil(px + (rect.right - px) * scale);
		rect.bottom = (int) Math.ceil(py + (rect.bottom - py) * scale);
	}
}
