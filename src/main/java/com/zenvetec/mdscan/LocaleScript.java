/*
 * Maps a Locale to a four-letter script code in three steps. A script named on the locale wins,
 * then a switch covers languages with their own script, then the three lists below are checked.
 * Any language left over gets "Latn".
 */
package com.zenvetec.mdscan;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The writing system (ISO 15924 code) of a locale, which decides the default OCR engine. */
public abstract class LocaleScript {

    /**
     * These lists are only checked after the switch, and only for languages it does not name.
     */
    private static final List<String> CYRILLIC = Arrays.asList("ru", "uk", "be", "bg", "sr", "mk", "kk", "ky", "tg", "mn", "ba", "tt", "cv", "ce");
    private static final List<String> ARABIC = Arrays.asList("ar", "fa", "ur", "ps", "ug", "sd");
    private static final List<String> DEVANAGARI = Arrays.asList("hi", "mr", "ne", "sa", "kok");

    /** The locale's explicit script if it names one, else the usual script of its language; null without a language. */
    public static String getScript(Locale locale) {
        if (locale == null)
            return null;
        // getScript returns "" when no script is set, so "sr-Latn" returns "Latn" here and never
        // reaches the Cyrillic list.
        String script = locale.getScript();
        if (script != null && script.length() > 0)
            return script;
        String language = locale.getLanguage();
        if (language == null || language.length() == 0)
            return null;
        switch (language) {
            case "ja": return "Jpan";
            case "ko": return "Kore";
            case "zh": {
                String country = locale.getCountry();
                // Chinese is split by region: zh-TW, zh-HK and zh-MO give "Hant", and zh-CN or no
                // country gives "Hans".
                return ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) ? "Hant" : "Hans";
            }
            case "el": return "Grek";
            // "iw" is the older Hebrew code that Java's Locale may return in place of "he".
            case "he": case "iw": case "yi": return "Hebr";
            case "hy": return "Armn";
            case "ka": return "Geor";
            case "th": return "Thai";
            case "lo": return "Laoo";
            case "km": return "Khmr";
            case "my": return "Mymr";
            case "am": case "ti": return "Ethi";
            case "bn": case "as": return "Beng";
            case "gu": return "Gujr";
            case "pa": return "Guru";
            case "ta": return "Taml";
            case "te": return "Telu";
            case "kn": return "Knda";
            case "ml": return "Mlym";
            case "si": return "Sinh";
            case "or": return "Orya";
            default:
                break;
        }
        if (CYRILLIC.contains(language))
            return "Cyrl";
        if (ARABIC.contains(language))
            return "Arab";
        if (DEVANAGARI.contains(language))
            return "Deva";
        return "Latn";
    }
}
