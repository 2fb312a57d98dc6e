package com.belrebex.framework;

import com.belrebex.nativeframework.FeralAssetPacksHandlerInterface;

/**
 * Hands a found pack's files to native code: a signed pack its .pack.sig and .pack, otherwise its
 * manifest (given as the pack path). A pack native code accepts becomes ready. Without paths the
 * pack is only resolved; either way the loader is told the pack is complete.
 */
public final class AssetPackLoadTask implements Runnable {
    public final AssetPackLoader loader;
    public final String pack;
    public final boolean signed;
    public final String sigPath;
    public final String packPath;
    public final long sigOffset;
    public final long packOffset;
    public final long sigSize;
    public final long packSize;

    public AssetPackLoadTask(AssetPackLoader loader, String pack, boolean signed, String sigPath, String packPath, long sigOffset, long packOffset, long sigSize, long packSize) {
        this.loader = loader;
        this.pack = pack;
        this.signed = signed;
        this.sigPath = sigPath;
        this.packPath = packPath;
        this.sigOffset = sigOffset;
        this.packOffset = packOffset;
        this.sigSize = sigSize;
        this.packSize = packSize;
    }

    @Override
    public final void run() {
        // Without packPath native code is not called at all; the && short-circuits.
        if (packPath != null && FeralAssetPacksHandlerInterface.nativeLoadAssetPack(pack, signed, sigPath, packPath, sigOffset, packOffset, sigSize, packSize)) {
            // readyPacks is updated under loader.lock.
            synchronized (loader.lock) {
                loader.readyPacks.add(pack);
            }
        }
        // Called even when loading fails or is skipped, so every pack is marked complete.
        loader.markPackComplete(pack);
    }
}
