/*
 * Drawing and annotation plugin for a scanned page. attach builds a DoodleView over the page
 * bitmap, and that one object serves as both the canvas view and the DoodleController; a
 * SelectionManager and a TouchDetector are wired to it. Toolbar clicks arrive through
 * isPageSupported, which switches between hand/select, brush, eraser and text modes. Each mode is
 * saved through PenPrefs and recorded in currentMenuId, so buildMenu can highlight the active
 * icon. Floating pen and text panels and their colour picker live in shared fields that the
 * listener classes also dismiss and clear, and opening one panel closes the other. prepare must
 * run before attach, and attach before saving, restoring or exporting, since each relies on fields
 * the earlier call sets.
 */
package app.painter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.superpainter.DoodleColor;
import com.calroren.superpainter.DoodleParams;
import com.calroren.superpainter.DoodlePath;
import com.calroren.superpainter.DoodlePen;
import com.calroren.superpainter.DoodleShape;
import com.calroren.superpainter.DoodleText;
import com.calroren.superpainter.FontView;
import com.calroren.superpainter.IDoodleSelectableItem;
import com.calroren.superpainter.PenSizeView;
import com.zenvetec.mdscan.DrawActivity;
import com.zenvetec.mdscan.ExportPlugin;
import com.zenvetec.mdscan.MenuCallbacks;
import com.zenvetec.mdscan.ScanDocument;
import com.zenvetec.mdscan.SettingsPrefs;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DoodleTool extends ExportPlugin {
	/**
	 * Set by prepare and used for preference reads, dialogs and menu refreshes throughout the
	 * class.
	 */
	protected DrawActivity activity;
	/**
	 * Assigned together with canvas in setupCanvas; both names refer to the same DoodleView.
	 */
	DoodleController controller;
	DoodleView   canvas;
	/**
	 * Holds the current selection; undo, redo and the settings panels read it to reselect or
	 * restyle an item.
	 */
	SelectionManager selection;

	/**
	 * Of these defaults, only zoomScale is read later in this class, when the controller is
	 * initialised.
	 */
	private DoodleParams params = null;

	/**
	 * Open floating panels, or null; each show method toggles its own, and the listener classes
	 * dismiss and null them too.
	 */
	PopupWindow penPopup = null;
	PopupWindow textPopup = null;

	/**
	 * Picker opened from either panel's custom colour button; its dismiss listeners null this so a
	 * closed picker is not dismissed again.
	 */
	ColorPickerPopup colorPopup = null;

	/**
	 * Latest history flags from the ResultCallback in attach; buildMenu turns them into enabled or
	 * blank undo and redo items.
	 */
	boolean canUndo = false;
	boolean canRedo = false;
	
	/**
	 * The pen-style item is the active menu icon until a use method replaces it.
	 */
	public DoodleTool() {
		params = new DoodleParams();
		params.smooth = true;
		params.label = "";
		params.size = 6;
		params.color = Color.RED;
		params.visible = true;
		currentMenuId = R.id.menu_pen_style;
	}

	/**
	 * Prompts for text. On confirm, blank input after trimming is dropped. Otherwise a new
	 * DoodleText is placed at the touched point (bx, by) using the controller's current size,
	 * font, underline, alignment and colour, and is then selected; when an existing item is given,
	 * its text is replaced instead.
	 */
	private void showTextEditor(final DoodleText existing, final float bx, final float by) {
		// No dialog is shown once the activity is finishing.
		if (activity.isFinishing()) return;
		
		InputDialogs.showTextInputDialog(activity, existing==null?null:existing.getText(), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = (""+v.getTag()).trim();
				if (TextUtils.isEmpty(text)) {
					return ;
				}
				if (existing == null) {
					DoodleText item = new DoodleText(controller, text, controller.getSize(), controller.getFontFamily(), controller.getFontStyle(),
						controller.getUnderlined(),
						controller.getAlign(),
						controller.getColor().copy(), bx, by);
					controller.addItem(item);
					selection.setSelectedItem(item, false);
				}
				else {
					existing.setText(text);
				}
				controller.refresh();
				
			}
		}, null);
		
	}
	/**
	 * Unlike showTextEditor, confirming blank text here deletes the item instead of ignoring the
	 * input.
	 */
	private void editTextItem(final DoodleText item) {
		if (activity.isFinishing()) return ;
		if (item == null) return ;
		InputDialogs.showTextInputDialog(activity, item.getText(), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = (""+v.getTag()).trim();
				if (TextUtils.isEmpty(text)) {
					controller.removeItem(item, false);
				}
				else {
					item.setText(text);
				}
				controller.refresh();
				
			}
		}, null);
	}
	
	/**
	 * Long-press menu for a selected item; while the text pen is active it skips the menu and
	 * opens the text editor directly.
	 */
	private void showItemMenu(final IDoodleSelectableItem item) {
		if (controller.getPen() == DoodlePen.TEXT) {
			editTextOf(item);
			return;
		}
		
		
		// The item's position in the list decides which reorder entries are offered.
		final int index = controller.getAllItem().indexOf(item);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A dummy view is added to the canvas to serve as the PopupMenu's anchor, and it is
        // removed again when the menu closes.
        final View anchor = inflater.inflate(R.layout.dummy, null);
		
        canvas.addView(anchor, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        anchor.setRight(canvas.getWidth()/2);
        anchor.setTop(canvas.getWidth()/2);
        
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.setGravity(Gravity.TOP);
        MenuInflater inflater2 = popup.getMenuInflater();
        inflater2.inflate(R.menu.edit_item, popup.getMenu());
        
        // Index size-1 is the end of the list, so Up is removed, and index 0 drops Down. Example:
        // with three items, the item at 2 loses Up and the one at 0 loses Down; a lone item loses
        // both.
        boolean first = (index == (controller.getAllItem().size()-1));
        boolean last = (index == 0);
        boolean istext = (item instanceof DoodleText);
        
		if (last) popup.getMenu().removeItem(R.id.menu_down);
		if (first) popup.getMenu().removeItem(R.id.menu_up);
		// Edit is offered only for text items.
		if (!istext) {
			popup.getMenu().removeItem(R.id.menu_edit);
		}
        
        // Each entry acts on the long-pressed item captured above, not on whatever is selected
        // when the entry is clicked.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item2) {
				switch (item2.getItemId()) {
				case R.id.menu_up: moveItemUp(item); break;
				case R.id.menu_down: moveItemDown(item); break;
				case R.id.menu_style_color: showStyleSettings(item); break;
				case R.id.menu_edit: editTextOf(item); break;
				case R.id.menu_delete: controller.removeItem(item, false); break;
				}
				return true;
			}
		});
        
        // Removing the anchor here keeps dummy views from piling up on the canvas after each menu.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			
			@Override
			public void onDismiss(PopupMenu menu) {
		        canvas.removeView(anchor);
			}
		});
        
        popup.show();
	}

	/**
	 * Flips the saved magnifier flag and applies the new value to the canvas, so the preference
	 * and the view agree.
	 */
	private void toggleMagnifier() {
		boolean yes = PenPrefs.isMagnifier(activity);
		PenPrefs.setMagnifier(activity, !yes);
		canvas.setMagnifier(!yes);
	}

	private void moveItemDown(IDoodleSelectableItem item) {
		controller.moveDown(item);
	}

	private void moveItemUp(IDoodleSelectableItem item) {
		controller.moveUp(item);
	}

	/**
	 * The controller returns the index of the item to reselect after redo, or -1 when there is
	 * nothing to select.
	 */
	private void redo() {
		IDoodleSelectableItem cur = selection.getSelectedItem();
		int redoIndex = controller.redoIndex(cur);

		// When redo leaves nothing to select and the current selection is no longer in the item
		// list, the stale selection is cleared.
		if (redoIndex == -1 && cur != null && controller.getAllItem().indexOf(cur) == -1) {
			selection.setSelectedItem(null, true);
		}

		if (redoIndex != -1) {
			IDoodleSelectableItem newItem = null;
			List<IDoodleSelectableItem> all = controller.getAllItem();

			// select the item that was redone
			if (redoIndex < all.size()) {
				newItem = all.get(redoIndex);
			}

			// An index past the end of the list passes null and so clears the selection.
			selection.setSelectedItem(newItem, true);
		}

		// Called on every path, whether or not anything was reselected.
		controller.notifyHistory();
	}

	/**
	 * Hand/select mode: edit mode is on so items can be picked, there is no drawing pen, and the
	 * edit item is marked active.
	 */
	private void useHandMode() {
		setEditMode(true);
		controller.setPen(DoodlePen.NO);
		controller.setShape(DoodleShape.HAND_WRITE);
		currentMenuId = R.id.menu_edit;
	}

	/**
	 * Leaving edit mode also drops the selection, so each drawing mode starts with nothing
	 * selected.
	 */
	private void setEditMode(boolean b) {
		canvas.setEditMode(b);
		if (!b) {
			selection.setSelectedItem(null, false);
		}
	}

	/**
	 * Object eraser: touching an item removes it, as handled in onItemTouch in setupCanvas.
	 */
	private void useEraser() {
		setEditMode(false);
		controller.setPen(DoodlePen.OBJ_ERASER);
		currentMenuId = R.id.menu_eraser;
	}

	/**
	 * Loads the size, type and colour saved for the current pen type, so brush, marker and
	 * airbrush each keep their own settings.
	 */
	private void useBrush() {
		setEditMode(false);
		controller.setSize(PenPrefs.getSize(activity, PenPrefs.getType(activity)));
		controller.setType(PenPrefs.getType(activity));
		controller.setPen(DoodlePen.BRUSH);
		controller.setShape(DoodleShape.HAND_WRITE);
		controller.setColor(new DoodleColor(PenPrefs.getColor(activity, PenPrefs.getType(activity))));
		currentMenuId = R.id.menu_pen_style;
	}

	/**
	 * Text mode takes size, colour, family, underline and style from the text preferences, which
	 * are kept apart from the pen ones.
	 */
	private void useText() {
		setEditMode(false);
		controller.setPen(DoodlePen.TEXT);
		controller.setSize(PenPrefs.getTextSize(activity));
		controller.setColor(new DoodleColor(PenPrefs.getTextColor(activity)));
		controller.setFontFamily(PenPrefs.getFontFamily(activity));
		controller.setUndelined(PenPrefs.isUnderlined(activity));
		// Builds the style from bit flags: bold is 1 and italic is 2, so both together give 3,
		// which is Typeface.BOLD_ITALIC.
		int style = 0;
		if (PenPrefs.isBold(activity))
			style |= Typeface.BOLD;
		if (PenPrefs.isItalic(activity))
			style |= Typeface.ITALIC;
		controller.setFontStyle(style);
		currentMenuId = R.id.menu_text;
	}

	private void editTextOf(IDoodleSelectableItem sel) {
		if (sel instanceof DoodleText) {
			DoodleText text = (DoodleText) sel;
			editTextItem(text);
		}
	}
	
	private void doNothing() {}

	/**
	 * Toggles the floating pen panel. A second call while it shows closes it; otherwise the text
	 * panel and any colour picker are closed before the new panel is built.
	 */
	private void showPenSettings() {
		if (penPopup != null && penPopup.isShowing()) {
			penPopup.dismiss();
			penPopup = null;
			return;
		}

		if (textPopup != null && textPopup.isShowing()) {
			textPopup.dismiss();
			textPopup = null;
		}

		if (colorPopup != null && colorPopup.isShowing()) {
			colorPopup.dismiss();
			colorPopup = null;
		}

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.sp_pen_settings, null);
		penPopup = new PopupWindow(activity);
		penPopup.setContentView(layout);
		// Set content width and height
		penPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The wrap-content layout mode replaces these 1-pixel sizes, so the panel takes the size
		// of its content.
		penPopup.setHeight(1);
		penPopup.setWidth(1);

		final SeekBar sizeBar = (SeekBar) layout.findViewById(R.id.brush_size);
		final PenSizeView sizeView = (PenSizeView) layout.findViewById(R.id.brush_size_view);
		// The preview starts from the saved size and colour of the current pen type.
		sizeView.setSize(PenPrefs.getSize(activity, PenPrefs.getType(activity)));
		sizeView.setColor(PenPrefs.getColor(activity, PenPrefs.getType(activity)));

		// One listener serves the close button, the eight colour buttons and the three pen-type
		// buttons.
		PenSettingsListener listener = new PenSettingsListener(this, sizeView, layout, sizeBar);

		layout.findViewById(R.id.close).setOnClickListener(listener);
		layout.findViewById(R.id.btn1).setOnClickListener(listener);
		layout.findViewById(R.id.btn2).setOnClickListener(listener);
		layout.findViewById(R.id.btn3).setOnClickListener(listener);
		layout.findViewById(R.id.btn4).setOnClickListener(listener);
		layout.findViewById(R.id.btn5).setOnClickListener(listener);
		layout.findViewById(R.id.btn6).setOnClickListener(listener);
		layout.findViewById(R.id.btn7).setOnClickListener(listener);
		layout.findViewById(R.id.btn8).setOnClickListener(listener);
		layout.findViewById(R.id.brush).setOnClickListener(listener);
		layout.findViewById(R.id.marker).setOnClickListener(listener);
		layout.findViewById(R.id.airbrush).setOnClickListener(listener);

		// Progress 0..60 maps to sizes 1..61 through an offset of one; for example, a saved size
		// of 6 shows as progress 5.
		sizeBar.setMax(60);
		sizeBar.setProgress(PenPrefs.getSize(activity, PenPrefs.getType(activity)) - 1);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags are applied. The setProgress calls made when the pen type
				// changes report fromTouch false and are ignored here.
				if (fromTouch) {
					progress += 1;
					sizeView.setSize(progress);
					controller.setSize(progress);
					PenPrefs.setSize(activity, PenPrefs.getType(activity), progress);
					// Also restyles a selected path to the new size.
					applyPathStyle();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePenTypeButtons(activity, layout);
		updateColorButtons(PenPrefs.getColor(activity, PenPrefs.getType(activity)), layout);

		// Closing the panel by any route also closes a colour picker opened from it.
		penPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (colorPopup != null && colorPopup.isShowing()) {
					colorPopup.dismiss();
					colorPopup = null;
				}
			}
		});
		
		// Drops the panel below the canvas, then shifts it up by the canvas height, which puts it
		// 50 px right of and 50 px below the canvas's top-left corner. For a canvas 1000 px tall,
		// the y offset is -950.
		penPopup.showAsDropDown(canvas, 50, -canvas.getHeight()+50);
		// Dragging the panel moves the popup
		layout.setOnTouchListener(new View.OnTouchListener() {
			
            // Touch offset inside the panel, recorded on press, so the same point of the panel
            // stays under the finger while dragging.
            int startX, startY, lastX, lastY;
			
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        return true;
                    // Returning true on down lets the view receive the move events that follow.
                    case MotionEvent.ACTION_DOWN:
                        this.startX = (int) event.getX();
                        this.startY = (int) event.getY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The new popup position is the screen touch point minus that offset.
                        // Pressing at (30, 10) and dragging to screen point (200, 400) moves the
                        // panel to (170, 390); the -1 sizes keep the current width and height.
                        lastX = (int) event.getRawX() - this.startX;
                        lastY = (int) event.getRawY() - this.startY;
                        penPopup.update(lastX, lastY, -1, -1, true);
                        return true;
                    default:
                        return true;
                }
            }
        });		
	}

	/**
	 * Opens the panel that matches the item's kind; any other item type opens nothing.
	 */
	private void showStyleSettings(IDoodleSelectableItem sel) {
		if (sel instanceof DoodleText) {
        	showTextSettings();
		}
		else if (sel instanceof DoodlePath) {
			showPenSettings();
        }
	}

	/**
	 * Unlike showPenSettings, the colour picker is closed before the toggle check, so a second
	 * call closes both the picker and the text panel.
	 */
	private void showTextSettings() {
		if (penPopup != null && penPopup.isShowing()) {
			penPopup.dismiss();
			penPopup = null;
		}

		if (colorPopup != null && colorPopup.isShowing()) {
			colorPopup.dismiss();
			colorPopup = null;
		}
		
		if (textPopup != null && textPopup.isShowing()) {
			textPopup.dismiss();
			textPopup = null;
			return;
		}

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.sp_text_settings, null);
		textPopup = new PopupWindow(activity);
		textPopup.setContentView(layout);
		// Set content width and height
		textPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textPopup.setHeight(1);
		textPopup.setWidth(1);
		

		final Spinner spinner = (Spinner) layout.findViewById(R.id.fonts);
		// The names list below is built in the same order as fonts, so one spinner position
		// indexes both lists.
		final List<FontManager.FontEntry> fonts = FontManager.getFonts();

		// One listener handles the close button, the colour buttons, bold, italic, underline and
		// the three alignment buttons.
		final TextSettingsListener listener = new TextSettingsListener(this, layout, spinner, fonts);
		
		layout.findViewById(R.id.close).setOnClickListener(listener);
		
		layout.findViewById(R.id.btn1).setOnClickListener(listener);
		layout.findViewById(R.id.btn2).setOnClickListener(listener);
		layout.findViewById(R.id.btn3).setOnClickListener(listener);
		layout.findViewById(R.id.btn4).setOnClickListener(listener);
		layout.findViewById(R.id.btn5).setOnClickListener(listener);
		layout.findViewById(R.id.btn6).setOnClickListener(listener);
		layout.findViewById(R.id.btn7).setOnClickListener(listener);
		layout.findViewById(R.id.btn8).setOnClickListener(listener);
		
		layout.findViewById(R.id.bold).setOnClickListener(listener);
		layout.findViewById(R.id.italic).setOnClickListener(listener);
		layout.findViewById(R.id.underlined).setOnClickListener(listener);

		layout.findViewById(R.id.align_left).setOnClickListener(listener);
		layout.findViewById(R.id.align_center).setOnClickListener(listener);
		layout.findViewById(R.id.align_right).setOnClickListener(listener);
		
		final List<String> names = new ArrayList<String>();

		for (int i = 0, len = fonts.size(); i < len; i++) {
			names.add(fonts.get(i).family);
		}

		spinner.setAdapter(new FontAdapter(activity, android.R.layout.simple_spinner_item, names));
		// A saved family that is missing from the list leaves the spinner at its default position
		// and the style buttons as inflated.
		int pos = names.indexOf(PenPrefs.getFontFamily(activity));
		if (pos != -1) {
			spinner.setSelection(pos);
			updateStyleButtons(layout, pos, fonts);
		}

		updateColorButtons(PenPrefs.getTextColor(activity), layout);
		updateAlignButtons(layout);
		refreshFontView(layout);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView adapter, View v, int i, long position) {
				// Applies the family to the controller, the saved preference and a selected text
				// item, keeping the current style.
				controller.setFontFamily(names.get(i));
				PenPrefs.setFontFamily(activity, names.get(i));
				updateStyleButtons(layout, i, fonts);
				IDoodleSelectableItem item = selection.getSelectedItem();
				if (item != null && item instanceof DoodleText) {
					((DoodleText)item).setFont(names.get(i), controller.getFontStyle());
				}
				refreshFontView(layout);
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}
		});

		final SeekBar sizeBar = (SeekBar) layout.findViewById(R.id.brush_size);
		// Progress 0..68 maps to text sizes 2..70; for example, a saved size of 20 shows as
		// progress 18.
		sizeBar.setMax(68);
		sizeBar.setProgress(PenPrefs.getTextSize(activity) - 2);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// As with the pen size bar, only touch-driven changes are applied.
				if (fromTouch) {
					progress += 2;
					controller.setSize(progress);
					PenPrefs.setTextSize(activity, progress);
					IDoodleSelectableItem item = selection.getSelectedItem();
					if (item != null && item instanceof DoodleText) {
						((DoodleText)item).setSize(controller.getSize());
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Closing the text panel by any route also closes its colour picker.
		textPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (colorPopup != null && colorPopup.isShowing()) {
					colorPopup.dismiss();
					colorPopup = null;
				}
			}
		});
		// Placed at the same spot as the pen panel: 50 px right of and 50 px below the canvas's
		// top-left corner.
		textPopup.showAsDropDown(canvas, 50, -canvas.getHeight()+50);
		
		// Dragging the panel moves the popup
		layout.setOnTouchListener(new View.OnTouchListener() {
			
            // Same drag handling as the pen panel, moving textPopup instead.
            int startX, startY, lastX, lastY;
			
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        this.startX = (int) event.getX();
                        this.startY = (int) event.getY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        lastX = (int) event.getRawX() - this.startX;
                        lastY = (int) event.getRawY() - this.startY;
                        textPopup.update(lastX, lastY, -1, -1, true);
                        return true;
                    default:
                        return true;
                }
            }
        });		
		
	}

	/**
	 * Mirrors redo. It asks where the selection should land after undo, clears a selection whose
	 * item has left the list, and selects null when the index is past the end; for example, with
	 * three items an index of 3 clears the selection.
	 */
	private void undo() {
		IDoodleSelectableItem cur = selection.getSelectedItem();
		int undoIndex = controller.undoIndex(cur);
		if (undoIndex == -1 && cur != null && controller.getAllItem().indexOf(cur) == -1) {
			selection.setSelectedItem(null, true);
		}
		if (undoIndex != -1) {
			IDoodleSelectableItem newItem = null;
			List<IDoodleSelectableItem> all = controller.getAllItem();
			if (undoIndex < all.size()) {
				newItem = all.get(undoIndex);
			}
			selection.setSelectedItem(newItem, true);
		}
		controller.notifyHistory();
	}

	/**
	 * Shows the selected icon for the saved alignment and the plain icon for the other two.
	 */
	final void updateAlignButtons(View layout) {
		ImageButton alignLeft = (ImageButton) layout.findViewById(R.id.align_left);
		ImageButton alignCenter = (ImageButton) layout.findViewById(R.id.align_center);
		ImageButton alignRight = (ImageButton) layout.findViewById(R.id.align_right);
		Align align = PenPrefs.getAlign(activity);
		switch (align) {
		case LEFT:
			alignLeft.setImageResource(R.drawable.align_left_sel);
			alignCenter.setImageResource(R.drawable.align_center);
			alignRight.setImageResource(R.drawable.align_right);
			break;
		case CENTER:
			alignLeft.setImageResource(R.drawable.align_left);
			alignCenter.setImageResource(R.drawable.align_center_sel);
			alignRight.setImageResource(R.drawable.align_right);
			break;
		case RIGHT:
			alignLeft.setImageResource(R.drawable.align_left);
			alignCenter.setImageResource(R.drawable.align_center);
			alignRight.setImageResource(R.drawable.align_right_sel);
			break;
		}
	}

	/**
	 * Marks with the done icon each preset among the first seven buttons whose background colour
	 * equals color. The comparison is on the exact int, so a colour that differs from a preset
	 * only in alpha counts as custom. Buttons without a ColorDrawable background are skipped, and
	 * two presets of the same colour would both be marked.
	 */
	final void updateColorButtons(int color, View layout) {
		int btnIds[] = { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8 };
		boolean defaultBackgroundSelected = false;
		for (int i = 0; i < btnIds.length - 1; i++) {
			ImageButton btn = (ImageButton) layout.findViewById(btnIds[i]);
			Drawable bkg = btn.getBackground();
			if (bkg instanceof ColorDrawable) {
				ColorDrawable cdr = (ColorDrawable) bkg;
				if (color == cdr.getColor()) {
					btn.setImageResource(R.drawable.done);
					defaultBackgroundSelected = true;
				}
				else {
					btn.setImageDrawable(null);
				}
			}
		}

		// the last button stands for a custom colour and is marked when no preset matches
		ImageButton btn = (ImageButton) layout.findViewById(btnIds[btnIds.length - 1]);
		if (defaultBackgroundSelected) {
			btn.setImageDrawable(null);
		}
		else {
			btn.setImageResource(R.drawable.done);
		}
	}

	/**
	 * Makes the preview view reload its settings after a font, style or colour change.
	 */
	final void refreshFontView(View layout) {
		FontView fontView = (FontView) layout.findViewById(R.id.font_view);
		fontView.loadSettings();
	}

	/**
	 * Copies the current pen type's saved colour, type and size onto a selected path and redraws;
	 * when the selection is not a path, nothing happens.
	 */
	final void applyPathStyle() {
		IDoodleSelectableItem item = selection.getSelectedItem();
		if (item != null && item instanceof DoodlePath) {
			String type = PenPrefs.getType(activity);
			int size = PenPrefs.getSize(activity, type);
			int color = PenPrefs.getColor(activity, type);
			DoodlePath path = (DoodlePath) item;
			path.setColor(new DoodleColor(color));
			path.setType(type);
			path.setSize(size);
			controller.refresh();
		}
	}

	/**
	 * The underline icon is always refreshed. Bold and italic are made visible and refreshed only
	 * for a valid spinner position; pos -1 leaves them untouched.
	 */
	final void updateStyleButtons(View layout, int pos, List<FontManager.FontEntry> fonts) {
		ImageButton bold = (ImageButton) layout.findViewById(R.id.bold);
		ImageButton italic = (ImageButton) layout.findViewById(R.id.italic);
		ImageButton underlined = (ImageButton) layout.findViewById(R.id.underlined);

		underlined.setImageResource(PenPrefs.isUnderlined(activity) ? R.drawable.underlined_sel : R.drawable.underlined);
		
		if (pos != -1) {
			bold.setVisibility(View.VISIBLE);
			bold.setImageResource(PenPrefs.isBold(activity) ? R.drawable.bold_sel : R.drawable.bold);
			
			italic.setVisibility(View.VISIBLE);
			italic.setImageResource(PenPrefs.isItalic(activity) ? R.drawable.italic_sel : R.drawable.italic);
		}
	}

	/**
	 * Highlights the button for the saved pen type; any other type string leaves all three icons
	 * as they are.
	 */
	final void updatePenTypeButtons(Activity activity, View layout) {
		ImageButton brush = (ImageButton) layout.findViewById(R.id.brush);
		ImageButton marker = (ImageButton) layout.findViewById(R.id.marker);
		ImageButton airbrush = (ImageButton) layout.findViewById(R.id.airbrush);

		switch (PenPrefs.getType(activity)) {
		case "brush":
			brush.setImageResource(R.drawable.brush_sel);
			marker.setImageResource(R.drawable.marker);
			airbrush.setImageResource(R.drawable.airbrush);
			break;
		case "marker":
			brush.setImageResource(R.drawable.brush);
			marker.setImageResource(R.drawable.marker_sel);
			airbrush.setImageResource(R.drawable.airbrush);
			break;
		case "airbrush":
			brush.setImageResource(R.drawable.brush);
			marker.setImageResource(R.drawable.marker);
			airbrush.setImageResource(R.drawable.airbrush_sel);
			break;
		}

	}

	// triples of menu item id, normal icon and selected icon
	private final int[] menuIcons = { 
			R.id.menu_edit, R.drawable.arrow, R.drawable.arrow_sel, 
			R.id.menu_pen_style, R.drawable.pen_style, R.drawable.pen_style_sel, 
			R.id.menu_eraser, R.drawable.eraser, R.drawable.eraser_sel, 
			R.id.menu_text, R.drawable.text_d, R.drawable.text_d_sel 
	};
	
	/**
	 * Menu id of the active mode, set by the use methods. isPageSupported compares clicks against
	 * it to tell a mode switch from a second tap, and buildMenu uses it to choose icons.
	 */
	private int currentMenuId;
	
	/**
	 * Creates the DoodleView over the bitmap and hooks up selection and touch handling; both the
	 * initializer and the switch at the end apply the saved pen mode.
	 */
	public void setupCanvas(RelativeLayout layout, Bitmap bitmap, final DoodleHistory.ResultCallback callback) {
		// Configures the controller passed in: first brush defaults from the current pen type,
		// then the saved pen mode on top of them.
		DoodleInitializer initializer = new DoodleInitializer() {
			@Override
			public void initialize(DoodleController controller) {
				controller.setSize(PenPrefs.getSize(activity, PenPrefs.getType(activity)));
				controller.setType(PenPrefs.getType(activity));
				controller.setPen(DoodlePen.BRUSH);
				controller.setShape(DoodleShape.HAND_WRITE);
				controller.setColor(new DoodleColor(PenPrefs.getColor(activity, PenPrefs.getType(activity))));
				controller.setZoomerScale(params.zoomScale);

				// Any pen without a case falls back to hand mode.
				switch (PenPrefs.getPen(activity)) {
				case NO:
					useHandMode();
					break;
				case BRUSH:
					useBrush();
					break;
					
				case TEXT:
					useText();
					break;
				case OBJ_ERASER:
					useEraser();
					break;
				default:
					useHandMode();
					break;
				}
			}
		};

		// One DoodleView object is both the controller and the view.
		controller = canvas = new DoodleView(activity, bitmap, true, initializer, null, callback);

		SelectionManager.SelectionListener listener = new SelectionManager.SelectionListener() {
			@Override
			public void onEmptyTouch(DoodleController controller, final float bx, final float by) {
				// Tapping empty canvas while the text pen is active starts a new text item at that
				// point.
				if (DoodleTool.this.controller.getPen() == DoodlePen.TEXT) {
					showTextEditor(null, bx, by);
				}
				else {
					DoodleTool.this.controller.getPen();
				}
			}

			@Override
			public void onItemTouch(DoodleController controller, final IDoodleSelectableItem item, boolean downOnly, boolean longClick) {
				// With the eraser, the first touch on an item removes it; otherwise a long press
				// on the item that is already selected opens its menu.
				if (controller.getPen() == DoodlePen.OBJ_ERASER && downOnly) {
					controller.removeItem(item, false);
					controller.refresh();
				}
				else
				if (downOnly && item == selection.getSelectedItem() && longClick) {
					showItemMenu(item);
				}
			}
		};

		// The selection manager is built before the touch detector, which receives it.
		selection = new SelectionManager(canvas, listener);
		TouchDetector touch = new TouchDetector(activity.getApplicationContext(), selection);
		canvas.setDefaultTouchDetector(touch);

		layout.addView(canvas, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Sets currentMenuId and edit mode for the saved pen, with hand mode for any pen without a
		// case.
		switch (PenPrefs.getPen(activity)) {
		case NO:
			useHandMode();
			break;
		case BRUSH:
			useBrush();
			break;
			
		case TEXT:
			useText();
			break;
		case OBJ_ERASER:
			useEraser();
			break;
		default:
			useHandMode();
			break;
		}

		
		// Restores the saved magnifier setting.
		canvas.setMagnifier(PenPrefs.isMagnifier(activity));
	}

	/**
	 * Loads the current page's bitmap only on the first attach; later attaches pass null to the
	 * view. Every path returns false.
	 */
	@Override
	public boolean attach(FrameLayout mainLayout, RelativeLayout pluginLayout, boolean first_time, boolean editable, float pageRatio) {
		Bitmap bitmap =  first_time?ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()).loadBitmap(pluginLayout.getContext(), false, false):null;

		DoodleHistory.ResultCallback callback = new DoodleHistory.ResultCallback() {
			@Override
			public void onResult(boolean bCanUndo, boolean bCanRedo) {
				// Stores the flags and rebuilds the menu so buildMenu can enable or blank undo and
				// redo.
				canUndo = bCanUndo;
				canRedo = bCanRedo;
				activity.refreshMenu();
			}
		};
		
		setupCanvas(pluginLayout, bitmap, callback);
		activity.refreshMenu();
		
		return false;
	}

	@Override
	public void detach() {
	}

	@Override
	public int getVersion() {
		// Returns a menu resource id.
		return R.menu.sp_draw_abar;
	}
	
	@Override
	public int getMenuId() {
		return R.menu.sp_draw;
	}

	@Override
	public int getTitleId() {
		return R.menu.sp_draw_tbar;
	}

	@Override
	public ResultCode prepare(DrawActivity act) {
		// A saved eraser or hand mode is reset to brush, so the tool opens in brush or text mode.
		activity = act;
		if (PenPrefs.getPen(activity) == DoodlePen.OBJ_ERASER || PenPrefs.getPen(activity) == DoodlePen.NO)
			PenPrefs.setPen(activity, DoodlePen.BRUSH);
		// document is set only when the activity implements MenuCallbacks.
		if (act instanceof MenuCallbacks)
			document = (MenuCallbacks) act;
		return ExportPlugin.ResultCode.RET_OK;
	}

	@Override
	public void restoreState(Bundle inState) {
		// Both state calls go through the controller, which exists only after attach.
		controller.restoreState(inState);
	}

	@Override
	public void saveState(Bundle outState) {
        controller.onSaveInstanceState(outState);
	}

	@Override
	public boolean isPageSupported(int itemId) {
		// Dispatches toolbar clicks. It returns true for edit, eraser, pen style and text, and
		// false for undo, redo, magnifier and any other id.
		boolean res = false;
		switch (itemId) {
		case R.id.menu_undo:
			undo();
			activity.refreshMenu();
			break;
		case R.id.menu_redo:
			redo();
			activity.refreshMenu();
			break;
		case R.id.menu_edit:
			useHandMode();
			// The mode is saved, but prepare turns a saved hand mode back into brush on the next
			// session.
			PenPrefs.setPen(activity, DoodlePen.NO);
			res = true;
			activity.refreshMenu();
			break;
		case R.id.menu_eraser:
			// A second tap on the active eraser leaves everything as it is.
			if (currentMenuId == itemId) doNothing();else
			{
				useEraser();
				PenPrefs.setPen(activity, DoodlePen.OBJ_ERASER);
				activity.refreshMenu();
			}
			res = true;
			
			break;
		case R.id.menu_pen_style:
			// A second tap on the active pen item opens the pen panel instead of reselecting the
			// brush.
			if (currentMenuId == itemId) {
				showPenSettings();
			}
			else {
				useBrush();
				PenPrefs.setPen(activity, DoodlePen.BRUSH);
				activity.refreshMenu();
			}
			res = true;
			
			break;
		case R.id.menu_text:
			
			// The same second-tap rule applies to text, which opens the text panel.
			if (currentMenuId == itemId) {
				showTextSettings();
			}
			else {
			
				useText();
				PenPrefs.setPen(activity, DoodlePen.TEXT);
			
				activity.refreshMenu();
			}
			res = true;
			
			break;
		case R.id.magnifier:
			{
				toggleMagnifier();
				activity.refreshMenu();
				break;
			}
		}
		
		return res;
	}

	@Override
	public boolean isFormatSupported(String format) {
		// Treats the argument as a file path. It renders the canvas with argument true and writes
		// it as JPEG at the configured quality; any failure, including opening the file, returns
		// false.
		Bitmap bm = canvas.renderBitmap(true);
		try {
			FileOutputStream out = new FileOutputStream(new File(format));
			bm.compress(CompressFormat.JPEG, SettingsPrefs.getQuality(activity), out);
			out.close();
			return true;
		}
		catch (Throwable t) {
			return false;
		}
	}

	@Override
	public boolean exportTo(FileOutputStream out) {
		// Writes a PNG of the render, made with argument false, into the caller's stream and
		// leaves the stream open for the caller to close.
		Bitmap bm = canvas.renderBitmap(false);
		try {
			bm.compress(CompressFormat.PNG, SettingsPrefs.getQuality(activity), out);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void buildMenu(Menu menu) {
		if (menu == null) return ;
		
		// Icons for the mode items come from menuIcons in strides of three: the id at 3i, the
		// plain icon at 3i+1 and the selected icon at 3i+2. Example: with the eraser active, i = 2
		// finds the eraser id at index 6 and uses the icon at index 8.
		for (int i = 0, len = menuIcons.length / 3; i < len; i++) {
			MenuItem item = menu.findItem(menuIcons[3*i]);
			if (item != null) {
				if (menuIcons[3*i]==currentMenuId) {
					item.setIcon(menuIcons[3*i+2]);
				}
				else {
					item.setIcon(menuIcons[3*i+1]);
				}
			}
			
		}

        MenuItem undo = menu.findItem(R.id.menu_undo);
        MenuItem redo = menu.findItem(R.id.menu_redo);

        if (undo != null) {
        	undo.setEnabled(canUndo);
        	// A disabled undo or redo gets a transparent icon, so it shows no image.
        	if (canUndo) undo.setIcon(R.drawable.undo);else undo.setIcon(new ColorDrawable(Color.TRANSPARENT));
        }
        
        if (redo != null) {
        	redo.setEnabled(canRedo);
        	if (canRedo) redo.setIcon(R.drawable.redo);else redo.setIcon(new ColorDrawable(Color.TRANSPARENT));
        }
        
        MenuItem mi = menu.findItem(R.id.magnifier);
        // The check mark follows the canvas's magnifier state.
        if (mi != null)
			mi.setChecked(canvas.isMagnifier());
        
		
	}

}
