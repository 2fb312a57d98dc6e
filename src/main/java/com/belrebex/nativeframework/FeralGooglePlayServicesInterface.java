package com.belrebex.nativeframework;

import com.google.android.gms.auth.api.identity.AuthorizationResult;

/**
 * Abstract queries on sign-in state and Drive access, implemented by a subclass.
 */
public abstract class FeralGooglePlayServicesInterface
{
    public FeralGooglePlayServicesInterface() {}

    public abstract String getAccountID();
    public abstract AuthorizationResult getAuthorizationData();
    public abstract boolean hasDriveAccess();
    public abstract boolean isConnected();

    /**
     * The int argument is ignored.
     */
    public FeralGooglePlayServicesInterface(int i) {}
}
