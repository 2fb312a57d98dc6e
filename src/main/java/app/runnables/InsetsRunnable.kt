/*
 * Carries work to be run later as a Runnable: kind 7 turns a display cutout and rounded corners
 * into arrays for native code, and every other kind handles a billing result under the billing
 * service's timer lock. The three arg slots mean different things per kind: for 7 they hold the
 * cutout, the corner array and the watcher; for 8 they hold the result, the wrapped purchase list
 * and the service. The billing constructor wraps the platform purchases when the object is built,
 * so `run` only sees the wrapped form.
 */
package app.runnables

import android.content.Intent
import android.view.DisplayCutout
import android.view.RoundedCorner
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingResult
import com.belrebex.framework.BillingService
import com.belrebex.framework.CallbackTask
import com.belrebex.framework.DialogOrInitRunnable
import com.belrebex.framework.DisplayCutoutWatcher
import com.belrebex.framework.FeralBillingClientAPI.Purchase as FeralPurchase
import com.belrebex.framework.PurchaseRetryTask
import com.belrebex.framework.TaskCallbackAdapter
import com.belrebex.nativeframework.FeralDisplayCutoutWatcherInterface
import java.util.Timer

/**
 * Private, so only the two constructors below create instances, and `kind` is always 7 or 8.
 */
