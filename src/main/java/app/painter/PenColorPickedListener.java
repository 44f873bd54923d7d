/*
 * Applies a colour from the pen panel's picker. The colour goes to the controller and is saved
 * under the current pen type; then the highlights and the preview are refreshed using that type's
 * size, and a selected path is restyled.
 */
package app.painter;

import com.calroren.superpainter.DoodleColor;

class PenColorPickedListener implements ColorPickerPopup.ColorListener {
				
	final PenSettingsListener owner;
	
	PenColorPickedListener(final PenSettingsListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onColorChanged(int color) {
		owner.tool.controller.setColor(new DoodleColor(color));
		PenPrefs.setColor(owner.tool.activity, PenPrefs.getType(owner.tool.activity), color);
		owner.tool.updateColorButtons(color, owner.panel);
		owner.penView.setSize(PenPrefs.getSize(owner.tool.activity, PenPrefs.getType(owner.tool.activity)));
		owner.penView.setColor(PenPrefs.getColor(owner.tool.activity, PenPrefs.getType(owner.tool.activity)));
		
		owner.tool.applyPathStyle();
	}
	
}
