// Stand-in for ML Kit's RemoteModelManager (in the served com.google.mlkit:common, whose own class
// this one replaces: it needs the ML Kit context and the translate library's registration, which
// can't start here). Lists the translation models on the device: the languages of the installed
// Apertium pairs (the translate stand-in's Translator.installedModels).
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translator;

import java.util.Collections;
import java.util.Set;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static synchronized RemoteModelManager getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T extends RemoteModel> Task<Set<T>> getDownloadedModels(Class<T> type) {
        if (type == TranslateRemoteModel.class) return Tasks.forResult((Set<T>) Translator.installedModels());
        return Tasks.forResult(Collections.emptySet());
    }
}
