// Stand-in for the Play Licensing library's (LVL) ValidationException: a stored value that does not unobfuscate.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
