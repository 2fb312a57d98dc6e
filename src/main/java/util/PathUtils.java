package util;

/**
 * String joins for paths and URLs.
 */
public final class PathUtils {
    /**
     * Appends to the builder without clearing it, so any existing contents lead the result.
     */
    public static String joinWith(StringBuilder sb, String a, String sep, String b) {
        return sb.append(a).append(sep).append(b).toString();
    }

    public static String concat(StringBuilder sb, String a, String sep, String b) {
        return sb.append(a).append(sep).append(b).toString();
    }

    public static String join(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /**
     * No separator is trimmed, so "a/" with "/" gives "a//b".
     */
    public static String joinPath(String a, String sep, String b) {
        return a + sep + b;
    }

    public static String appendSuffix(String path, String ext) {
        return path + ext;
    }

    /**
     * Plain concatenation; b must start with any separator it needs.
     */
    public static String buildUrl(String a, String b) {
        return a + b;
    }
}
