/*
 * Snipe holds one scheduled bid: its target, amount and fire time, plus progress and display
 * fields that are updated as it runs. toJson writes every constructor field under a key named
 * after its property, and the companion's fromJson reads those same keys back, so a record
 * survives a round trip. The companion also defines the status, phase and mode string constants,
 * the ACTIVE set behind the active property, and helpers that turn these strings into Japanese
 * display text. Because status, phase and mode are plain strings, an unknown value is kept rather
 * than rejected.
 */
package jp.velledor.watchsnipe

import org.json.JSONException
import org.json.JSONObject

/** 一件の予約スナイプ。JSON との相互変換つき */
data class Snipe(
    val id: Long,
    val url: String,
    var amount: Int,        // 入札額
    var fireAt: Long,       // エポックms：この時刻に発射
    val dryRun: Boolean,    // 試し打ち
    var status: String = STATUS_WAITING,
    var result: String = "",  // 直近の状態行
    var log: String = "",     // 試し打ち記録
    var title: String = "",
    var endAt: Long = 0,        // 終了時刻 (ms)
    var leadSec: Int = DEFAULT_LEAD_SEC, // 自動延長なしの品なら NO_EXT_LEAD_SEC
    var phase: String = PHASE_FIRE,      // だめ押し中は PHASE_SETTLE
    var price: Int = 0,         // 現在価格
    var tax: String = "",       // 税表示
    var autoExt: Int = -1,      // 自動延長分数（0＝延長なし品／-1＝未判定）
    var bids: Int = 0,          // 入札回数
    var windows: Int = 0,       // 延長ウインドウ消化済み回数
    var itemBids: Int = -1,     // 出品の入札件数（-1＝未取得）
    var mode: String = MODE_STING, // MODE_STING／MODE_FULL
    var img: String = "",       // 商品サムネ
    var acct: String = ""       // 登録アカウント名
) {
    val aid: String get() = url.substringAfterLast('/')
    /**
     * True only for the four statuses in ACTIVE. Every other value, including an unrecognised
     * string, counts as finished.
     */
    val active: Boolean get() = status in ACTIVE

    /**
     * Puts all 21 constructor fields, using the same key names that fromJson reads. fromJson
     * requires id, url and fireAt, so renaming one of these keys makes stored records throw
     * JSONException on load. Renaming any other key makes that field fall back to its default.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("url", url).put("amount", amount).put("fireAt", fireAt)
        .put("dryRun", dryRun).put("status", status).put("result", result)
        .put("log", log).put("title", title).put("endAt", endAt)
        .put("leadSec", leadSec).put("phase", phase).put("price", price)
        .put("tax", tax).put("autoExt", autoExt).put("bids", bids)
        .put("windows", windows).put("itemBids", itemBids).put("mode", mode)
        .put("img", img).put("acct", acct)

    companion object {
        const val STATUS_WAITING = "waiting"
        const val STATUS_WATCHING = "watching"  // 入札済み・見守り中
        const val STATUS_SETTLING = "settling"  // 終了・結果の確認待ち
        const val STATUS_RUNNING = "running"
        const val STATUS_DONE = "done"          // 試し打ちOK
        const val STATUS_WON = "won"            // 落札
        const val STATUS_LOST = "lost"          // 落札できず
        const val STATUS_MISSED = "missed"      // 間に合わず
        const val STATUS_OVER_BUDGET = "over_budget"
        const val STATUS_CANCELED = "canceled"  // 取り消し
        const val STATUS_QUOTA = "quota_out"    // 無料の回数切れ
        const val STATUS_FAILED = "failed"
        const val STATUS_UNKNOWN = "unknown"  // 結果が読めない＝人が確かめる
        // Adding a status here makes active treat it as still in progress.
        val ACTIVE = setOf(
            STATUS_WAITING, STATUS_RUNNING, STATUS_WATCHING, STATUS_SETTLING
        )
        // fromJson uses PHASE_FIRE when the phase key is missing.
        const val PHASE_FIRE = "fire"
        const val PHASE_SETTLE = "settle"

        // leadFor picks NO_EXT_LEAD_SEC only when autoExt is exactly 0, so a not-yet-known autoExt
        // of -1 still gets 30 seconds.
        const val DEFAULT_LEAD_SEC = 30   // 既定のリード（秒）
        const val NO_EXT_LEAD_SEC = 10    // 自動延長なし品のリード（秒）
        const val MODE_STING = "sting"    // チクチク（既定）
        const val MODE_FULL = "full"      // 一撃
        // Any status not listed falls through to "失敗". This covers STATUS_FAILED as well as
        // unrecognised strings.
        fun label(status: String) = when (status) {
            STATUS_WAITING -> "予約中"
            STATUS_WATCHING -> "入札済み・見守り中"
            STATUS_SETTLING -> "終了・結果の確認待ち"
            STATUS_RUNNING -> "入札の操作中"
            STATUS_DONE -> "試験OK"
            STATUS_WON -> "落札"
            STATUS_LOST -> "落札できず"
            STATUS_OVER_BUDGET -> "予算切れ"
            STATUS_MISSED -> "間に合わず"
            STATUS_CANCELED -> "取り消し"
            STATUS_QUOTA -> "無料の回数切れ"
            STATUS_UNKNOWN -> "結果を確かめてください"
            else -> "失敗"
        }

        // Returns "一撃" only for exactly MODE_FULL. Any other string, including an empty one, is
        // shown as "チクチク".
        fun modeName(m: String) = if (m == MODE_FULL) "一撃" else "チクチク"

        /** id・url・fireAt は必須、それ以外は欠けていれば既定値（dryRun は欠けていれば ON） */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): Snipe = Snipe(
            id = o.getLong("id"),
            url = o.getString("url"),
            amount = o.optInt("amount"),
            fireAt = o.getLong("fireAt"),
            dryRun = o.optBoolean("dryRun", true),
            status = o.optString("status", STATUS_WAITING),
            result = o.optString("result"),
            log = o.optString("log"),
            title = o.optString("title"),
            endAt = o.optLong("endAt"),
            leadSec = o.optInt("leadSec", DEFAULT_LEAD_SEC),
            phase = o.optString("phase", PHASE_FIRE),
            price = o.optInt("price"),
            tax = o.optString("tax"),
            autoExt = o.optInt("autoExt", -1),
            bids = o.optInt("bids"),
            windows = o.optInt("windows"),
            itemBids = o.optInt("itemBids", -1),
            mode = o.optString("mode", MODE_STING),
            img = o.optString("img"),
            acct = o.optString("acct")
        )

        /** 自動延長なし品（autoExt == 0）は NO_EXT_LEAD_SEC、それ以外は DEFAULT_LEAD_SEC */
        fun leadFor(autoExt: Int): Int = if (autoExt == 0) NO_EXT_LEAD_SEC else DEFAULT_LEAD_SEC
    }
}
