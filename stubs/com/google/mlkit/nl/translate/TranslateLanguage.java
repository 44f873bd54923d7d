// Stand-in for ML Kit translate (com.google.mlkit:translate, not served here): the language codes.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

public class TranslateLanguage {
    private static final List<String> LANGUAGES = Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
            "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
            "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
            "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh");

    public static List<String> getAllLanguages() {
        return LANGUAGES;
    }

    /** The supported code for a BCP-47 tag ("en-US" gives "en"), or null when it is not supported. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String code = tag.split("[-_]")[0].toLowerCase(java.util.Locale.ROOT);
        if (code.equals("iw")) code = "he";
        return LANGUAGES.contains(code) ? code : null;
    }
}
