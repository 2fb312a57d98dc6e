// Stand-in for the Play Licensing library's (LVL) Base64 decoder, delegating to java.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
