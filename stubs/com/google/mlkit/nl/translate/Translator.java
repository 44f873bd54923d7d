// Stand-in for ML Kit translate's Translator (not served here). Hands on to Debian's Apertium
// (package apertium and its language pairs, such as apertium-eng-spa): a pair is on the device
// when Apertium's mode file for it is installed; the model download succeeds for such a pair and
// fails with MlKitException NOT_FOUND ("no model") for others; translate runs `apertium -u <pair>`.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Translator implements Closeable {
    private static final File MODES = new File("/usr/share/apertium/modes");
    private static final Executor BACKGROUND = Executors.newCachedThreadPool();
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    /** Apertium's name of the pair, such as "eng-spa" for "en" to "es". */
    private String pair() {
        return new Locale(options.sourceLanguage).getISO3Language() + "-" + new Locale(options.targetLanguage).getISO3Language();
    }

    /** The models on the device: the languages of Apertium's installed pairs. */
    public static Set<TranslateRemoteModel> installedModels() {
        Set<TranslateRemoteModel> models = new HashSet<>();
        String[] modes = MODES.list();
        if (modes != null)
            for (String language : TranslateLanguage.getAllLanguages())
                for (String mode : modes)
                    if (mode.matches("(.*-)?" + new Locale(language).getISO3Language() + "(-.*)?\\.mode"))
                        models.add(new TranslateRemoteModel(language));
        return models;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        if (new File(MODES, pair() + ".mode").isFile()) return Tasks.forResult(null);
        return Tasks.forException(new MlKitException("No translation model for "
                + options.sourceLanguage + " -> " + options.targetLanguage, MlKitException.NOT_FOUND));
    }

    public Task<String> translate(String text) {
        return Tasks.call(BACKGROUND, () -> {
            Process apertium = new ProcessBuilder("apertium", "-u", pair()).start();
            try (OutputStream in = apertium.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            String out = new String(apertium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (apertium.waitFor() != 0)
                throw new MlKitException("Apertium failed: " + new String(apertium.getErrorStream().readAllBytes(), StandardCharsets.UTF_8), MlKitException.INTERNAL);
            return out;
        });
    }

    @Override
    public void close() {
    }
}
