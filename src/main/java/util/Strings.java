package util;

/**
 * Each call returns a new builder that the caller goes on appending to.
 */
public final class Strings {
    /** Starts a message as prefix + value + suffix. */
    public static StringBuilder builder(int value, String prefix, String suffix) {
        // A null prefix throws here; a null suffix is appended as the text "null".
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
