package app.runnables

import com.belrebex.framework.AssetPackLoader

/**
 * One Runnable type covers many jobs: `kind` picks the branch, and `target` is cast to the type
 * that branch expects. A `target` that does not match its `kind` throws ClassCastException inside
 * run().
 */
class DispatchRunnable(
    val target: Any,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            6 -> {
                val target = target as AssetPackLoader
                val runnable = target.timeoutRunnable
                val handler = target.handler
                val pending = target.pendingPacks
                val lastPercentages = target.statusFlags
                val lastDownloadedBytes = target.transferredBytes
                val packs = target.packOrder
                var stalled = false
                for (i in 0 until packs.size) {
                    val pack = packs[i] as String
                    // indexOf returns the first match. A duplicate id reads and writes the slots
                    // of its first occurrence.
                    val index = packs.indexOf(pack)
                    val downloaded = target.downloadedBytes[index] as Long
                    val lastDownloaded = lastDownloadedBytes[index] as Long
                    val percentage = target.percentages[index] as Int
                    val lastPercentage = lastPercentages[index] as Int
                    target.isFinished(pack)
                    // The stored snapshots are updated before the comparison below. `lastDownloaded`
                    // and `lastPercentage` still hold the values from the previous check.
                    lastDownloadedBytes[index] = downloaded
                    lastPercentages[index] = percentage
                    // A stall needs an unfinished, tracked data pack whose bytes and state, plus the
                    // global flag and mode, are all unchanged since the last check.
                    if (
                        AssetPackLoader.isDataPack(pack) &&
                        !target.isFinished(pack) &&
                        target.bytesSnapshot == target.bytesLoaded &&
                        target.lastProgress == target.overallProgress &&
                        pending.contains(pack) &&
                        lastDownloaded == downloaded &&
                        lastPercentage == percentage
                    ) {
                        val dialog = target.errorDialog
                        if (dialog != null) {
                            dialog.dismiss()
                            target.errorDialog = null
                        }
                        target.showErrorDialog(pack)
                        stalled = true
                        // At most one stalled id is reported per check.
                        break
                    }
                }
                // The next check is only scheduled while nothing has stalled.
                if (!stalled) {
                    handler.removeCallbacks(runnable)
                    // Removing first keeps at most one check queued. Checks repeat every 20 s.
                    handler.postDelayed(runnable, 20000L)
                }
                // The flag and mode snapshots are taken after comparing, so the next check
                // compares against this one.
                target.bytesSnapshot = target.bytesLoaded
                target.lastProgress = target.overallProgress
            }
        }
    }
}
