/*
 * Finishes the two-step language choice: on OK it saves the target index and starts the
 * translation. Both static indices of TranslationDialogs are mapped to language codes through the
 * list kept by the source listener.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;

class TargetLanguageClickListener implements DialogInterface.OnClickListener {
    final SourceLanguageClickListener source;

    TargetLanguageClickListener(SourceLanguageClickListener source2) {
        source = source2;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        SettingsPrefs.setTranslateTo(source.activity, TranslationDialogs.targetLanguageIndex);
        // The display names and language codes share length and order, so a radio index picks the
        // matching code.
        TranslationDialogs.translateText(source.activity, (String)source.languages.get(TranslationDialogs.sourceLanguageIndex), (String)source.languages.get(TranslationDialogs.targetLanguageIndex), source.text);
    }
}
