// Stand-in for Play Asset Delivery's AssetPackStateUpdateListener: receives AssetPackState updates.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(Object state);
}
