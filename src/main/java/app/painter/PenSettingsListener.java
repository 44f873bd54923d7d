/*
 * Click handler shared by every button on the floating pen panel. It edits the DoodleTool's shared
 * state: the popup fields, the controller, and PenPrefs, where colour and size are stored per pen
 * type. After each change it refreshes the panel's preview, size bar and button highlights, and
 * restyles a selected path through applyPathStyle.
 */
package app.painter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;

import com.calroren.superpainter.DoodleColor;
import com.calroren.superpainter.PenSizeView;
import com.zenvetec.mdscanlite.R;

class PenSettingsListener implements View.OnClickListener {
				
	/**
	 * Owning tool and the panel widgets it refreshes; the picker listeners reach all of them
	 * through this object.
	 */
	final DoodleTool tool;
	final PenSizeView penView;
	final View panel;
	final SeekBar sizeBar;
	
	PenSettingsListener(final DoodleTool tool, PenSizeView penView, View panel, SeekBar sizeBar) {
		this.tool = tool;
		this.penView = penView;
		this.panel = panel;
		this.sizeBar = sizeBar;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			// Closes the panel and any picker opened from it, and nulls both fields so the next
			// pen-style tap builds a fresh panel.
			tool.penPopup.dismiss();
			tool.penPopup = null;
			if (tool.colorPopup != null && tool.colorPopup.isShowing()) {
				tool.colorPopup.dismiss();
				tool.colorPopup = null;
			}
			break;
		case R.id.brush:
			// The type is saved first, so every following getType call reads the new type and
			// loads that type's own colour and size. Example: after marker is chosen, size and
			// colour come from the marker entries, not the brush ones.
			PenPrefs.setType(tool.activity, "brush");
			tool.controller.setType("brush");
			tool.controller.setColor(new DoodleColor(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity))));
			tool.controller.setSize(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)));
			tool.updatePenTypeButtons(tool.activity, panel);
			tool.updateColorButtons(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)), panel);
			penView.setColor(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)));
			penView.setSize(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)));
			// The size bar ignores this call because its listener acts only on touches; progress
			// is the size minus one.
			sizeBar.setProgress(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)) - 1);
			tool.applyPathStyle();
			break;
		case R.id.airbrush:
			PenPrefs.setType(tool.activity, "airbrush");
			tool.controller.setType("airbrush");
			tool.controller.setColor(new DoodleColor(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity))));
			tool.controller.setSize(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)));
			tool.updatePenTypeButtons(tool.activity, panel);
			tool.updateColorButtons(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)), panel);
			penView.setColor(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)));
			penView.setSize(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)));
			sizeBar.setProgress(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)) - 1);
			tool.applyPathStyle();
			break;
		case R.id.marker:
			PenPrefs.setType(tool.activity, "marker");
			tool.controller.setType("marker");
			tool.controller.setColor(new DoodleColor(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity))));
			tool.controller.setSize(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)));
			tool.updatePenTypeButtons(tool.activity, panel);
			tool.updateColorButtons(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)), panel);
			penView.setColor(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)));
			penView.setSize(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)));
			sizeBar.setProgress(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)) - 1);
			tool.applyPathStyle();
			break;
		case R.id.btn1:
		case R.id.btn2:
		case R.id.btn3:
		case R.id.btn4:
		case R.id.btn5:
		case R.id.btn6:
		case R.id.btn7: {
			// The preset colour is read from the button's background; a background that is not a
			// ColorDrawable does nothing.
			Drawable bkg = v.getBackground();
			if (bkg instanceof ColorDrawable) {
				ColorDrawable cdr = (ColorDrawable) bkg;
				int color = cdr.getColor();
				penView.setColor(color);
				tool.controller.setColor(new DoodleColor(color));
				// Saved under the current pen type only.
				PenPrefs.setColor(tool.activity, PenPrefs.getType(tool.activity), color);
				tool.updateColorButtons(color, panel);
				penView.setSize(PenPrefs.getSize(tool.activity, PenPrefs.getType(tool.activity)));
				penView.setColor(PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)));
				tool.applyPathStyle();
			}
			break;
		}
		case R.id.btn8:
			// The custom colour button opens a picker on the canvas, starting from the current
			// type's colour. Picks go to PenColorPickedListener, and closing the picker clears
			// tool.colorPopup through PenDismissListener.
			tool.colorPopup = new ColorPickerPopup(tool.canvas, new PenColorPickedListener(this), PenPrefs.getColor(tool.activity, PenPrefs.getType(tool.activity)));

			tool.colorPopup.setOnDismissListener(new PenDismissListener(this));
			break;
		}

	}
}
