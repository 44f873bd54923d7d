/*
 * When the text panel's colour picker closes, clears the tool's colorPopup field so later checks
 * find no open picker.
 */
package app.painter;

import android.widget.PopupWindow;

class ColorDismissListener implements PopupWindow.OnDismissListener {
				
	final TextSettingsListener owner;
	
	ColorDismissListener(final TextSettingsListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onDismiss() {
		owner.tool.colorPopup = null;
	}
	
}
