/*
 * Fetches and loads Play Asset Delivery packs and relays their progress to native code and a
 * progress dialog. loadBundle first calls tryLoadFromCache, which submits an AssetPackLoadTask
 * when the pack is already on the device; otherwise the pack is registered and fetched.
 * onStateUpdate, the registered Play listener, then refreshes per-pack figures until the completed
 * status triggers the same load. markPackComplete retires finished packs and closes the dialog
 * once none is pending. The lists and dialog fields are shared across threads and guarded by lock.
 */
package com.belrebex.framework;

import android.content.res.Resources;
import android.os.Handler;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.nativeframework.FeralAssetPacksHandlerInterface;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import app.concurrent.ScheduledExecutor;
import app.support.FolderResolver;
import app.runnables.DispatchRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class AssetPackLoader extends FeralAssetPacksHandlerInterface implements AssetPackStateUpdateListener {
    public final ScheduledExecutor executor = new ScheduledExecutor((ExecutorService) null);
    public final List packNames;
    public final GameActivityBase activity;
    /**
     * Requested packs not yet passed to markPackComplete; loadBundle rejects names already here,
     * so each name appears only once.
     */
    public final ArrayList pendingPacks;
    /**
     * tryLoadFromCache skips the device lookup for names found here, and isFinished reports
     * membership.
     */
    public final ArrayList readyPacks;
    /**
     * Names in request order, never removed; an index here selects the same pack in
     * downloadedBytes, percentages, transferredBytes, statusFlags and totalBytes, which
     * registerPack grows in step.
     */
    public final ArrayList packOrder;
    public final ArrayList downloadedBytes;
    public final ArrayList percentages;
    public final ArrayList transferredBytes;
    public final ArrayList statusFlags;
    public final ArrayList totalBytes;
    /**
     * Guards the lists and dialog fields; because it is a reentrant monitor, loadBundle can call
     * tryLoadFromCache and markPackComplete while holding it.
     */
    public final Object lock = new Object();
    public DialogFactory progressDialog;
    public DialogFactory errorDialog;
    /**
     * Sum of fetch-reported totals added by FetchCompleteListener; when non-zero it is the byte
     * denominator in onStateUpdate.
     */
    public long totalBytesEstimate = 0L;
    public final Handler handler;
    public final DispatchRunnable timeoutRunnable;
    /**
     * Limits Play's confirmation dialog to one request per fetch; loadBundle and the retry path
     * clear it.
     */
    public boolean consentShown = false;
    public long bytesLoaded = 0L;
    public long bytesSnapshot = 0L;
    public float overallProgress = 0.0F;
    public float lastProgress = 0.0F;
    /**
     * Data packs cannot be cancelled and are the only ones that raise the retry-or-quit alert;
     * while one is pending, the progress dialog gets no button text.
     */
    public static boolean isDataPack(String packName) {
        return packName.equals("data_core") || packName.equals("data_support1") || packName.equals("data_support2") || packName.equals("data_support3");
    }
	public final boolean isFinished(String s) {
        synchronized (this.lock) {
            return readyPacks.contains(s);
        }
    }

    /**
     * Returns true when the pack is in readyPacks or a load task was submitted for a copy on the
     * device, and false when the device has none. Whenever no task is submitted, markPackComplete
     * runs, which acts only on a pending name.
     */
    public final boolean tryLoadFromCache(String packName) {
        boolean ready = true;
        boolean resolved = false;
        AssetLocation sigLocation = null;
        AssetLocation packLocation = null;
        AssetLocation manifestLocation = null;
        synchronized (lock) {
            if (!readyPacks.contains(packName)) {
                ready = false;
                AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(activity);
                // A null pack location means the pack is not on the device.
                if (assetPackManager.getPackLocation(packName) != null) {
                    resolved = true;
                    sigLocation = assetPackManager.getAssetLocation(packName, packName + ".pack.sig");
                    packLocation = assetPackManager.getAssetLocation(packName, packName + ".pack");
                    manifestLocation = assetPackManager.getAssetLocation(packName, packName + ".manifest");
                }
            }
        }
        if (resolved) {
            // Signed packs are opened from their signature and data files, otherwise only the manifest is used
            if (sigLocation == null || packLocation == null) {
                // Example: with only the manifest found, the task gets false, the manifest path,
                // offset and size as its data, and zeros for the signature; with no asset found,
                // every path is null and every number zero.
                if (manifestLocation != null) {
                    executor.submit(new AssetPackLoadTask(this, packName, false, null, manifestLocation.path(), 0L, manifestLocation.offset(), 0L, manifestLocation.size()));
                } else {
                    executor.submit(new AssetPackLoadTask(this, packName, false, null, null, 0L, 0L, 0L, 0L));
                }
            } else {
                executor.submit(new AssetPackLoadTask(this, packName, true, sigLocation.path(), packLocation.path(), sigLocation.offset(), packLocation.offset(), sigLocation.size(), packLocation.size()));
            }
            return true;
        } else {
            markPackComplete(packName);
        }
        return ready;
    }

    /**
     * Receives every pack name the game may request; from here on, onStateUpdate gets state
     * changes for any pack.
     */
    public AssetPackLoader(GameActivityBase gameActivityBase, List list) {
        super(0);
        activity = gameActivityBase;
        packNames = list;
        pendingPacks = new ArrayList();
        readyPacks = new ArrayList();
        packOrder = new ArrayList();
        downloadedBytes = new ArrayList();
        percentages = new ArrayList();
        transferredBytes = new ArrayList();
        statusFlags = new ArrayList();
        totalBytes = new ArrayList();
        FeralAssetPacksHandlerInterface.nativeAvailableAssets((String[])list.toArray(new String[0]));
        AssetPackManagerFactory.getInstance(gameActivityBase).registerListener(this);
        // timeoutRunnable runs on the main looper 20000 ms (20 s) after construction unless
        // removed; the retry path in TaskCallbackAdapter reposts it with the same delay.
        handler = new Handler(gameActivityBase.getMainLooper());
        timeoutRunnable = new DispatchRunnable(this, 6);
        handler.postDelayed(timeoutRunnable, 20000L);
    }

    @Override
    public final void cancelLoadBundle(String packName) {
        synchronized (lock) {
            if (packName != null)
                if (!packName.isEmpty() && !isDataPack(packName) && pendingPacks.contains(packName)) {
                    AssetPackManagerFactory.getInstance(activity).cancel(Collections.singletonList(packName));
                    executor.submit(new AssetPackLoadTask(this, packName, false, null, null, 0L, 0L, 0L, 0L));
                }
        }
    }

    /**
     * A pending name is removed, reported complete to native code and shown as fully downloaded;
     * other names are ignored, so repeat calls do nothing. A null name only forces the final
     * check, and once nothing is pending the progress dialog is dismissed.
     */
    public final void markPackComplete(String packName) {
        boolean allDone = false;
        synchronized (lock) {
            if (packName == null) {
                allDone = true;
            } else if (pendingPacks.contains(packName)) {
                pendingPacks.remove(packName);
                // Both indices come from packOrder, so the finished pack adds its full total to
                // later byte sums.
                downloadedBytes.set(packOrder.indexOf(packName), totalBytes.get(packOrder.indexOf(packName)));
                allDone = pendingPacks.isEmpty();
                FeralAssetPacksHandlerInterface.nativeProgressAssetCompleted(packName);
            }
            if (!allDone) {
            } else if( this.progressDialog != null) {
                stopWaitingForProgress();
            }
        }
    }

    @Override
    public final boolean loadBundle(String packName) {
        boolean ret = true;
        synchronized(lock) {
            if (packName != null) {
                if (!packName.isEmpty() && !pendingPacks.contains(packName)) {
                    ret = tryLoadFromCache(packName);
                    if (!ret) {
                        consentShown = false;
                        registerPack(packName);
                        // The fetch result only feeds totalBytesEstimate; progress and completion
                        // arrive through onStateUpdate.
                        AssetPackManagerFactory.getInstance(activity).fetch(Collections.singletonList(packName)).addOnCompleteListener(new FetchCompleteListener(this, packName));
                        ret = false;
                    }
                }
                else
                    return false;
            }
            else
                ret = false;
        }
        return ret;
    }

    @Override
    public final void onStateUpdate(Object state) {
        AssetPackState assetPackState = (AssetPackState)state;
        assetPackState.name();
        assetPackState.status();
        synchronized (this.lock) {
            assetPackState.name();
            assetPackState.status();
            assetPackState.bytesDownloaded();
            assetPackState.totalBytesToDownload();
            assetPackState.transferProgressPercentage();
            Resources resources = this.activity.getResources();
            long bytesTotal = 0L;
            this.overallProgress = 0.0F;
            long bytesDone = 0L;
            if (this.packOrder.contains(assetPackState.name())) {
                int index = this.packOrder.indexOf(assetPackState.name());
                this.downloadedBytes.set(index, Long.valueOf(assetPackState.bytesDownloaded()));
                this.percentages.set(index, Integer.valueOf(assetPackState.transferProgressPercentage()));
                this.totalBytes.set(index, Long.valueOf(assetPackState.totalBytesToDownload()));
                bytesDone = 0L;
                for (Object downloaded : this.downloadedBytes) {
                    bytesDone += ((Long) downloaded).longValue();
                }
                for (Object percentage : this.percentages) {
                    this.overallProgress = ((float) ((Integer) percentage).intValue()) + this.overallProgress;
                }
                // Example: with no estimate, totals of 30 MB and 70 MB with 15 MB and 35 MB
                // downloaded give 50 of 100 MB, shown as 50 percent; finished packs count at their
                // full total.
                bytesTotal = this.totalBytesEstimate != 0 ? this.totalBytesEstimate : 0L;
                if (bytesTotal == 0) {
                    this.totalBytes.size();
                    for (Object packTotal : this.totalBytes) {
                        bytesTotal += ((Long) packTotal).longValue();
                    }
                }
            } else {
                bytesDone = assetPackState.bytesDownloaded();
                bytesTotal = assetPackState.totalBytesToDownload();
                this.overallProgress = (float) assetPackState.transferProgressPercentage();
            }
            this.bytesLoaded = bytesDone;
            double progressSum = (double) this.overallProgress;
            // For example, percentages 100 and 50 over two packs give 75. A pack outside packOrder
            // keeps its own percentage.
            this.overallProgress = (float) (this.packOrder.contains(assetPackState.name()) ? progressSum / ((double)this.packOrder.size()) : progressSum);
            if (this.progressDialog != null) {
                float progressValue;
                StringBuilder names;
                String toLoadMsg;
                String progressTitle;
                // While any pack is pending the dialog shows bytes; the status switch applies only
                // when none is.
                if (!this.pendingPacks.isEmpty()) {
                    // With no byte total known yet, progress is 0.
                    progressValue = bytesTotal == 0 ? 0.0f : ((float) bytesDone) / ((float) bytesTotal);
                    progressTitle = resources.getString(2131691383);
                    toLoadMsg = resources.getString(2131691492).replace("#{percent_complete}", Integer.toString((int)(progressValue * 100.0f))).replace("#{bytes_complete}", FormatUtils.formatByteSize(this.activity, Long.valueOf(bytesDone))).replace("#{bytes_total}", FormatUtils.formatByteSize(this.activity, Long.valueOf(bytesTotal)));
                } else {
                    // Per AssetPackStatus, 2 is downloading and shows bytes; 3 and 4, transferring
                    // and completed, show the pack's own percentage.
                    switch (assetPackState.status()) {
                        case 2:
                            progressValue = bytesTotal == 0 ? 0.0f : ((float) bytesDone) / ((float) bytesTotal);
                            progressTitle = resources.getString(2131691383);
                            toLoadMsg = resources.getString(2131691492).replace("#{percent_complete}", Integer.toString((int)(progressValue * 100.0f))).replace("#{bytes_complete}", FormatUtils.formatByteSize(this.activity, Long.valueOf(bytesDone))).replace("#{bytes_total}", FormatUtils.formatByteSize(this.activity, Long.valueOf(bytesTotal)));
                            break;
                        case 3:
                        case 4:
                            progressValue = ((float) assetPackState.transferProgressPercentage()) / 100.0f;
                            progressTitle = resources.getString(2131691384);
                            toLoadMsg = resources.getString(2131691329);
                            break;
                        default:
                            progressValue = 0.0f;
                            progressTitle = resources.getString(2131691383);
                            toLoadMsg = resources.getString(2131691351);
                            break;
                    }
                }
                // A single pack name is shown when nothing is tracked or one pack is pending;
                // otherwise all of packOrder is joined, finished packs included, so a, b, c gives
                // "a, b, c".
                if (this.packOrder.isEmpty() || this.pendingPacks.size() == 1) {
                    progressTitle = progressTitle.replace("#{resource_name}", assetPackState.name());
                } else {
                    names = new StringBuilder();
                    for (int packIndex = 0; packIndex < this.packOrder.size() - 1; packIndex++) {
                        names.append((String) this.packOrder.get(packIndex));
                        names.append(", ");
                    }
                    StringBuilder joinedNames = new StringBuilder();
                    joinedNames.append(names.toString());
                    joinedNames.append((String) packOrder.get(packOrder.size() - 1));
                    progressTitle = progressTitle.replace("#{resource_name}", joinedNames.toString());
                }
                this.progressDialog.updateProgress(progressTitle, toLoadMsg, progressValue, 0);
            }
        }
        // Runs for every update, tracked or not, with the percentage given as a 0 to 1 fraction.
        FeralAssetPacksHandlerInterface.nativeLoadAssetProgress(assetPackState.name(), assetPackState.status(), assetPackState.bytesDownloaded(), assetPackState.totalBytesToDownload(), ((double) assetPackState.transferProgressPercentage()) / 100.0d, assetPackState.errorCode());
        String name = assetPackState.name();
        // Unknown (0), failed (5) and canceled (6) go to showErrorDialog; pending, not installed,
        // downloading and transferring need nothing here.
        switch (assetPackState.status()) {
            case 0:
                assetPackState.status();
                showErrorDialog(name);
                break;
            case 1:
            case 8:
                break;
            case 2:
            case 3:
                break;
            case 4:
                // Completed: the pack is now on the device, so tryLoadFromCache submits its load
                // task.
                tryLoadFromCache(name);
                break;
            case 5:
            case 6:
                assetPackState.status();
                showErrorDialog(name);
                break;
            case 7:
            case 9:
                // Waiting for Wi-Fi (7) or requires user confirmation (9): Play's confirmation
                // dialog is requested once per fetch.
                if (!this.consentShown) {
                    AssetPackManagerFactory.getInstance(this.activity).showConfirmationDialog(this.activity).addOnSuccessListener(new ConfirmationResultListener());
                    this.consentShown = true;
                    break;
                }
                break;
        }
    }

    /**
     * Takes no lock itself, so callers must hold lock, as loadBundle does.
     */
    public final void registerPack(String packName) {
        pendingPacks.add(packName);
        packOrder.add(packName);
        downloadedBytes.add(Long.valueOf(0));
        percentages.add(Integer.valueOf(0));
        transferredBytes.add(Long.valueOf(0));
        statusFlags.add(Integer.valueOf(0));
        totalBytes.add(Long.valueOf(0));
    }

    @Override
    public final void stopWaitingForProgress() {
        synchronized (lock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
	public final void waitForProgress() {
        synchronized (this.lock) {
            if (!this.pendingPacks.isEmpty()) {
                if (this.progressDialog == null) {
                    boolean isData = false;
                    for (Object s : this.pendingPacks) {
                        if (isDataPack((String) s)) {
                            isData = true;
                            break;
                        }
                    }
                    String buttonText = this.activity.getResources().getString(2131690039);
                    this.progressDialog = DialogFactory.showProgressDialog(0, this.activity, new FolderResolver(this, 3), -1.0f, null, this.activity.getResources().getString(2131691299),
                            null, isData ? null : buttonText, 1);
                }
            } else {
                markPackComplete(null);
            }
        }
    }

    /**
     * Shows the retry-or-quit alert only for a pending data pack when no alert is already open,
     * closing the progress dialog first; TaskCallbackAdapter kind 0 handles the answer.
     */
    public final void showErrorDialog(String packName) {
        synchronized (this.lock) {
            if (this.errorDialog == null && isDataPack(packName) && this.pendingPacks.contains(packName)) {
                Resources resources = this.activity.getResources();
                stopWaitingForProgress();
                this.errorDialog = DialogFactory.showAlert(this.activity, new TaskCallbackAdapter(0, this, packName), resources.getString(2131691292), resources.getString(2131691242),
                        resources.getString(2131690481), resources.getString(2131690447));
            }
        }
    }
}
