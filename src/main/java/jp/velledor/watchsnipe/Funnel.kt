/*
 * Counts named funnel events in private preferences and exports every integer count as a JSON
 * object.
 */
package jp.velledor.watchsnipe

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/** 送客ファネルのカウンタ。キーは英小文字と _ のみ（1〜32文字）を受け付ける */
object Funnel {
    private const val PREFS = "funnel"

    /**
     * Synchronized so two parallel hits cannot read the same old count and lose an increment.
     */
    @Synchronized
    fun hit(ctx: Context, name: String) {
        // Invalid names, e.g. ones with digits or capitals, are silently ignored.
        if (!name.matches(Regex("^[a-z_]{1,32}$"))) return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.edit().putInt(name, p.getInt(name, 0) + 1).apply()
    }

    @Throws(JSONException::class)
    fun snapshot(ctx: Context): JSONObject {
        val j = JSONObject()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.forEach { (k, v) ->
            if (v is Int) j.put(k, v)
        }
        return j
    }
}
