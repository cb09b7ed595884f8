package jp.velledor.watchsnipe

/** 入札結果。code は結果の識別子、detail はその説明 */
data class BidOutcome(
    val code: String,
    val detail: String,
    val bids: Int = 0,
    val state: ItemState? = null
) {
    /** 成功とみなす結果か */
    val success: Boolean
        get() = code == "reached_confirm" || code == "highest" || code == "sniped_full"
}
