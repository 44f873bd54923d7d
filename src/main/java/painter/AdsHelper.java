package painter;

import com.calroren.superpainter.IDoodleColor;
import com.calroren.superpainter.IDoodlePen;
import com.calroren.superpainter.IDoodleShape;

import app.painter.DoodleController;

/**
 * The starting style of a new drawing item: pen, shape, size and colour. An item built without
 * one takes the current style of its controller.
 */
public class AdsHelper {
	public final IDoodlePen pen;
	public final IDoodleShape shape;
	public final float size;
	public final IDoodleColor color;

	/**
	 * Takes the controller's current style; the colour is copied, so later changes to the
	 * controller do not reach items built from this.
	 */
	public AdsHelper(DoodleController c) {
		pen = c.getPen();
		shape = c.getShape();
		size = c.getSize();
		color = c.getColor() == null ? null : c.getColor().copy();
	}
}
