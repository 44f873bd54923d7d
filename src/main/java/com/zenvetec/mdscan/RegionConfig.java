/*
 * Maps a locale's country code to one of two shared RegionConfig instances. US, LR and MM give
 * usRegion, and all other codes give defaultRegion.
 */
package com.zenvetec.mdscan;

import java.util.Locale;

public class RegionConfig {

    public static RegionConfig getCurrent() {
        Locale locale = Locale.getDefault();
        return forLocale(locale);
    }

    public static RegionConfig forLocale(Locale locale) {
        // Upper-casing lets "us" match the same case as "US".
        String country = locale.getCountry().toUpperCase();

        switch (country) {
            case "US":
            case "LR": // Liberia
            case "MM": // Myanmar
                return usRegion;

            default:
                return defaultRegion;
        }
    }

    /**
     * Each call returns one of these two objects, so callers can compare results by identity.
     */
    public static RegionConfig usRegion = new RegionConfig();
    public static RegionConfig defaultRegion = new RegionConfig();

}
