/*
 * Chooses the Bidder implementation; each call builds a new WebViewBidder.
 */
package jp.velledor.watchsnipe

import android.content.Context

/** 入札手段の選択点。現在は WebViewBidder を返す */
object Bidders {
    fun forSnipe(ctx: Context, log: StepLog): Bidder = WebViewBidder(ctx, log)
}
