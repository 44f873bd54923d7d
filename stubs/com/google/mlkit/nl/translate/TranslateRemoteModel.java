// Stand-in for ML Kit translate's TranslateRemoteModel (not served here): the model of one language.
package com.google.mlkit.nl.translate;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.ModelType;

public class TranslateRemoteModel extends RemoteModel {
    private final String language;

    TranslateRemoteModel(String language) {
        super(language, null, ModelType.TRANSLATE);
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
