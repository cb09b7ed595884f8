/*
 * Loads pages in an off-screen WebView and evaluates JavaScript there, dropping callbacks once
 * closed. Each load bumps a sequence number, and start and finish events count toward loadFinished
 * only when their URL contains the last path segment of the requested URL. The view is created
 * lazily and is rebuilt on the next load after its render process dies, which also clears
 * loadedUrl and calls onGone.
 */
package jp.velledor.watchsnipe

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONTokener

/** 画面に出さない WebView でページを読み込み、JS を評価する */
class HiddenPage(
    private val ctx: Context,
    private val log: StepLog?
) {
    private var wv: WebView? = null
    val h = Handler(Looper.getMainLooper())
    var closed = false
        private set

    /** 読み込みの世代管理。load() ごとに loadSeq が進む */
    private var loadSeq = 0
    private var startedSeq = 0
    /** onPageFinished が当該世代で一度でも届いたか（URL を問わない） */
    private var anyFinishedSeq = 0
    /** 当該世代で対象ページの読み込みが完了したか */
    private var finishedSeq = 0
    var loadedAt = 0L
        private set
    val loadFinished: Boolean get() {
        // Stays false within 300 ms of the latest load even if a finish arrived, e.g. loaded at
        // 1000 and queried at 1250 gives false.
        if (loadSeq == 0 || SystemClock.elapsedRealtime() - loadedAt < 300) return false
        if (finishedSeq == loadSeq) return true
        // 対象ページの完了が届かなくても、15秒経てば何らかの完了で代用する
        return anyFinishedSeq == loadSeq && SystemClock.elapsedRealtime() - loadedAt > 15_000
    }
    var loadedUrl: String? = null
        private set

    /** 読み込んだ URL の最後のパス部分 */
    private fun target(): String = (loadedUrl ?: "").substringAfterLast('/')

    /**
     * An empty target, e.g. a URL ending in '/', never matches, so such loads can only finish via
     * the 15-second fallback.
     */
    private fun isTarget(url: String?): Boolean =
        target().isNotEmpty() && (url ?: "").contains(target())

    private fun view(): WebView {
        val cur = wv
        if (cur != null) return cur
        val w = WebView(ctx.applicationContext)
        Web.setup(ctx, w)
        // Blocks images, then measures, lays out and resumes the detached view at a fixed
        // 1280×2400 size.
        w.settings.blockNetworkImage = true
        w.settings.offscreenPreRaster = true
        w.measure(
            View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY)
        )
        w.layout(0, 0, W, H)
        w.onResume()
        w.resumeTimers()
        w.webViewClient = object : WebViewClient() {
            override fun onPageStarted(v: WebView?, url: String?, f: Bitmap?) {
                // Records the start only for the target URL, which the finish handler requires
                // before marking the load complete.
                if (isTarget(url)) startedSeq = loadSeq
            }
            override fun onPageFinished(v: WebView?, url: String?) {
                log?.add("ページ読み込み完了 ${(url ?: "").take(80)}")
                // Any finish, whatever its URL, arms the 15-second fallback in loadFinished.
                anyFinishedSeq = loadSeq
                if (startedSeq == loadSeq && isTarget(url)) finishedSeq = loadSeq
            }
            override fun onReceivedError(v: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                if (req?.isForMainFrame == true) log?.add("読み込みエラー ${err?.errorCode} ${err?.description}")
            }
            // 描画プロセスが落ちてもアプリごと落ちないよう、WebView を破棄して onGone で知らせる
            override fun onRenderProcessGone(v: WebView?, d: RenderProcessGoneDetail?): Boolean {
                log?.add("ブラウザの部品が止まった（${
                    if (d?.didCrash() == true) "異常終了" else "メモリ不足で止められた"
                }）")
                // Clears wv only if the dead view is the current one, so the next load builds a
                // fresh view.
                if (wv === v) wv = null
                try { v?.destroy() } catch (_: Exception) {}
                loadedUrl = null
                onGone?.invoke()
                return true
            }
        }
        wv = w
        return w
    }

    var onGone: (() -> Unit)? = null

    fun load(url: String) {
        if (closed) return
        // A new sequence number invalidates start and finish marks from earlier loads.
        loadSeq++
        loadedUrl = url
        loadedAt = SystemClock.elapsedRealtime()
        view().loadUrl(url)
    }

    fun currentUrl(): String = wv?.url ?: ""

    fun eval(js: String, cb: (String) -> Unit) {
        val w = wv ?: return
        if (closed) return
        // Results arriving after close are dropped, and the raw JSON result is unquoted before the
        // callback.
        w.evaluateJavascript(js) { raw -> if (!closed) cb(unquote(raw)) }
    }

    fun later(ms: Long, f: () -> Unit) {
        h.postDelayed({ if (!closed) f() }, ms)
    }

    fun cancelPending() {
        // Removes every pending later task and anything else posted to this handler, leaving the
        // page open.
        h.removeCallbacksAndMessages(null)
    }

    fun close() {
        closed = true
        h.removeCallbacksAndMessages(null)
        wv?.let {
            it.stopLoading()
            it.destroy()
        }
        wv = null
    }

    /** evaluateJavascript の結果（JSON 表現）をただの文字列に戻す */
    private fun unquote(raw: String?): String {
        if (raw == null || raw == "null") return ""
        return try {
            // A JSON string such as "\"abc\"" becomes abc, numbers and objects become their text,
            // and unparsable input is returned unchanged.
            JSONTokener(raw).nextValue()?.toString() ?: ""
        } catch (_: Exception) {
            raw
        }
    }

    companion object {
        private const val W = 1280
        private const val H = 2400
    }
}
