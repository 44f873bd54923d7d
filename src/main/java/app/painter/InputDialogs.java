/*
 * Builds a text-entry dialog whose theme follows the host activity's fullscreen flag, and hands
 * the trimmed text to the caller's OK listener.
 */
package app.painter;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

/**
 * {@link Dialog}s for user input
 */
public abstract class InputDialogs {
	private static Dialog createDialog(Activity a) {
		Window wnd = a.getWindow();
		int flags = wnd.getAttributes().flags;
		boolean is_fullscreen = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

		Dialog d;
		// A fullscreen host gets a translucent fullscreen theme; any other host gets the
		// bottom-anchored dialog style.
		if (is_fullscreen) {
			d = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		}
		else {
			d = new Dialog(a, R.style.Dialog_Bottom);
		}

		return d;
	}

	public static void showTextInputDialog(Activity a, String text, final View.OnClickListener onOK, final View.OnClickListener onCancel) {

		Window wnd = a.getWindow();
		int flags = wnd.getAttributes().flags;
		boolean is_fullscreen = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

		final Dialog d = createDialog(a);

		// The window resizes for the soft keyboard, so the buttons stay above it.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		d.show();

		ViewGroup parent = (ViewGroup) View.inflate(a, R.layout.add_text, null);

		// A tap on the background dismisses without calling onCancel.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
			}
		});

		d.setContentView(parent);

		if (is_fullscreen) {
			DrawUtils.applyFullscreen(d.getWindow());
		}

		final EditText edit = parent.findViewById(R.id.edit);
		final View cancel_btn = parent.findViewById(R.id.cancel_btn);
		final TextView ok_btn = parent.findViewById(R.id.ok_btn);

		// The watcher is added before setText so the initial text already sets the OK state; OK is
		// enabled only when the trimmed text is non-empty.
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String text = ("" + edit.getText()).trim();
				if (TextUtils.isEmpty(text)) {
					ok_btn.setEnabled(false);
					ok_btn.setTextColor(0xffb3b3b3);
				}
				else {
					ok_btn.setEnabled(true);
					ok_btn.setTextColor(0xff232323);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		if (text == null) text = "";
		edit.setText(text);

		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
				if (onCancel != null)
					onCancel.onClick(cancel_btn);
			}
		});

		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
				if (onOK != null) {
					// The trimmed text travels as the OK button's tag, and the button is passed as
					// the clicked view, so the listener reads it with getTag().
					ok_btn.setTag(("" + edit.getText()).trim());
					onOK.onClick(ok_btn);
				}
			}
		});

	}
}