class InsetsRunnable private constructor(
    val kind: Int,
    var arg1: Any?,
    var arg2: Any?,
    var arg3: Any?,
) : Runnable {

    constructor(watcher: DisplayCutoutWatcher?, cutout: DisplayCutout?, corners: Array<RoundedCorner?>?) :
        this(7, cutout, corners, watcher)

    constructor(service: BillingService?, result: BillingResult?, list: List<*>?) : this(8, result, null, service) {
        // A null list stays null in `arg2`, which later makes the success path stop before
        // matching any purchase.
        if (list == null) {
            arg2 = null
        } else {
            arg2 = ArrayList<Any?>()
            // If a cast or a wrap throws, the exception is swallowed and `arg2` keeps only the
            // purchases wrapped before it.
            try {
                for (purchase in list as List<Purchase>) {
                    (arg2 as ArrayList<Any?>).add(FeralPurchase(purchase))
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun run() {
        when (kind) {
            7 -> {
                val cutout = arg1 as DisplayCutout?
                val corners = arg2 as Array<RoundedCorner?>
                // One slot per corner, in the order of `corners`; a missing corner leaves 0.
                // `corners` needs at least four entries, or indexing throws.
                val roundedCornerRadii = IntArray(4)
                for (i in 0 until 4) {
                    val corner = corners[i]
                    if (corner != null) {
                        roundedCornerRadii[i] = corner.radius
                    }
                }
                if (cutout != null) {
                    val watcher = arg3 as DisplayCutoutWatcher
                    val activity = watcher.activity
                    val size = activity.maximumBounds
                    val boundingRects = cutout.boundingRects
                    val cutoutLeft = FloatArray(boundingRects.size)
                    val cutoutRight = FloatArray(boundingRects.size)
                    val cutoutTop = FloatArray(boundingRects.size)
                    val cutoutBottom = FloatArray(boundingRects.size)
                    // Each edge is divided by the full bounds, so a left edge at 540 on a width of
                    // 1080 becomes 0.5.
                    boundingRects.forEachIndexed { index, rect ->
                        cutoutLeft[index] = rect.left.toFloat() / size.x.toFloat()
                        cutoutRight[index] = rect.right.toFloat() / size.x.toFloat()
                        cutoutTop[index] = rect.top.toFloat() / size.y.toFloat()
                        cutoutBottom[index] = rect.bottom.toFloat() / size.y.toFloat()
                    }
                    val insets = cutout.waterfallInsets
                    // The rectangle arrays go in the order left, top, right, bottom, but the
                    // waterfall insets are packed as left, right, top, bottom.
                    FeralDisplayCutoutWatcherInterface.nativeSetCutouts(
                        cutoutLeft.size,
                        cutoutLeft,
                        cutoutTop,
                        cutoutRight,
                        cutoutBottom,
                        roundedCornerRadii,
                        intArrayOf(
                            insets.left,
                            insets.right,
                            insets.top,
                            insets.bottom,
                        ),
                    )
                } else {
                    // Without a cutout, native code still gets the corner radii, plus zero
                    // rectangles and zero waterfall insets.
                    FeralDisplayCutoutWatcherInterface.nativeSetCutouts(
                        0,
                        floatArrayOf(),
                        floatArrayOf(),
                        floatArrayOf(),
                        floatArrayOf(),
                        roundedCornerRadii,
                        intArrayOf(0, 0, 0, 0),
                    )
                }
            }
            else -> {
                val service = arg3 as BillingService
                // All result handling runs under `service.timerLock`.
                synchronized(service.timerLock) {
                    val result = arg1 as BillingResult
                    val status = result.responseCode
                    BillingService.describe(result)
                    // A status of 0 takes the success path; any other status takes the error path.
                    if (status == 0) {
                        BillingService.handlePurchases(arg3 as BillingService, arg1 as BillingResult, arg2 as ArrayList<Any?>?, false)
                        val list = arg2 as ArrayList<Any?>?
                        if (list == null || service.pendingSku == null) return@synchronized
                        var matched: FeralPurchase? = null
                        for (item in list) {
                            val candidate = item as FeralPurchase
                            // Only the first purchase whose first SKU equals the pending SKU is
                            // handled.
                            if (service.pendingSku == BillingService.firstSku(candidate)) {
                                matched = candidate
                                break
                            }
                        }
                        val purchase = matched ?: return@synchronized
                        // A state of 1 goes on to the acknowledgment check. A state of 2 queues a
                        // dialog and a callback task, then starts a retry timer. Any other state
                        // returns with nothing done.
                        if (purchase.purchaseState != 1) {
                            if (purchase.purchaseState == 2) {
                                val token = purchase.purchaseToken
                                val s = arg3 as BillingService
                                if (s.dialogFactory != null) {
                                    s.activity.runOnUiThreadOrQueue(true, DialogOrInitRunnable(s, 0))
                                }
                                val billing = arg3 as BillingService
                                billing.activity.runOnUiThreadOrQueue(
                                    true,
                                    CallbackTask(
                                        billing,
                                        2131691323,
                                        TaskCallbackAdapter(5, this, token),
                                        1,
                                    ),
                                )
                                val timer = service.pendingTimer
                                // The old timer is cancelled before it is replaced, so at most one
                                // retry timer is kept. The new one first fires after 1000 ms and
                                // then repeats every 1000 ms.
                                timer?.cancel()
                                service.pendingTimer = Timer()
                                service.pendingTimer!!.schedule(PurchaseRetryTask(this, token), 1000L, 1000L)
                            }
                            return@synchronized
                        }
                        // Only an acknowledged purchase completes with code 0; an unacknowledged
                        // one falls through to the cleanup without completing.
                        if (purchase.isAcknowledged) {
                            val s = arg3 as BillingService
                            s.completePurchase(0, s.pendingSku)
                        }
                    } else {
                        // Status 6 with no purchase task brings the activity back with CLEAR_TOP
                        // and returns, so the purchase is not completed or cleared.
                        if (status == 6 && service.purchaseTask == null) {
                            val activity = service.activity
                            val relaunchIntent = Intent(activity, activity.javaClass)
                            relaunchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            service.activity.startActivityIfNeeded(relaunchIntent, 0)
                            return@synchronized
                        }
                        // Other errors complete with a mapped code, but only when a pending SKU
                        // exists; without one, the cleanup below is skipped.
                        val code = BillingService.mapResponseCode(arg3 as BillingService, status)
                        val s = arg3 as BillingService
                        s.completePurchase(code, s.pendingSku ?: return@synchronized)
                        service.pendingSku = null
                    }
                    // Reached from an acknowledged or unacknowledged match in state 1, and from
                    // the error path after completion.
                    val timer = service.pendingTimer
                    if (timer != null) {
                        timer.cancel()
                        service.pendingTimer = null
                    }
                    val pending = arg3 as BillingService
                    val callback = pending.purchaseTask
                    if (callback != null) {
                        // The stored task is handed to `scheduleAction` with 400 and then cleared,
                        // so it is scheduled only once.
                        pending.scheduleAction(400, callback)
                        service.purchaseTask = null
                    }
                    val tracker = arg3 as BillingService
                    // Clears the pending SKU before `startBillingTask` runs.
                    tracker.pendingSku = null
                    tracker.startBillingTask()
                }
            }
        }
    }
}
