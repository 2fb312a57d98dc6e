/*
 * Completion handler for two kinds of task, picked by constructor. For an asset pack fetch, the
 * result adds to AssetPackLoader.totalBytesEstimate; for a cloud drive sync, it clears the
 * manager's busy flag and reports the outcome to native code.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FetchCompleteListener implements OnCompleteListener {
    public final int kind;
    public final Object owner;
    public FetchCompleteListener(AssetPackLoader assetPackLoader, String packName) {
        this.kind = 0;
        this.owner = assetPackLoader;
    }
    public FetchCompleteListener(CloudDriveManager cloudDriveManager) {
        this.kind = 1;
        this.owner = cloudDriveManager;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                AssetPackLoader assetPackLoader = (AssetPackLoader)owner;
                try {
                    // getResult throws when the fetch failed; the exception is swallowed and the
                    // estimate stays unchanged.
                    AssetPackStates assetPackStates = (AssetPackStates)task.getResult();
                    assetPackLoader.totalBytesEstimate += assetPackStates.totalBytes();
                } catch (Exception ignored) {
                }
                return;
            default:
                CloudDriveManager cloudDriveManager = (CloudDriveManager)this.owner;
                cloudDriveManager.busy.set(false);
                AtomicBoolean failed = cloudDriveManager.failed;
                // Success is the inverse of failed; after a successful sync the manager's enabled
                // flag is cleared.
                cloudDriveManager.nativeSyncCompleteCallback(!failed.get());
                if (!failed.get())
                    cloudDriveManager.enabled = false;
                return;
        }
    }
}
