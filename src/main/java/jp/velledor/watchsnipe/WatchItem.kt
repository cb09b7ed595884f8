/*
 * Models one watched auction entry and round-trips it through a JSON object, storing endIso under
 * the key "end".
 */
package jp.velledor.watchsnipe

import org.json.JSONObject

data class WatchItem(
    val id: String,
    val title: String,
    val price: Int,
    val img: String,
    val endIso: String,
    val rem: String,
    val bids: Int,
    val mine: Boolean
) {
    val url get() = "https://auctions.yahoo.co.jp/jp/auction/$id"
    val endAt get() = ItemState.parseIso(endIso)
    fun toJson() = JSONObject().put("id", id).put("title", title).put("price", price)
        .put("img", img).put("end", endIso).put("rem", rem).put("bids", bids).put("mine", mine)
    companion object {
        // Missing bids reads as -1 rather than 0; other missing fields become empty strings, 0 or
        // false.
        fun fromJson(o: JSONObject) = WatchItem(o.optString("id"), o.optString("title"),
            o.optInt("price"), o.optString("img"), o.optString("end"), o.optString("rem"),
            o.optInt("bids", -1), o.optBoolean("mine"))
    }
}
