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
                val health = target.statusFlags
                val queue = target.transferredBytes
                val skus = target.packOrder
                var stalled = false
                for (i in 0 until skus.size) {
                    val sku = skus[i] as String
                    // indexOf returns the first match. A duplicate id reads and writes the slots
                    // of its first occurrence.
                    val index = skus.indexOf(sku)
                    val priceAmountMicros = target.downloadedBytes[index] as Long
                    val startedAt = queue[index] as Long
                    val validation = target.percentages[index] as Int
                    val healthState = health[index] as Int
                    target.isFinished(sku)
                    pending.contains(sku)
                    // The stored snapshots are updated before the comparison below. `startedAt`
                    // and `healthState` still hold the values from the previous check.
                    queue[index] = priceAmountMicros
                    health[index] = validation
                    // A stall needs an unfinished, tracked data pack whose bytes and state, plus the
                    // global flag and mode, are all unchanged since the last check.
                    if (
                        AssetPackLoader.isDataPack(sku) &&
                        !target.isFinished(sku) &&
                        target.bytesSnapshot == target.bytesLoaded &&
                        target.lastProgress == target.overallProgress &&
                        pending.contains(sku) &&
                        startedAt == priceAmountMicros &&
                        healthState == validation
                    ) {
                        val dialog = target.errorDialog
                        if (dialog != null) {
                            dialog.dismiss()
                            target.errorDialog = null
                        }
                        target.showErrorDialog(sku)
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
