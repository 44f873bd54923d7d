// Stand-in for the Android licensing library's (LVL) Base64DecoderException (not served on Maven Central).
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String s) {
        super(s);
    }
}
