/*
 * Exposes DEFAULT_MODE as 0 and, when the class loads, builds every combination of the two UrlMode
 * flags.
 */
package app.modes;

import java.util.EnumSet;

public abstract class UrlModeSets {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        EnumSet.noneOf(UrlMode.class);
        EnumSet.of(UrlMode.DROP_FRAGMENT);
        EnumSet.of(UrlMode.NORMALIZE);
        EnumSet.of(UrlMode.DROP_FRAGMENT, UrlMode.NORMALIZE);
    }
}
