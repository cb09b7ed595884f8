/*
 * Stores Snipe records as a single JSON array string in private SharedPreferences. all parses that
 * array and save rewrites it whole; put, get and activeFor all go through all, so every lookup
 * parses the stored text again. all, save and put are synchronized on the same object, so put's
 * read, replace and save run as one step against the other synchronized calls.
 */
package jp.velledor.watchsnipe

import android.content.Context
import org.json.JSONArray

/** スナイプの保存。完了済みは直近60件に間引く。 */
object SnipeStore {

    private const val PREFS = "snipes"
    private const val KEY = "list"
    private const val KEEP_DONE = 60

    @Synchronized
    fun all(ctx: Context): MutableList<Snipe> {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "[]") ?: "[]"
        // If the stored text cannot be parsed, the result is an empty list rather than an
        // exception.
        val arr = try { JSONArray(s) } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<Snipe>()
        for (i in 0 until arr.length()) {
            // 壊れた要素は読み飛ばす
            val snipe = try { Snipe.fromJson(arr.getJSONObject(i)) } catch (e: Exception) { null }
            snipe?.let { out.add(it) }
        }
        return out
    }

    @Synchronized
    fun save(ctx: Context, list: List<Snipe>) {
        // Active snipes are always kept. Done ones are sorted by id, highest first, and only 60
        // survive: with 75 done, the 15 lowest ids are dropped. Actives are written first, so the
        // caller's order is not kept.
        val (active, done) = list.partition { it.active }
        val keepDone = done.sortedByDescending { it.id }.take(KEEP_DONE)
        val arr = JSONArray()
        for (s in active + keepDone) arr.put(s.toJson())
        // commit(): 同期保存
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).commit()
    }

    fun get(ctx: Context, id: Long): Snipe? = all(ctx).firstOrNull { it.id == id }

    /** 置換 or 追記。 */
    @Synchronized
    fun put(ctx: Context, s: Snipe) {
        val list = all(ctx)
        val i = list.indexOfFirst { it.id == s.id }
        // Matching is by id, so an existing entry is replaced in place and a new one goes at the
        // end.
        if (i >= 0) list[i] = s else list.add(s)
        save(ctx, list)
    }

    /** 同一 aid のアクティブな本番スナイプ。 */
    fun activeFor(ctx: Context, aid: String): Snipe? =
        all(ctx).firstOrNull { it.active && it.aid == aid && !it.dryRun }
}
