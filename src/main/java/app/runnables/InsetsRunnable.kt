package app.runnables

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.DisplayCutout
import android.view.RoundedCorner
import androidx.work.impl.background.systemalarm.ConstraintProxy.BatteryChargingProxy
import androidx.work.impl.background.systemalarm.ConstraintProxy.BatteryNotLowProxy
import androidx.work.impl.background.systemalarm.ConstraintProxy.NetworkStateProxy
import androidx.work.impl.background.systemalarm.ConstraintProxy.StorageNotLowProxy
import com.android.billingclient.api.Purchase
import com.belrebex.framework.BillingListener
import com.belrebex.framework.BillingService
import com.belrebex.framework.CallbackTask
import com.belrebex.framework.DialogOrInitRunnable
import com.belrebex.framework.DisplayCutoutWatcher
import com.belrebex.framework.FeralBillingClientAPI.Purchase as FeralPurchase
import com.belrebex.framework.PurchaseRetryTask
import com.belrebex.framework.SkuDetailsCallback
import com.belrebex.framework.TaskCallbackAdapter
import com.belrebex.nativeframework.FeralDisplayCutoutWatcherInterface
import com.google.android.gms.internal.play_billing.zzie
import java.util.Timer

/**
 * `kind` picks the branch in run(). `arg1`–`arg3` hold that branch's values, and each branch casts
 * them to the types it needs.
 */
