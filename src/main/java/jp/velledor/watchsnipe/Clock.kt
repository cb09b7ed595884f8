/*
 * Holds a millisecond offset from device time to server time, loaded lazily from preferences and
 * replaced by learn; now adds it and toLocal subtracts it for alarm times.
 */
package jp.velledor.watchsnipe

import android.content.Context

/** サーバ時計に合わせた時刻。端末時計との差（offset）を保持して補正する。
 *      offset = serverDate + 500 − (sent + received)/2 */
object Clock {
    private const val PREFS = "clock"
    /** 補正ミリ秒。server_now = 端末now + offset */
    @Volatile private var offset = 0L
    @Volatile private var loaded = false

    private fun load(ctx: Context) {
        if (loaded) return
        offset = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("offset", 0L)
        loaded = true
    }

    /** いま（サーバ時計での今） */
    fun now(ctx: Context): Long {
        load(ctx)
        return System.currentTimeMillis() + offset
    }

    /** サーバ時刻→端末時計（アラーム発射用） */
    fun toLocal(ctx: Context, serverTime: Long): Long {
        load(ctx)
        return serverTime - offset
    }

    /** 端末時計との差（秒・表示用。プラスならサーバが進んでいる） */
    fun offsetSec(ctx: Context): Long {
        load(ctx)
        return offset / 1000
    }

    /** 観測から補正を更新。sentAt/receivedAt は端末時計のミリ秒 */
    fun learn(ctx: Context, serverDate: Long, sentAt: Long, receivedAt: Long) {
        if (serverDate <= 0) return
        // Compares the server date plus 500 ms with the midpoint of send and receive, e.g. server
        // 10000, sent 7000, received 9000 gives 10500 − 8000 = 2500.
        val measured = (serverDate + 500) - (sentAt + receivedAt) / 2
        // 2秒未満のずれは補正しない
        val next = if (Math.abs(measured) >= 2000) measured else 0L
        // Setting loaded here keeps a later load from overwriting the fresh value with the stored
        // one.
        offset = next; loaded = true
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("offset", next).apply()
    }
}
