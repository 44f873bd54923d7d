/*
 * Handles OK in the source-language dialog: it saves the chosen source index, then opens the
 * target-language dialog, whose OK is handled by TargetLanguageClickListener. The chosen indices
 * travel through the static fields of TranslationDialogs. This object keeps the activity, display
 * names, language codes and text for that next step.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvetec.mdscanlite.R;

import java.util.List;

class SourceLanguageClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final CharSequence[] list;
    final List languages;
    final String text;

    SourceLanguageClickListener(Activity activity2, CharSequence[] list2, List languages2, String text2) {
        activity = activity2;
        list = list2;
        languages = languages2;
        text = text2;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // sourceLanguageIndex already holds the last radio choice, set by the list listener in
        // showTranslateDialog; the button argument is not used.
        SettingsPrefs.setTranslateFrom(activity, TranslationDialogs.sourceLanguageIndex);

        AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
        builder2.setTitle(R.string.sel_taget_language);

        TranslationDialogs.targetLanguageIndex = SettingsPrefs.getTranslateTo(activity);
        // The saved target index is clamped to the list; e.g. a stored 60 with 50 names, or a
        // stored -1, becomes 0, the first entry.
        if (TranslationDialogs.targetLanguageIndex >= list.length) TranslationDialogs.targetLanguageIndex = 0;
        if (TranslationDialogs.targetLanguageIndex < 0) TranslationDialogs.targetLanguageIndex = 0;

        builder2.setSingleChoiceItems(list, TranslationDialogs.targetLanguageIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TranslationDialogs.targetLanguageIndex = which;
            }
        });

        // Passing this lets the next listener reach the activity, language codes and text.
        builder2.setPositiveButton(android.R.string.ok, new TargetLanguageClickListener(this));
        builder2.show();
    }
}
