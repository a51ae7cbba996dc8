/*
 * Keeps one time stamp for the whole process, used to drop repeated taps.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.os.SystemClock

object ViewUtils {

    private var lastAcceptedTime: Long? = null

    /**
     * True when called within intervalMs after the last call that was let through; otherwise the
     * time is recorded and the call goes through.
     */
    fun shouldDebounce(intervalMs: Long = 1000L): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastAcceptedTime
        // The range leaves out the interval itself: with 1000 ms, a call 999 ms later is dropped
        // and one 1000 ms later goes through. An interval of 0 always goes through.
        if (last != null && now - last in 0 until intervalMs) {
            return true
        }
        lastAcceptedTime = now
        return false
    }
}
