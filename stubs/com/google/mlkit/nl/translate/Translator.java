// Stand-in for ML Kit translate's Translator (not served here). An on-device engine whose models
// can't be had: the model download and the translation fail with MlKitException UNAVAILABLE.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;

import java.io.Closeable;

public class Translator implements Closeable {
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return Tasks.forException(new MlKitException("No translation model for "
                + options.sourceLanguage + " -> " + options.targetLanguage, MlKitException.UNAVAILABLE));
    }

    public Task<String> translate(String text) {
        return Tasks.forException(new MlKitException("Translation engine not available", MlKitException.UNAVAILABLE));
    }

    @Override
    public void close() {
    }
}
