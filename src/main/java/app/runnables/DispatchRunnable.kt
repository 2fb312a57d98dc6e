package app.runnables

import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.belrebex.framework.GameActivityBase
import com.belrebex.framework.StallMonitor
import com.google.android.gms.internal.play_billing.zzie
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/**
 * One Runnable type covers many jobs: `kind` picks the branch, and `target` is cast to the type
 * that branch expects. A `target` that does not match its `kind` throws ClassCastException inside
 * run().
 */
class DispatchRunnable(
    val target: Any,
    val kind: Int,
) : Runnable {

    /**
     * The `kind` argument is not stored. This constructor always produces kind 0.
     */
    constructor(target: A.d_2, kind: Int) : this(target as Any, 0)

    /**
     * `tag` is not stored. This constructor always produces kind 2.
     */
    constructor(target: K0.w_2, tag: String) : this(target, 2)

    override fun run() {
        when (kind) {
            0 -> {
                val target = target as A.d_2
                val value = target.a
            }
            1 -> {
                val target = target as I.d_2
                val recyclerView = target.c
                val scroller = target.a
                // Returning here without reposting ends the per-frame loop. A later post does
                // nothing until `r` is set again.
                if (!target.r) return
                // The first frame after `p` is set resets the timing. `e` and `f` become now, and
                // `g` of -1 means no stop time yet.
                if (target.p) {
                    target.p = false
                    val now = AnimationUtils.currentAnimationTimeMillis()
                    scroller.e = now
                    scroller.g = -1L
                    scroller.f = now
                    scroller.h = 0.5f
                }
                // Stops once a stop time `g` is set and `g + i` ms have passed, or once `e()`
                // reports false. Clearing `r` makes any queued frame return early.
                if ((scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i) || !target.e()) {
                    target.r = false
                    return
                }
                if (target.q) {
                    target.q = false
                    val now = SystemClock.uptimeMillis()
                    // Action 3 is MotionEvent.ACTION_CANCEL. The list receives a cancel before the
                    // first programmatic scroll.
                    val ev = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0)
                    recyclerView.onTouchEvent(ev)
                    // Events from obtain() are pooled, so `ev` must not be used after recycle().
                    ev.recycle()
                }
                // `f` is 0 only if the timing was never started. Computing a delta then would use
                // a bogus elapsed time.
                if (scroller.f != 0L) {
                    val t = AnimationUtils.currentAnimationTimeMillis()
                    val interp = scroller.a(t)
                    val deltaTime = (t - scroller.f).toFloat()
                    scroller.f = t
                    // 4x(1-x) peaks at 1 when interp is 0.5. For example, 16 ms elapsed, interp
                    // 0.5 and `d` of 2 gives 16 * 1 * 2 = 32 px. toInt() truncates toward zero.
                    val distance = (deltaTime * (-4.0f * interp * interp + 4.0f * interp) * scroller.d).toInt()
                    target.t.scrollListBy(distance)
                    val sched = G.K_2.a
                    // Reposts for the next animation frame. The loop runs until a stop condition
                    // clears `r`.
                    recyclerView.postOnAnimation(this)
                } else {
                    throw RuntimeException("Cannot compute scroll delta before calling start()")
                }
            }
            2 -> {
                val target = target as K0.w_2
                try {
                    val result = target.t.get() as androidx.work.n?
                    if (result == null) {
                        val logger = androidx.work.p_2.a()
                        val tag = K0.w_2.v
                        val str = target.d.c
                        logger.javaClass
                    } else {
                        val logger = androidx.work.p_2.a()
                        val tag = K0.w_2.v
                        val str = target.d.c
                        result.toString()
                        logger.javaClass
                        // `g_2` is only replaced by a non-null result. A null result keeps the
                        // previous value.
                        target.g_2 = result
                    }
                } catch (e: CancellationException) {
                    val logger = androidx.work.p_2.a()
                    val tag = K0.w_2.v
                    logger.javaClass
                } catch (e: InterruptedException) {
                    val logger = androidx.work.p_2.a()
                    val tag = K0.w_2.v
                    logger.javaClass
                } catch (e: ExecutionException) {
                    val logger = androidx.work.p_2.a()
                    val tag = K0.w_2.v
                    logger.javaClass
                } finally {
                    // `b()` runs on every outcome, including cancellation, interruption and
                    // failure.
                    target.b()
                }
            }
            3 -> {
                val target = target as X0.t_2
                val tracker = target.e
                tracker.N(0)
                val status = zzie.EXECUTE_ASYNC_TIMEOUT
                val result = X0.B.k
                tracker.M(target.d, result, status)
                target.c(result)
            }
            4 -> {
                try {
                    androidx.activity.j_2.`access$001`(target as androidx.activity.j_2)
                } catch (e: IllegalStateException) {
                    // Only this exact message is swallowed. Any other IllegalStateException
                    // propagates.
                    if (!TextUtils.equals(e.message, "Can not perform this action after onSaveInstanceState")) {
                        throw e
                    }
                }
            }
            5 -> {
                val target = target as androidx.lifecycle.A_2
                var executed: Any?
                synchronized(target.a) {
                    executed = target.f
                    target.f = androidx.lifecycle.A_2.k
                }
                target.i(executed)
            }
            6 -> {
                val target = target as StallMonitor
                val runnable = target.checkRunnable
                val handler = target.handler
                val pending = target.trackedIds
                val health = target.previousStates
                val queue = target.previousBytes
                val skus = target.ids
                var stalled = false
                for (i in 0 until skus.size) {
                    val sku = skus[i] as String
                    // indexOf returns the first match. A duplicate id reads and writes the slots
                    // of its first occurrence.
                    val index = skus.indexOf(sku)
                    val priceAmountMicros = target.currentBytes[index] as Long
                    val startedAt = queue[index] as Long
                    val validation = target.currentStates[index] as Int
                    val healthState = health[index] as Int
                    target.isFinished(sku)
                    pending.contains(sku)
                    // The stored snapshots are updated before the comparison below. `startedAt`
                    // and `healthState` still hold the values from the previous check.
                    queue[index] = priceAmountMicros
                    health[index] = validation
                    // A stall needs an unfinished, tracked id whose bytes and state, plus the
                    // global flag and mode, are all unchanged since the last check.
                    if (
                        !target.isFinished(sku) &&
                        target.previousFlag == target.currentFlag &&
                        target.previousMode == target.currentMode &&
                        pending.contains(sku) &&
                        startedAt == priceAmountMicros &&
                        healthState == validation
                    ) {
                        val dialog = target.dialog
                        if (dialog != null) {
                            dialog.dismiss()
                            target.dialog = null
                        }
                        target.onStalled(sku)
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
                target.previousFlag = target.currentFlag
                target.previousMode = target.currentMode
            }
            7 -> {
                val target = target as S0.n
                val insets = target.d as G.b0_2?
                if (insets != null && insets.a.k(519)) {
                    GameActivityBase.hideSystemBars((target.c as GameActivityBase).window)
                    (target.b as Handler).postDelayed(this, 2000L)
                }
            }
            8 -> {
                val target = target as k.T_2
                target.o = null
                target.drawableStateChanged()
            }
            9 -> {
                val target = target as androidx.appcompat.widget.SearchView.SearchAutoComplete
                // `f` makes this one-shot: the keyboard is requested once per time the flag is
                // set.
                if (target.f) {
                    (target.getContext().getSystemService("input_method") as InputMethodManager).showSoftInput(target, 0)
                    target.f = false
                }
            }
            10 -> {
                val target = target as androidx.appcompat.widget.Toolbar
                val actionMenu = target.a
                if (actionMenu != null) {
                    val presenter = actionMenu.v
                    if (presenter != null) presenter.h()
                }
            }
            11 -> {
                val target = target as n0.g
                val animator = target.u
                val state = target.v
                // State 1 cancels the running animator first and state 2 goes straight on. Any
                // other state returns and leaves everything unchanged.
                when (state) {
                    1 -> animator.cancel()
                    2 -> {}
                    else -> return
                }
                target.v = 3
                // Fades from the current value to 0 over 500 ms. `animatedValue` must be a Float.
                animator.setFloatValues(animator.animatedValue as Float, 0.0f)
                animator.setDuration(500)
                animator.start()
            }
            12 -> {
                val itemAnimator = (target as RecyclerView).G_3
                if (itemAnimator != null) {
                    val manager = itemAnimator as n0.c_2
                    val additions = manager.e
                    val adds = manager.i
                    val adds2 = manager.k
                    val moves = manager.j
                    val additionsEmpty = additions.isEmpty()
                    val pendingMoves = manager.g
                    val movesEmpty = pendingMoves.isEmpty()
                    val pendingChanges = manager.h
                    val adds2Empty = pendingChanges.isEmpty()
                    val pendingAdds = manager.f
                    val addsEmpty = pendingAdds.isEmpty()
                    // Runs only when at least one of the four pending lists has entries.
                    if (!additionsEmpty || !movesEmpty || !addsEmpty || !adds2Empty) {
                        val iterator = additions.iterator()
                        if (iterator.hasNext()) {
                            iterator.next().javaClass
                            throw ClassCastException()
                        }
                        additions.clear()
                        if (!movesEmpty) {
                            val moveList = ArrayList(pendingMoves)
                            moves.add(moveList)
                            pendingMoves.clear()
                            if (!additionsEmpty) {
                                R.a_2.x(moveList[0])
                                throw NullPointerException()
                            }
                            val moveIterator = moveList.iterator()
                            if (moveIterator.hasNext()) {
                                R.a_2.x(moveIterator.next())
                                throw NullPointerException()
                            }
                            moveList.clear()
                            moves.remove(moveList)
                        }
                        if (!adds2Empty) {
                            val addList = ArrayList(pendingChanges)
                            adds2.add(addList)
                            pendingChanges.clear()
                            if (!additionsEmpty) {
                                R.a_2.x(addList[0])
                                throw NullPointerException()
                            }
                            if (addList.size > 0) {
                                R.a_2.x(addList[0])
                                throw NullPointerException()
                            }
                            addList.clear()
                            adds2.remove(addList)
                        }
                        if (!addsEmpty) {
                            val addList = ArrayList(pendingAdds)
                            adds.add(addList)
                            pendingAdds.clear()
                            if (!additionsEmpty || !movesEmpty || !adds2Empty) {
                                Math.max(if (!movesEmpty) manager.c else 0L, if (!adds2Empty) manager.d else 0L)
                                addList[0].javaClass
                                throw ClassCastException()
                            }
                            val addIterator = addList.iterator()
                            if (addIterator.hasNext()) {
                                addIterator.next().javaClass
                                throw ClassCastException()
                            }
                            addList.clear()
                            adds.remove(addList)
                        }
                    }
                }
            }
            13 -> {
                val target = target as androidx.recyclerview.widget.StaggeredGridLayoutManager
                target.J()
            }
            else -> {
                // Any kind not listed above falls through to this branch.
                val target = target as o0.g
                val lockField = target.a.h
                // The read lock is held through the check and the query. The finally releases it
                // on the early return too.
                val readLock = lockField.readLock()
                readLock.lock()
                val invalidated: Set<Int> = try {
                    // compareAndSet lets only one run per `true` value of `e` go on. An early
                    // return skips notifying observers.
                    if (!(target.a() && target.e.compareAndSet(true, false) && !target.a.h().f().n())) {
                        return
                    }
                    val db = target.a.h().f()
                    db.b()
                    try {
                        val ids = queryInvalidatedTableIds()
                        // `r()` is reached only if the query returned without throwing. `i()`
                        // always runs.
                        db.r()
                        ids
                    } finally {
                        db.i()
                    }
                } catch (e: IllegalStateException) {
                    emptySet()
                } catch (e: SQLiteException) {
                    emptySet()
                } finally {
                    readLock.unlock()
                }
                // Observers are called after the read lock is released.
                finishWith(invalidated)
            }
        }
    }

    private fun finishWith(set: Set<Int>) {
        // An empty set calls no observer.
        if (set.isEmpty()) return
        val target = target as o0.g
        // Iterates while holding the lock on `i`. Each observer is called with that lock held.
        synchronized(target.i) {
            val iterator = target.i.iterator()
            while (iterator.hasNext()) {
                val observer = iterator.next().value
                observer.a(set)
            }
        }
    }

    fun queryInvalidatedTableIds(): Set<Int> {
        val target = target as o0.g
        val ids = buildSet {
            // Reads column 0 of every row marked invalidated = 1. The set drops repeated ids.
            target.a.m(K1.t_2("SELECT * FROM room_table_modification_log WHERE invalidated = 1;")).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getInt(0))
                }
            }
        }
        // `g` runs only when something was invalidated. A null `g` throws IllegalStateException
        // here, so requireNotNull is never the one that fails.
        if (ids.isNotEmpty()) {
            checkNotNull(target.g)
            val statement = requireNotNull(target.g)
            statement.a()
        }
        return ids
    }
}
