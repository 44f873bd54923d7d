/*
 * Click handler for every button on the floating text panel. Each change follows the same order:
 * save it in PenPrefs, set it on the tool's controller so new text uses it, refresh the panel's
 * highlights or preview, and apply it to the selected item when that item is a DoodleText. Unlike
 * the pen panel, text has a single colour preference rather than one per pen type.
 */
package app.painter;

import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Spinner;

import com.calroren.superpainter.DoodleColor;
import com.calroren.superpainter.DoodleText;
import com.calroren.superpainter.IDoodleSelectableItem;
import com.zenvetec.mdscanlite.R;

import java.util.List;

class TextSettingsListener implements View.OnClickListener {

	final DoodleTool tool;
	final View panel;
	/**
	 * Its current position decides whether updateStyleButtons refreshes bold and italic.
	 */
	final Spinner fontSpinner;
	final List<FontManager.FontEntry> fonts;

	TextSettingsListener(final DoodleTool tool, View panel, final Spinner fontSpinner, List<FontManager.FontEntry> fonts) {
		this.tool = tool;
		this.panel = panel;
		this.fontSpinner = fontSpinner;
		this.fonts = fonts;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			// Nulls textPopup so the next text tap builds a fresh panel, and closes any picker
			// left open.
			tool.textPopup.dismiss();
			tool.textPopup = null;
			if (tool.colorPopup != null && tool.colorPopup.isShowing()) {
				tool.colorPopup.dismiss();
				tool.colorPopup = null;
			}
			break;
		case R.id.align_left:
			// Alignment is saved, set for new text, shown on the buttons and applied to a selected
			// text item.
			PenPrefs.setAlign(tool.activity, Align.LEFT);
			tool.controller.setAlign(Align.LEFT);
			tool.updateAlignButtons(panel);
			{
				// The braces give each alignment case its own item variable.
				IDoodleSelectableItem item = tool.selection.getSelectedItem();
				if (item != null && item instanceof DoodleText) {
					((DoodleText)item).setAlign(Align.LEFT);
				}				
			}
			break;
		case R.id.align_center:
			PenPrefs.setAlign(tool.activity, Align.CENTER);
			tool.controller.setAlign(Align.CENTER);
			tool.updateAlignButtons(panel);
			{
				IDoodleSelectableItem item = tool.selection.getSelectedItem();
				if (item != null && item instanceof DoodleText) {
					((DoodleText)item).setAlign(Align.CENTER);
				}				
			}
			break;
		case R.id.align_right:
			PenPrefs.setAlign(tool.activity, Align.RIGHT);
			tool.controller.setAlign(Align.RIGHT);
			tool.updateAlignButtons(panel);
			{
				IDoodleSelectableItem item = tool.selection.getSelectedItem();
				if (item != null && item instanceof DoodleText) {
					((DoodleText)item).setAlign(Align.RIGHT);
				}				
			}
			break;
		case R.id.btn1:
		case R.id.btn2:
		case R.id.btn3:
		case R.id.btn4:
		case R.id.btn5:
		case R.id.btn6:
		case R.id.btn7: {
			// The preset colour comes from the button background; the controller's colour is then
			// given to the selected text.
			Drawable bkg = v.getBackground();
			if (bkg instanceof ColorDrawable) {
				ColorDrawable cdr = (ColorDrawable) bkg;
				int color = cdr.getColor();
				tool.controller.setColor(new DoodleColor(color));
				PenPrefs.setTextColor(tool.activity, color);
				tool.updateColorButtons(color, panel);
				tool.refreshFontView(panel);
				IDoodleSelectableItem item = tool.selection.getSelectedItem();
				if (item != null && item instanceof DoodleText) {
					((DoodleText)item).setColor(tool.controller.getColor());
				}
			}
			break;
		}
		case R.id.btn8:
			// The picker starts from the saved text colour; ColorPickedListener applies picks and
			// ColorDismissListener clears the field.
			tool.colorPopup = new ColorPickerPopup(tool.canvas, new ColorPickedListener(this), PenPrefs.getTextColor(tool.activity));

			tool.colorPopup.setOnDismissListener(new ColorDismissListener(this));
			break;
		case R.id.bold: {
			boolean b = PenPrefs.isBold(tool.activity);
			PenPrefs.setBold(tool.activity, !b);
			// The new style combines the flipped bold flag with the saved italic flag. With italic
			// on, turning bold on gives BOLD_ITALIC and turning it off gives ITALIC.
			tool.controller.setFontStyle(!b ? (PenPrefs.isItalic(tool.activity) ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (PenPrefs.isItalic(tool.activity) ? Typeface.ITALIC : Typeface.NORMAL));
			tool.updateStyleButtons(panel, fontSpinner.getSelectedItemPosition(), fonts);
			IDoodleSelectableItem item = tool.selection.getSelectedItem();
			if (item != null && item instanceof DoodleText) {
				((DoodleText)item).setFont(tool.controller.getFontFamily(), tool.controller.getFontStyle());
			}				
			tool.refreshFontView(panel);
			break;
		}
		case R.id.italic: {
			boolean i = PenPrefs.isItalic(tool.activity);
			PenPrefs.setItalic(tool.activity, !i);
			// Mirror of bold: with bold off, turning italic on gives ITALIC, and with bold on it
			// gives BOLD_ITALIC.
			tool.controller.setFontStyle(!i ? (PenPrefs.isBold(tool.activity) ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (PenPrefs.isBold(tool.activity) ? Typeface.BOLD : Typeface.NORMAL));
			tool.updateStyleButtons(panel, fontSpinner.getSelectedItemPosition(), fonts);
			IDoodleSelectableItem item = tool.selection.getSelectedItem();
			if (item != null && item instanceof DoodleText) {
				((DoodleText)item).setFont(tool.controller.getFontFamily(), tool.controller.getFontStyle());
			}				
			tool.refreshFontView(panel);
			break;
		}
		case R.id.underlined: {
			// Underline is a separate flag, not part of the style bits; on the selected item the
			// font is reapplied along with it.
			boolean i = !PenPrefs.isUnderlined(tool.activity);
			PenPrefs.setUnderlined(tool.activity, i);
			tool.controller.setUndelined(i);
			tool.updateStyleButtons(panel, fontSpinner.getSelectedItemPosition(), fonts);
			IDoodleSelectableItem item = tool.selection.getSelectedItem();
			if (item != null && item instanceof DoodleText) {
				((DoodleText)item).setFont(tool.controller.getFontFamily(), tool.controller.getFontStyle());
				((DoodleText)item).setUnderlined(i);
			}
			tool.refreshFontView(panel);
			break;
		}
		}

	}
}
