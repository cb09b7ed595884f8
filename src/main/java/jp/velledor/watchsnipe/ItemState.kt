/*
 * Holds one auction item's state as read from the auction page, built from a JSON string by parse,
 * with helpers for end times and tax-adjusted budgets. Missing keys fall back to defaults instead
 * of failing: empty strings, 0, false, or -1 for bids. won and autoExt stay null when their key is
 * absent or JSON null.
 */
package jp.velledor.watchsnipe

import org.json.JSONObject

/** ヤフオク側から読み取った現在の状態 */
data class ItemState(
    val title: String,
    val price: Int,
    val tax: String,         // "込"|"別"|"" — "" は税区分なし
    val endIso: String,      // ISO8601、取れなければ ""
    val ended: Boolean,
    val highest: Boolean,    // 自分が現在の最高額入札者か
    val won: Boolean?,
    val autoExt: Boolean?,
    val rejected: Boolean,
    val seller: String,
    val fixed: Boolean,
    val bidBtn: Boolean,     // 入札ボタンあり
    val loginLink: Boolean = false,
    val bids: Int = -1,      // 入札件数、取れなければ -1
    val img: String = "",    // 商品画像URL
    val acct: String = "",   // アカウント名
    val acctIcon: String = "" // アカウントアイコンURL
) {
    /**
     * Recomputed on every access; it is 0 when endIso is blank or cannot be parsed.
     */
    val endAt: Long get() = parseIso(endIso)
    /**
     * An all-default state (price 0, not ended, empty endIso, not fixed) counts as unreadable; any
     * one of these signs makes it readable.
     */
    val readable: Boolean get() = price > 0 || ended || endIso.isNotEmpty() || fixed

    companion object {
        fun parse(json: String): ItemState? = try {
            val o = JSONObject(json)
            ItemState(
                o.optString("title"),
                o.optInt("price"),
                o.optString("tax"),
                o.optString("end"),
                o.optBoolean("ended"),
                o.optBoolean("highest"),
                if (o.isNull("won")) null else o.optBoolean("won"),
                if (o.isNull("autoExt")) null else o.optBoolean("autoExt"),
                o.optBoolean("rejected"),
                o.optString("seller"),
                o.optBoolean("fixed"),
                o.optBoolean("bidBtn"),
                o.optBoolean("loginLink"),
                o.optInt("bids", -1),
                o.optString("img"),
                o.optString("acct"),
                o.optString("acctIcon")
            )
        } catch (e: Exception) {
            // Malformed JSON yields null rather than a partly filled state.
            null
        }

        fun parseIso(s: String): Long {
            if (s.isBlank()) return 0
            return try {
                // Text with an explicit offset or Z converts directly. Anything else falls through
                // to the local-time parse below, and a second failure gives 0.
                java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli()
            } catch (e: Exception) {
                // オフセットなしは日本時間(+09:00)とみなす
                try { java.time.LocalDateTime.parse(s).toInstant(java.time.ZoneOffset.ofHours(9)).toEpochMilli() } catch (e2: Exception) { 0 }
            }
        }

        /** 税区分が「込」「別」なら上限を × 10/11 にする */
        fun effectiveBudget(budget: Int, tax: String): Int =
            if (tax == "込" || tax == "別") budget * 10 / 11 else budget

        /** 税区分が「込」「別」か */
        fun isStoreTax(tax: String): Boolean = tax == "込" || tax == "別"
    }
}