class InsetsRunnable private constructor(
    val kind: Int,
    var arg1: Any?,
    var arg2: Any?,
    var arg3: Any?,
) : Runnable {

    constructor() : this(0, null, null, null)

    /**
     * `first` comes before `kind` here but is stored as `arg1`.
     */
    constructor(first: Any?, kind: Int, second: Any?, third: Any?) : this(kind, first, second, third)

    constructor(processor: K0.h_2, token: K0.n?, extras: H0.j_2?) : this(2, processor, token, extras)

    /**
     * Stored as `arg1` = cutout, `arg2` = corners, `arg3` = watcher.
     */
    constructor(watcher: DisplayCutoutWatcher?, cutout: DisplayCutout?, corners: Array<RoundedCorner?>?) :
        this(7, cutout, corners, watcher)

    constructor(service: BillingService?, result: X0.g?, list: List<*>?) : this(8, result, null, service) {
        // A null list stays null in `arg2`, which differs from an empty list.
        if (list == null) {
            arg2 = null
        } else {
            arg2 = ArrayList<Any?>()
            // An exception stops the conversion, leaving only the purchases converted before it.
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
            0 -> {
                var result: Any? = null
                try {
                    // A failing call posts a null result rather than skipping the callback.
                    result = (arg1 as D.g).call()
                } catch (e: Exception) {
                }
                val callback = arg2 as D.h_2?
                val handler = arg3 as Handler
                handler.post(D.a_2(1, callback, result))
            }
            1 -> {
                val context = arg2 as Context?
                val pending = arg3 as BroadcastReceiver.PendingResult
                val intent = arg1 as Intent
                try {
                    // Missing extras default to false, which disables that proxy.
                    val notLow = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false)
                    val charging = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false)
                    val storage = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false)
                    val network = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false)
                    val logger = androidx.work.p_2.a()
                    val tag = androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver.a
                    logger.javaClass
                    T0.k_2.a(context, BatteryNotLowProxy::class.java, notLow)
                    T0.k_2.a(context, BatteryChargingProxy::class.java, charging)
                    T0.k_2.a(context, StorageNotLowProxy::class.java, storage)
                    T0.k_2.a(context, NetworkStateProxy::class.java, network)
                } finally {
                    // The broadcast is finished even if a proxy update throws.
                    pending.finish()
                }
            }
            2 -> {
                val processor = arg1 as K0.h_2
                val token = arg2 as K0.n?
                val extras = arg3 as H0.j_2?
                processor.h(token, extras)
            }
            3 -> {
                val client = arg1 as X0.c_2
                val step = arg2 as Y0.m_2
                val continuation = arg3 as K1.t_2
                val status = zzie.EXECUTE_ASYNC_TIMEOUT
                val error = X0.B.k
                client.b0(4, error, status)
                step.a(error, continuation.b)
            }
            4 -> {
                val handler = arg1 as X0.y_2?
                val list = arg2 as X0.l_2?
                val continuation = arg3 as SkuDetailsCallback?
                X0.y_2.m0(handler, list, continuation)
            }
            5 -> {
                val handler = arg1 as X0.y_2?
                val details = arg2 as K1.t_2?
                val continuation = arg3 as Y0.m_2?
                X0.y_2.l0(handler, details, continuation)
            }
            6 -> {
                val handler = arg1 as X0.y_2?
                val details = arg2 as K1.t_2?
                val list = arg3 as BillingListener?
                X0.y_2.k0(handler, details, list)
            }
            7 -> {
                val cutout = arg1 as DisplayCutout?
                val corners = arg2 as Array<RoundedCorner?>
                // `corners` needs at least 4 entries. A null corner leaves radius 0.
                val roundedCornerRadii = IntArray(4)
                for (i in 0 until 4) {
                    val corner = corners[i]
                    if (corner != null) {
                        roundedCornerRadii[i] = corner.radius
                    }
                }
                if (cutout != null) {
                    val watcher = arg3 as DisplayCutoutWatcher
                    val view = watcher.metrics
                    val size = view.maximumBounds
                    val boundingRects = cutout.boundingRects
                    val cutoutLeft = FloatArray(boundingRects.size)
                    val cutoutRight = FloatArray(boundingRects.size)
                    val cutoutTop = FloatArray(boundingRects.size)
                    val cutoutBottom = FloatArray(boundingRects.size)
                    boundingRects.forEachIndexed { index, rect ->
                        cutoutLeft[index] = rect.left.toFloat() / size.x.toFloat()
                        cutoutRight[index] = rect.right.toFloat() / size.x.toFloat()
                        cutoutTop[index] = rect.top.toFloat() / size.y.toFloat()
                        cutoutBottom[index] = rect.bottom.toFloat() / size.y.toFloat()
                    }
                    val insets = cutout.waterfallInsets
                    // Rect arrays go left, top, right, bottom. The waterfall insets go left,
                    // right, top, bottom.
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
                    // With no cutout, a count of 0 and empty arrays are sent, but the corner radii
                    // still are.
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
                // All result handling runs under `service.lock`.
                synchronized(service.lock) {
                    val result = arg1 as X0.g
                    val status = result.a
                    BillingService.checkResult(result)
                    if (status == 0) {
                        BillingService.processPurchases(arg3 as BillingService, arg1 as X0.g, arg2 as ArrayList<Any?>?, false)
                        val list = arg2 as ArrayList<Any?>?
                        if (list == null || service.pendingProductId == null) return@synchronized
                        var matched: FeralPurchase? = null
                        for (item in list) {
                            val candidate = item as FeralPurchase
                            // The first purchase matching the pending product id is used.
                            if (service.pendingProductId == BillingService.productIdOf(candidate)) {
                                matched = candidate
                                break
                            }
                        }
                        val purchase = matched ?: return@synchronized
                        // State 2 starts polling. Any state other than 1 leaves without cleanup.
                        if (purchase.purchaseState != 1) {
                            if (purchase.purchaseState == 2) {
                                val token = purchase.purchaseToken
                                val s = arg3 as BillingService
                                if (s.progressDialog != null) {
                                    s.activity.runTask(true, DialogOrInitRunnable(s, 0))
                                }
                                val billing = arg3 as BillingService
                                billing.activity.runTask(
                                    true,
                                    CallbackTask(
                                        billing,
                                        2131691323,
                                        TaskCallbackAdapter(5, this, token),
                                        1,
                                    ),
                                )
                                val timer = service.pendingTimer
                                timer?.cancel()
                                service.pendingTimer = Timer()
                                // Cancelling the old timer first keeps one poller. It first runs
                                // after 1000 ms, then every 1000 ms.
                                service.pendingTimer!!.schedule(PurchaseRetryTask(this, token), 1000L, 1000L)
                            }
                            return@synchronized
                        }
                        // An unacknowledged purchase is not reported but still goes through
                        // cleanup.
                        if (purchase.isAcknowledged) {
                            val s = arg3 as BillingService
                            s.reportPurchaseResult(0, s.pendingProductId)
                        }
                    } else {
                        // Status 6 with no pending callback brings the activity back with
                        // CLEAR_TOP instead of reporting.
                        if (status == 6 && service.pendingCallback == null) {
                            val activity = service.activity
                            val relaunchIntent = Intent(activity, activity.javaClass)
                            relaunchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            service.activity.startActivityIfNeeded(relaunchIntent, 0)
                            return@synchronized
                        }
                        val code = BillingService.toResultCode(arg3 as BillingService, status)
                        val s = arg3 as BillingService
                        // With no pending product id, nothing is reported and cleanup is skipped.
                        s.reportPurchaseResult(code, s.pendingProductId ?: return@synchronized)
                        service.pendingProductId = null
                    }
                    val timer = service.pendingTimer
                    if (timer != null) {
                        timer.cancel()
                        service.pendingTimer = null
                    }
                    val pending = arg3 as BillingService
                    val callback = pending.pendingCallback
                    if (callback != null) {
                        pending.completeCallback(400, callback)
                        service.pendingCallback = null
                    }
                    val tracker = arg3 as BillingService
                    // Cleared again because the status-0 path never clears it before this point.
                    tracker.pendingProductId = null
                    tracker.endPurchase()
                }
            }
        }
    }
}
