// Stand-in for Play Asset Delivery's AssetPackLocation: the on-device place of an installed pack.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    AssetPackLocation() {}
}
