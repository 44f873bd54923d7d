/*
 * Receives colours from the text panel's picker and applies them like a preset button. The colour
 * goes to the controller and the saved text colour, then the panel highlight is redrawn (the
 * custom button stays marked when no preset matches), then the font preview, and finally the
 * selected text item.
 */
package app.painter;

import com.calroren.superpainter.DoodleColor;
import com.calroren.superpainter.DoodleText;
import com.calroren.superpainter.IDoodleSelectableItem;

class ColorPickedListener implements ColorPickerPopup.ColorListener {
				
	final TextSettingsListener owner;
	
	ColorPickedListener(final TextSettingsListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onColorChanged(int color) {
		owner.tool.controller.setColor(new DoodleColor(color));
		PenPrefs.setTextColor(owner.tool.activity, color);
		owner.tool.updateColorButtons(color, owner.panel);
		owner.tool.refreshFontView(owner.panel);
		IDoodleSelectableItem item = owner.tool.selection.getSelectedItem();
		if (item != null && item instanceof DoodleText) {
			((DoodleText)item).setColor(owner.tool.controller.getColor());
		}
	}
	
}
