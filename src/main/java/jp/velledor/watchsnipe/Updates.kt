/*
 * Checks for a newer app version. checkDaily fetches a JSON document at most once every 20 hours
 * on a new thread and caches the raw body together with the fetch time. available reads only that
 * cache and compares it with the installed version code. done runs on the main thread, and only
 * after a body has been saved.
 */
package jp.velledor.watchsnipe

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 自動アップデートの版チェック。
 * version.json を取得してキャッシュし、現在の版より新しい版があれば返す。
 */
object Updates {

    // 版の通知元
    const val URL_JSON = "https://updates.example/wsnipe/android/version.json"

    private const val PREFS = "updates"

    data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String,
        val required: Boolean
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** キャッシュに最新の通知があり、かつ現在の版より新しければ Info を返す */
    fun available(ctx: Context): Info? {
        val json = prefs(ctx).getString("info", null) ?: return null
        return try {
            val o = JSONObject(json)
            val latest = o.optInt("versionCode")
            val current = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
            // A missing versionCode reads as 0, so a cached body without one never reports an
            // update.
            if (latest <= current) return null
            Info(
                versionCode = latest,
                versionName = o.optString("versionName"),
                url = o.optString("url", "https://app.example/android/"),
                notes = o.optString("notes"),
                required = current < o.optInt("minVersionCode", 0)
            )
        } catch (e: Exception) { null }
    }

    /** 前回チェックから20時間経過していれば version.json を取得してキャッシュ。保存後 done を呼ぶ。 */
    fun checkDaily(ctx: Context, done: () -> Unit) {
        val now = System.currentTimeMillis()
        // The stored time defaults to 0, so the first call always fetches. 20 hours is 72,000,000
        // ms.
        if (now - prefs(ctx).getLong("at", 0L) < 20 * 3600 * 1000L) return   // まだ新しい
        val app = ctx.applicationContext
        Thread {
            try {
                val conn = URL(URL_JSON).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.useCaches = false
                conn.setRequestProperty("User-Agent", "WatchSnipeAndroid/${BuildConfigInfo.VERSION}")
                // On a non-200 reply or any exception, "at" is not updated and done is not called,
                // so the next call tries again.
                if (conn.responseCode != 200) return@Thread
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // The parsed object is thrown away; this line only lets bad JSON throw before
                // anything is stored.
                JSONObject(body)  // パース検証（壊れたJSONはキャッシュしない）
                prefs(app).edit().putString("info", body).putLong("at", now).apply()
                Handler(Looper.getMainLooper()).post { done() }
            } catch (e: Exception) { }
        }.start()
    }
}
