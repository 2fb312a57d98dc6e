// Stand-in for Play Asset Delivery's AssetPackManagerFactory: one AssetPackManager per application.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    private AssetPackManagerFactory() {}

    public static synchronized AssetPackManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new AssetPackManager(app);
        return instance;
    }
}
