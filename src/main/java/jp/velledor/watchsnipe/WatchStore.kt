/*
 * Keeps the latest fetched watch list as JSON in the "watch" preferences, with the fetch time,
 * page and last page size; save builds the list page by page, patch rewrites one entry, and items
 * reads it back.
 */
package jp.velledor.watchsnipe

import android.content.Context

import org.json.JSONArray

// 取得したウォッチ一覧の最新結果を SharedPreferences に保持する。
object WatchStore {
    private const val PREFS = "watch"

    fun items(ctx: Context): List<WatchItem> {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("items", "[]") ?: "[]"
        // Unparseable stored text yields an empty list, and entries that fail to parse are dropped
        // rather than failing the whole read.
        val arr = try { JSONArray(s) } catch (e: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull {
            try { WatchItem.fromJson(arr.getJSONObject(it)) } catch (e: Exception) { null }
        }
    }

    fun fetchedAt(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("at", 0L)
    fun pages(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("pages", 0)
    fun lastPageCount(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("lastCount", 0)

    // 指定idのアイテムの価格・終了時刻・入札数を部分更新する。変化がなければ書き込まない。
    fun patch(ctx: Context, id: String, st: ItemState) {
        val cur = items(ctx)
        val i = cur.indexOfFirst { it.id == id }
        if (i < 0) return
        val o = cur[i]
        // A non-positive price, an empty end time or negative bids count as unknown and keep the
        // stored value; for example, price 0 with bids 3 updates only bids.
        val updated = o.copy(
            price = if (st.price > 0) st.price else o.price,
            endIso = st.endIso.ifEmpty { o.endIso },
            bids = if (st.bids >= 0) st.bids else o.bids)
        if (updated == o) return
        val arr = JSONArray()
        cur.forEachIndexed { j, it -> arr.put(if (j == i) updated.toJson() else it.toJson()) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("items", arr.toString()).apply()
    }

    fun save(ctx: Context, page: Int, got: List<WatchItem>) {
        // 1p目＝一覧リセット、次頁＝既存idと重複しないものを追記。
        val merged = if (page <= 1) got else {
            val prev = items(ctx)
            val seen = prev.map { it.id }.toHashSet()
            // Only ids already stored are filtered out, so duplicates within got itself are kept;
            // lastCount below records got.size before this filtering.
            prev + got.filter { it.id !in seen }
        }
        val arr = JSONArray(); merged.forEach { arr.put(it.toJson()) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("items", arr.toString())
            .putLong("at", System.currentTimeMillis()).putInt("pages", page)
            .putInt("lastCount", got.size).apply()
    }
}
