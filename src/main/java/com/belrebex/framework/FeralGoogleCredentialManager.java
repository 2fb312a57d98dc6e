package com.belrebex.framework;

import android.content.Context;

import com.belrebex.nativeframework.FeralGoogleCredentialManagerInterface;

import credentials.CredentialStore;

/**
 * Saved sign-in credentials and Google sign-in for the engine; each request answers through its
 * native callback.
 */
public final class FeralGoogleCredentialManager extends FeralGoogleCredentialManagerInterface {
    /**
     * One store per manager, built from the given context.
     */
    private final CredentialStore store;

    public FeralGoogleCredentialManager(Context context) {
        super(0);
        this.store = CredentialStore.create(context);
    }

    @Override
    public void requestCredentials() {
        String[] saved = store.getPassword();
        if (saved != null) {
            // A null answer from the store reports failure with null fields.
            nativeCredentialsRequestCallback(true, saved[0], saved[1]);
        } else {
            nativeCredentialsRequestCallback(false, null, null);
        }
    }

    @Override
    public void createOrUpdateCredentials(String userId, String password) {
        // No native callback answers this call, unlike the two requests.
        store.savePassword(userId, password);
    }

    @Override
    public void clearCredentialState() {
        store.clearCredentialState();
    }

    @Override
    public void signInWithGoogle() {
        String token = store.getGoogleIdToken();
        // A null token reports failure and passes null as the token.
        nativeSignInWithGoogleCallback(token != null, token);
    }
}
