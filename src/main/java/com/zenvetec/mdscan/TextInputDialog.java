/*
 * Shows a full-window translucent dialog for editing text, with OK enabled only while the trimmed
 * text is non-empty. OK dismisses the dialog and passes the trimmed text to onOkClick through the
 * OK button's tag. Cancel dismisses and calls onCancelClick, and tapping the backdrop dismisses
 * without calling either.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

public abstract class TextInputDialog {

    public static void showTextInputDialog(Activity activity, String text, View.OnClickListener onOkClick, View.OnClickListener onCancelClick) {

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the layout is resized
        // instead of covered.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();

        ViewGroup content = (ViewGroup) View.inflate(activity, R.layout.add_text, null);

        final EditText editText;
        final TextView cancelButton;
        final TextView okButton;

        // Clicking outside the input area closes the dialog
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(content);

        editText = (EditText) content.findViewById(R.id.edit);
        cancelButton = (TextView) content.findViewById(R.id.cancel_btn);
        okButton = (TextView) content.findViewById(R.id.ok_btn);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Whitespace-only text counts as empty; grey text marks the disabled button and
                // near-black the enabled one.
                if (TextUtils.isEmpty(("" + editText.getText()).trim()))
                {
                    okButton.setEnabled(false);
                    okButton.setTextColor(0xffB3B3B3);
                } else{
                    okButton.setEnabled(true);
                    okButton.setTextColor(0xff232323);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Set after the watcher is attached so the watcher runs and gives OK its initial state;
        // null becomes empty, leaving OK disabled.
        editText.setText(text == null ? "" : text);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onCancelClick != null)
                    onCancelClick.onClick(cancelButton);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onOkClick != null) {
                    // The listener reads the trimmed text back with getTag(); the tag is set only
                    // when onOkClick is present.
                    okButton.setTag(("" + editText.getText()).trim());
                    onOkClick.onClick(okButton);
                }
            }
        });
    }
}
