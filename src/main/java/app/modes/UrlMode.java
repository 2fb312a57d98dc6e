/*
 * Two flags that UrlModeSets combines into EnumSets.
 */
package app.modes;

public enum UrlMode {
    DROP_FRAGMENT,
    NORMALIZE;
}
