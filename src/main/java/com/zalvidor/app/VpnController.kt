/*
 * Tracks a VPN status and sends it, with the last error, to a status sink. While the status is
 * started, it also samples this app's UID byte counters once a second into a traffic sink. update
 * is the only call that changes the status, and it starts or stops the sampling. Every sink call
 * and every change to the counter fields runs in tasks posted to the main looper.
 */
package com.zalvidor.app

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Process
import unnamed.EventSink

object VpnController {
    enum class Status {
        stopped, starting, started, stopping
    }

    @Volatile var status: Status = Status.stopped
        private set

    @Volatile var lastError: String? = null
        private set

    /** Receives status changes; the current status is sent as soon as a sink is set. */
    var statusSink: EventSink? = null
        set(value) {
            field = value
            emitStatus()
        }

    /** Receives traffic snapshots (per-second deltas + cumulative totals). */
    var trafficSink: EventSink? = null

    private val main = Handler(Looper.getMainLooper())
    private var running = false
    private var baseRx = 0L
    private var baseTx = 0L
    private var lastRx = 0L
    private var lastTx = 0L

    fun update(status: Status, lastError: String? = null) {
        this.status = status
        // A new start clears the old error. A passed error stays until the next start, even after
        // stopped.
        if (status == Status.starting) this.lastError = null
        if (lastError != null) this.lastError = lastError
        if (status == Status.started) startTraffic() else if (status == Status.stopped) stopTraffic()
        emitStatus()
    }

    private fun emitStatus() {
        main.post {
            statusSink?.success(
                mapOf(
                    "status" to status.name,
                    "error" to lastError,
                ),
            )
        }
    }

    /** Start emitting per-second traffic while connected. */
    private fun startTraffic() {
        main.post {
            // Repeated started updates keep the first baseline and do not post a second tick loop.
            if (running) return@post
            val uid = Process.myUid()
            baseRx = TrafficStats.getUidRxBytes(uid)
            lastRx = baseRx
            baseTx = TrafficStats.getUidTxBytes(uid)
            lastTx = baseTx
            running = true
            main.post(tick)
        }
    }

    private fun stopTraffic() {
        main.post {
            running = false
            // Removing the pending tick ends the loop, and a zero snapshot follows.
            main.removeCallbacks(tick)
            trafficSink?.success(
                mapOf(
                    "down" to 0,
                    "up" to 0,
                    "downTotal" to 0,
                    "upTotal" to 0,
                ),
            )
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val uid = Process.myUid()
            val rx = TrafficStats.getUidRxBytes(uid)
            val tx = TrafficStats.getUidTxBytes(uid)
            // Negative readings mean the counters are unavailable. That second sends nothing, but
            // the loop goes on.
            if (rx >= 0 && tx >= 0) {
                // With baseRx 5000, lastRx 8000 and rx 9500, down is 1500 and downTotal is 4500.
                // maxOf turns a counter that went backwards into 0.
                trafficSink?.success(
                    mapOf(
                        "down" to maxOf(0L, rx - lastRx),
                        "up" to maxOf(0L, tx - lastTx),
                        "downTotal" to maxOf(0L, rx - baseRx),
                        "upTotal" to maxOf(0L, tx - baseTx),
                    ),
                )
                // Only valid readings move the last sample, so after a skipped second the next
                // delta covers both seconds.
                lastRx = rx
                lastTx = tx
            }
            main.postDelayed(this, 1000)
        }
    }
}
