// Stand-in for the Play Licensing library's (LVL) Base64DecoderException: thrown for text that is not Base64.
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
