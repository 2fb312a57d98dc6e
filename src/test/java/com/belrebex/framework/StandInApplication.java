package com.belrebex.framework;

import android.app.Application;
import keystore.AndroidKeyStoreProvider;

/** The run's and the tests' application (robolectric.properties): registers the AndroidKeyStore stand-in that Robolectric lacks. */
public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Installed in onCreate, which runs before any activity is created.
        AndroidKeyStoreProvider.install();
    }
}
