/*
 * Shows a popup near an anchor view holding a hand-drawn color wheel over a black-to-white shade
 * bar, and reports each picked color to a listener. The constructor inflates the frame layout,
 * adds the wheel view, and wires the close button. It also adds a touch listener that drags the
 * popup, then shows it. The wheel view keeps the current pick in its paints: a wheel touch sets
 * the hue and rebuilds the bar, and a bar touch picks a shade of that hue.
 */
package app.painter;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenvetec.mdscanlite.R;

public class ColorPickerPopup extends PopupWindow {
	public interface ColorListener { void onColorChanged(int color); }

	private ColorListener colorListener;

	public ColorPickerPopup(View anchor, ColorListener listener, int initialColor) {
		super(anchor.getContext());

		final Context ctx = anchor.getContext();
		colorListener = listener;

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sp_color_picker, null);
		ColorWheelView color_wheel_view = new ColorWheelView(ctx, colorListener, initialColor);
		layout.addView(color_wheel_view);

		setContentView(layout);

		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(1);
		setWidth(1);

		layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ColorPickerPopup.this.dismiss();
			}
		});

		// drag the popup around
		layout.setOnTouchListener(new View.OnTouchListener() {
			int s_x, s_y;
			int x, y;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					s_x = (int) event.getX();
					s_y = (int) event.getY();
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					x = (int) event.getRawX() - s_x;
					y = (int) event.getRawY() - s_y;
					// s_x and s_y hold the finger's offset inside the popup from ACTION_DOWN, so
					// screen position minus that offset keeps the grabbed point under the finger;
					// sizes of -1 keep the current width and height.
					ColorPickerPopup.this.update(x, y, -1, -1, true);
					break;
				default:
					break;
				}

				return true;
			}
		});

		// A y offset of minus the anchor height lifts the drop-down from below the anchor to its
		// top edge, so the popup opens 100 pixels right of and below the anchor's top-left corner.
		showAsDropDown(anchor, 100, -anchor.getHeight() + 100);
	}

	private static class ColorWheelView extends View {

		private int[] barColors;

		/**
		 * These static pixel sizes are overwritten by each constructor with density-scaled values,
		 * so every instance uses the sizes of the last one built.
		 */
		private static int halfWidth = 110;
		private static int halfHeight = 100;
		private static int thumSize = 32;
		private static int centerY = 100; // halfY
		private static int barHeight = 70;
		private static int barOffset = 50; // below the outer edge of the color wheel

		private final int[] wheelColors;

		private Paint wheelPaint;
		private Paint selectedPaint, centerPaint, markerPaint;
		private Paint barPaint;

		private ColorListener listener;

		private boolean centerSelected;
		private boolean touchInCenter;
		private boolean touchInBar;


		ColorWheelView(Context context, ColorListener listener, int initialColor)
		{
			super(context);

			// The context must be a ContextWrapper or this cast throws; with density 2.0,
			// halfWidth becomes 220, thumSize 64 and barOffset 100.
			float scale = ((ContextWrapper) context).getBaseContext().getResources().getDisplayMetrics().density;
			halfWidth = (int) (110 * scale);
			halfHeight = (int) (100 * scale);
			thumSize = (int) (32 * scale);
			centerY = halfHeight;
			barHeight = (int) (70 * scale);
			barOffset = (int) (scale * 50);

			this.listener = listener;

			// Red starts and ends the list so the sweep closes without a seam; null positions
			// space the seven stops evenly.
			wheelColors = new int[] {
					0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
			};
			Shader s = new SweepGradient(0, 0, wheelColors, null);

			wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			wheelPaint.setShader(s);
			wheelPaint.setStyle(Paint.Style.STROKE);
			wheelPaint.setStrokeWidth(thumSize);

			barColors = buildGradientColors(initialColor);

			Shader hs = new LinearGradient(0, 0, halfWidth * 2, 0, barColors, null, Shader.TileMode.CLAMP);

			barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			barPaint.setStyle(Paint.Style.STROKE);
			barPaint.setShader(hs);
			barPaint.setStrokeWidth(thumSize);

			selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectedPaint.setColor(initialColor);
			selectedPaint.setStrokeWidth(6);

			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(initialColor);
			centerPaint.setStrokeWidth(6);
			markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			markerPaint.setColor(initialColor);
			markerPaint.setStrokeWidth(6);
		}

		private int lerp(int v1, int v2, float mix)
		{
			return v1 + Math.round(mix * (v2 - v1));
		}

		private int[] buildGradientColors(int initialColor)
		{
			int[] a;
			if (initialColor == Color.BLACK || initialColor == Color.WHITE)
				a = new int[] {Color.BLACK, Color.WHITE};
			else
				a = new int[] {Color.BLACK, initialColor, Color.WHITE};
			return a;
		}

		/**
		 * Clamps position to [0,1], scales it onto the gaps between stops and blends each channel
		 * of the two neighbours. With seven wheel stops, 0.25 gives p = 1.5, i = 1, fraction 0.5,
		 * blending 0xFFFF00FF and 0xFF0000FF into 0xFF8000FF.
		 */
		private int interpolateColor(int[] colors, float position)
		{
			if (position <= 0) {
				return colors[0];
			}
			if (position >= 1) {
				return colors[colors.length - 1];
			}

			float p = position * (colors.length - 1);
			int i = (int) p;
			p -= i;

			// now p is just the fractional part [0...1) and i is the index
			int c0 = colors[i];
			int c1 = colors[i + 1];
			int a = lerp(Color.alpha(c0), Color.alpha(c1), p);
			int r = lerp(Color.red(c0), Color.red(c1), p);
			int g = lerp(Color.green(c0), Color.green(c1), p);
			int b = lerp(Color.blue(c0), Color.blue(c1), p);

			return Color.argb(a, r, g, b);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float r = centerY - wheelPaint.getStrokeWidth() * 0.5f;

			canvas.translate(halfWidth, centerY);
			canvas.drawOval(new RectF(-r, -r, r, r), wheelPaint);
			// The whole disc shows the current pick, then its left half (90 to 270 degrees) is
			// repainted with centerPaint, which keeps the initial color, so old and new sit side
			// by side.
			canvas.drawCircle(0, 0, thumSize, selectedPaint);
			canvas.drawArc(new RectF(-thumSize, -thumSize, thumSize, thumSize),
					90, 180, true, centerPaint);

			// The bar is rebuilt on every draw from the last wheel hue in markerPaint; bar touches
			// change only selectedPaint, so the bar keeps its hue while shades are chosen.
			int c = markerPaint.getColor();
			barColors = buildGradientColors(c);
			Shader hs = new LinearGradient(0, 0, halfWidth * 2, 0, barColors, null, Shader.TileMode.CLAMP);
			barPaint.setShader(hs);
			canvas.translate(-halfWidth, 0);
			canvas.drawLine(0, barOffset + r, 2 * halfWidth, barOffset + r, barPaint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(halfWidth * 2, halfHeight * 2 + barHeight);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			float x = event.getX() - halfWidth;
			float y = event.getY() - centerY;
			boolean inCenter = Math.sqrt(x * x + y * y) <= thumSize;
			boolean inBar = y > centerY;

			switch (event.getAction()) {
			// The region hit at ACTION_DOWN decides how the whole gesture is read, so a drag begun
			// on the wheel keeps picking hues even over the bar.
			case MotionEvent.ACTION_DOWN:
				touchInCenter = inCenter;
				touchInBar = inBar;
				if (inCenter) {
					centerSelected = true;
					invalidate();
					break;
				}
				// fallthrough to move
			case MotionEvent.ACTION_MOVE:
				if (touchInCenter) {
					if (centerSelected != inCenter) {
						centerSelected = inCenter;
						invalidate();
					}
				}
				else if (touchInBar) {
					// This returns to view coordinates and clamps to the bar: with halfWidth 220,
					// a touch at x = 110 gives position 0.25, halfway between black and the hue on
					// three stops.
					x += halfWidth;
					x = Math.max(0, Math.min(2 * halfWidth, x));
					float position = x / (halfWidth * 2);

					selectedPaint.setColor(interpolateColor(barColors, position));
					listener.onColorChanged(selectedPaint.getColor());
					invalidate();
				}
				else {
					// Screen y grows downward, so the angle runs clockwise from +x like the sweep
					// gradient; a touch straight below the center gives PI/2, unit 0.25 and
					// 0xFF8000FF, the color drawn there.
					float angle = (float) Math.atan2(y, x);
					// need to turn angle [-PI ... PI] into unit [0....1]
					float unit = angle / 6.283185f;
					if (unit < 0) {
						unit += 1;
					}
					int color = interpolateColor(wheelColors, unit);
					selectedPaint.setColor(color);
					// Updating markerPaint makes the next onDraw rebuild the bar around this hue.
					markerPaint.setColor(color);
					listener.onColorChanged(selectedPaint.getColor());
					invalidate();
				}
				break;

			case MotionEvent.ACTION_UP:
				if (touchInCenter) {
					touchInCenter = false;
					invalidate();
				}
				break;
			}

			return true;
		}

	};
}
