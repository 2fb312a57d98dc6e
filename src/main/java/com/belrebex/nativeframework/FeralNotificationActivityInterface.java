package com.belrebex.nativeframework;

import android.app.Activity;

/**
 * An Activity subclass must be declared in the manifest before it can be started.
 */
public abstract class FeralNotificationActivityInterface extends Activity
{
    public FeralNotificationActivityInterface() {}

    /**
     * The int argument is ignored.
     */
    public FeralNotificationActivityInterface(int i) {}
}
