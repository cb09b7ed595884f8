package jp.velledor.watchsnipe

/** 入札実行の抽象 */
interface Bidder {
    /** snipe の入札を実行する。onBid は入札時、done は結果が出たときに呼ばれる */
    fun run(snipe: Snipe, onBid: () -> Unit, done: (BidOutcome) -> Unit)

    /** 勝敗の確定を確認し、結果を done で返す */
    fun settle(snipe: Snipe, done: (BidOutcome) -> Unit)

    /** 事前の準備。既定では何もしない */
    fun prewarm(snipe: Snipe) {}

    /** 後始末。既定では何もしない */
    fun close() {}
}
