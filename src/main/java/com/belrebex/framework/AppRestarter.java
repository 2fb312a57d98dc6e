/*
 * Declares a single hook, restartApp, that implementers provide for restarting.
 */
package com.belrebex.framework;

public interface AppRestarter {
    void restartApp();
}
