// Stand-in for the Play Games Services v2 SDK entry point (com.google.android.gms.games.PlayGamesSdk).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        // Nothing to set up: the stand-in keeps its state in memory.
    }
}
