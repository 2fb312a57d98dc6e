/*
 * Declares two native callbacks that pass authentication results, user details or a token to
 * native code. It also declares four abstract operations a subclass must supply. Three of them may
 * throw PackageManager.NameNotFoundException, and signInWithGoogle may also throw JSONException.
 */
package com.belrebex.nativeframework;

import android.content.pm.PackageManager;

import org.json.JSONException;

public abstract class FeralGoogleCredentialManagerInterface
{
    public FeralGoogleCredentialManagerInterface() {}

    public static native void nativeCredentialsRequestCallback(boolean authenticated, String userId, String password);
    public static native void nativeSignInWithGoogleCallback(boolean authenticated, String googleToken);

    public abstract void clearCredentialState() throws PackageManager.NameNotFoundException;
    public abstract void createOrUpdateCredentials(String userId, String password) throws PackageManager.NameNotFoundException;
    public abstract void requestCredentials();
    public abstract void signInWithGoogle() throws PackageManager.NameNotFoundException, JSONException;

    public FeralGoogleCredentialManagerInterface(int i) {}
}
