/*
 * Stand-in browser engine: a Robolectric shadow of android.webkit.WebView (Robolectric's own runs
 * no script) that loads pages and runs their scripts with HtmlUnit. Page events go to the
 * WebViewClient on the main looper, as a real WebView posts them; evaluateJavascript answers with
 * the JSON text of the script's value. Cookies are shared with android.webkit.CookieManager.
 * Registered with shadows= in robolectric.properties.
 */
package stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.htmlunit.BrowserVersion
import org.htmlunit.Page
import org.htmlunit.WebClient
import org.htmlunit.corejs.javascript.Undefined
import org.htmlunit.html.HtmlPage
import org.htmlunit.util.Cookie
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.net.URL

@Implements(WebView::class)
class HtmlUnitWebView : ShadowWebView() {
    @RealObject private lateinit var real: WebView
    private val main = Handler(Looper.getMainLooper())
    private var browser: WebClient? = null
    /** 最後に WebViewClient へ知らせたページ */
    private var shown: Page? = null
    private var lastUrl: String? = null

    private fun browser(): WebClient = browser ?: WebClient(BrowserVersion.CHROME).apply {
        options.isThrowExceptionOnScriptError = false
        options.isThrowExceptionOnFailingStatusCode = false
        options.isPrintContentOnFailingStatusCode = false
        options.isDownloadImages = false
        options.timeout = 15_000
        browser = this
    }

    private fun page(): Page? = browser?.currentWindow?.enclosedPage

    /**
     * The page loads and its scripts run before loadUrl returns, unlike a real WebView, which
     * loads asynchronously.
     */
    @Implementation
    override fun loadUrl(url: String) {
        lastUrl = url
        val b = browser()
        // CookieManager のクッキーをこの URL に持ち込む
        val host = Uri.parse(url).host ?: ""
        CookieManager.getInstance().getCookie(url)?.split(';')?.map { it.trim() }?.filter { '=' in it }?.forEach {
            b.cookieManager.addCookie(Cookie(host, it.substringBefore('='), it.substringAfter('=')))
        }
        try {
            b.getPage<Page>(url)
            changed()
        } catch (e: Exception) {
            val req = request(url)
            main.post {
                webViewClient?.onReceivedError(real, req, object : WebResourceError() {
                    // Every failed load reports code -2 here, whatever went wrong, whereas a real
                    // WebView gives a code that matches the failure.
                    override fun getErrorCode() = -2
                    override fun getDescription(): CharSequence = e.toString()
                })
                webViewClient?.onPageFinished(real, url)
            }
        }
    }

    /**
     * Extra headers are dropped in this stub, whereas a real WebView sends them with the request.
     */
    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) = loadUrl(url)

    @Implementation
    override fun getUrl(): String? = page()?.url?.toString() ?: lastUrl

    @Implementation
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        val p = page() as? HtmlPage
        val json = try {
            toJson(p?.executeJavaScript(script)?.javaScriptResult)
        } catch (e: Exception) {
            "null"
        }
        try { browser?.loadDownloadedResponses() } catch (_: Exception) {}
        main.post { resultCallback?.onReceiveValue(json) }
        changed()
    }

    @Implementation
    fun stopLoading() {}

    @Implementation
    override fun destroy() {
        browser?.close()
        browser = null
    }

    @Implementation
    override fun canGoBack(): Boolean = (browser?.currentWindow?.history?.index ?: 0) > 0

    @Implementation
    override fun goBack() {
        browser?.currentWindow?.history?.back()
        changed()
    }

    /** ページが変わっていたら、開始と完了を知らせ、クッキーを CookieManager に戻す */
    private fun changed() {
        val p = page() ?: return
        if (p === shown) return
        shown = p
        val url = p.url.toString()
        browser?.getCookies(URL(url))?.forEach { c ->
            CookieManager.getInstance().setCookie(url, "${c.name}=${c.value}")
        }
        main.post {
            webViewClient?.onPageStarted(real, url, null)
            webViewClient?.onPageFinished(real, url)
        }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Objects and arrays all come back as {} here, unlike a real WebView, which passes their full
     * JSON.
     */
    private fun toJson(v: Any?): String = when (v) {
        null, is Undefined -> "null"
        is CharSequence -> JSONObject.quote(v.toString())
        is Boolean -> v.toString()
        is Number -> v.toDouble().let { d -> if (d == Math.floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString() }
        else -> "{}"
    }
}
