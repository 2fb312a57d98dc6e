/*
 * Holds the attribute id arrays that styled-attribute lookups read; each array's order sets the
 * index at which a value comes back in the resulting TypedArray, so entries must not be reordered.
 */
package com.belrebex.framework;

// Styleable attribute id arrays
public abstract class AttributeIds {
    public static final int[] buttonStyleAttrs = {2130969109};
    public static final int[] dialogAttrs = {2130969123, 2130969124};
    public static final int[] themeAttrs = {16842964};
    public static final int[] spinnerAttrs = {2130969237};
    public static final int[] viewAttrs = {16842994, 16843062, 2130968616, 2130968985, 2130969097, 2130969098, 2130969099,
            2130969100, 2130969113, 2130969235, 2130969236, 2130969239, 2130969240};
}
