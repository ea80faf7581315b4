// Stand-in for the IntelliJ Platform (not the real one): ThrowableRunnable, ThreeState, Alarm.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import standin.StandIn
import java.util.concurrent.ScheduledFuture

fun interface ThrowableRunnable<T : Throwable> {
    fun run()
}

enum class ThreeState { YES, NO, UNSURE }

/** Runs requests after a real delay, on a pooled thread or on the EDT; the host waits for pending ones. */
class Alarm(private val threadToUse: ThreadToUse, parentDisposable: Disposable) : Disposable {
    enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private val requests = ArrayList<ScheduledFuture<*>>()
    @Volatile
    private var disposed = false

    init {
        Disposer.register(parentDisposable, this)
    }

    fun addRequest(request: Runnable, delayMillis: Int) = addRequest(request, delayMillis.toLong())

    fun addRequest(request: Runnable, delayMillis: Long) {
        if (disposed) return
        val future = StandIn.host.schedule(delayMillis, threadToUse == ThreadToUse.SWING_THREAD, request)
        synchronized(requests) {
            requests.removeAll { it.isDone }
            requests.add(future)
        }
    }

    fun cancelAllRequests(): Int = synchronized(requests) {
        val count = requests.count { !it.isDone && StandIn.host.cancelScheduled(it) }
        requests.clear()
        count
    }

    override fun dispose() {
        disposed = true
        cancelAllRequests()
    }
}
