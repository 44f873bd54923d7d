// Stand-in for ML Kit translate's Translation entry point (not served here).
package com.google.mlkit.nl.translate;

public class Translation {
    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
