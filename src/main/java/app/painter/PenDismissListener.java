/*
 * Clears the tool's colorPopup field when the pen panel's picker closes, so later checks find no
 * open picker.
 */
package app.painter;

import android.widget.PopupWindow;

class PenDismissListener implements PopupWindow.OnDismissListener {
				
	final PenSettingsListener owner;
	
	PenDismissListener(final PenSettingsListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onDismiss() {
		owner.tool.colorPopup = null;
	}
	
}
