// Stand-in for Play Asset Delivery's AssetPackManager. Packs are served from the local folder named by the system
// property "assetpacks.dir": a pack is the sub-folder of that name. fetch() "downloads" a present pack in place,
// reporting its states and byte counts (computed from the pack's files) to the registered listeners on the main
// thread; a pack missing there fails with PACK_UNAVAILABLE. Fetched packs are installed for the rest of the process.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AssetPackManager {
    static final int PENDING = 1, DOWNLOADING = 2, TRANSFERRING = 3, COMPLETED = 4, FAILED = 5;
    static final int PACK_UNAVAILABLE = -2;

    final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Set<String> installed = new HashSet<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    /** The pack's files in the packs folder, or null when the pack is not there. */
    private static List<File> packFiles(String pack) {
        String dir = System.getProperty("assetpacks.dir", "");
        File root = new File(dir, pack);
        if (dir.isEmpty() || pack.isEmpty() || !root.isDirectory())
            return null;
        List<File> files = new ArrayList<>();
        collect(root, files);
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                collect(child, out);
            else
                out.add(child);
        }
    }

    public synchronized void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public synchronized AssetPackLocation getPackLocation(String pack) {
        return installed.contains(pack) ? new AssetPackLocation() : null;
    }

    public synchronized AssetLocation getAssetLocation(String pack, String assetPath) {
        if (!installed.contains(pack))
            return null;
        File file = new File(new File(System.getProperty("assetpacks.dir", ""), pack), assetPath);
        return file.isFile() ? new AssetLocation(file.getAbsolutePath(), 0L, file.length()) : null;
    }

    public synchronized Task<AssetPackStates> fetch(List<String> packs) {
        TaskCompletionSource<AssetPackStates> source = new TaskCompletionSource<>();
        List<List<File>> found = new ArrayList<>();
        long total = 0L;
        String missing = null;
        for (String pack : packs) {
            List<File> files = packFiles(pack);
            found.add(files);
            if (files == null)
                missing = pack;
            else
                for (File file : files)
                    total += file.length();
        }
        // The request is answered first, as Play answers it when it accepts the request.
        final String unavailable = missing;
        final long requested = total;
        handler.post(() -> {
            if (unavailable != null)
                source.setException(new IOException("Asset pack unavailable: " + unavailable));
            else
                source.setResult(new AssetPackStates(requested));
        });
        for (int i = 0; i < packs.size(); i++) {
            String pack = packs.get(i);
            List<File> files = found.get(i);
            if (files == null) {
                report(pack, new AssetPackState(pack, FAILED, PACK_UNAVAILABLE, 0L, 0L, 0), null);
                continue;
            }
            long packTotal = 0L;
            for (File file : files)
                packTotal += file.length();
            report(pack, new AssetPackState(pack, PENDING, 0, 0L, packTotal, 0), null);
            long done = 0L;
            for (File file : files) {
                done += file.length();
                report(pack, new AssetPackState(pack, DOWNLOADING, 0, done, packTotal, 0), null);
            }
            report(pack, new AssetPackState(pack, TRANSFERRING, 0, packTotal, packTotal, 0), null);
            report(pack, new AssetPackState(pack, COMPLETED, 0, packTotal, packTotal, 100), pack);
        }
        return source.getTask();
    }

    /** Queues one state update for the listeners; a non-null install marks the pack installed first. */
    private void report(String pack, AssetPackState state, String install) {
        handler.postAtTime(() -> {
            List<AssetPackStateUpdateListener> targets;
            synchronized (this) {
                if (install != null)
                    installed.add(install);
                targets = new ArrayList<>(listeners);
            }
            for (AssetPackStateUpdateListener listener : targets)
                listener.onStateUpdate(state);
        }, pack.intern(), SystemClock.uptimeMillis());
    }

    /** Drops the queued updates of packs still being fetched; installed packs stay installed. */
    public synchronized AssetPackStates cancel(List<String> packs) {
        long total = 0L;
        for (String pack : packs) {
            handler.removeCallbacksAndMessages(pack.intern());
            List<File> files = installed.contains(pack) ? null : packFiles(pack);
            if (files != null)
                for (File file : files)
                    total += file.length();
        }
        return new AssetPackStates(total);
    }

    /** No pack here ever waits for the user's consent, so nothing is confirmed. */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        handler.post(() -> source.setResult(Activity.RESULT_CANCELED));
        return source.getTask();
    }
}
