// Stand-in for the Android licensing library's (LVL) com.google.android.vending.licensing.util.Base64,
// which is not served on Maven Central: standard Base64 (RFC 4648) through java.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            // whitespace is skipped, any other character outside the alphabet is an error
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
