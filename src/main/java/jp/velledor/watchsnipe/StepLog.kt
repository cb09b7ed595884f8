/*
 * Collects timestamped log lines in a buffer. After markStart, each line also shows the seconds
 * since the start, measured with elapsedRealtime.
 */
package jp.velledor.watchsnipe

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 経過秒付きの段取りログ。
 */
class StepLog {
    private var t0: Long = 0
    private val sb = StringBuilder()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.JAPAN)

    fun markStart() { t0 = SystemClock.elapsedRealtime() }

    @Synchronized
    fun add(msg: String) {
        // A t0 of 0 means markStart was never called, so the offset is left out. At 2345 ms it
        // prints " +2.3秒".
        val sec = if (t0 > 0) " +%.1f秒".format(Locale.JAPAN, (SystemClock.elapsedRealtime() - t0) / 1000.0) else ""
        sb.append(fmt.format(Date())).append(sec).append("  ").append(msg).append('\n')
    }

    fun elapsedSec(): Double =
        if (t0 > 0) (SystemClock.elapsedRealtime() - t0) / 1000.0 else 0.0

    @Synchronized
    override fun toString(): String = sb.toString()
}
