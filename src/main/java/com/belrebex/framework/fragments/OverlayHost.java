/*
 * Marker type with no members, used to type the host of a text input dialog.
 */
package com.belrebex.framework.fragments;

public interface OverlayHost
{
}
