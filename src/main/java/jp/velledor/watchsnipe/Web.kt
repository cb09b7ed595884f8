/*
 * Sets up WebViews to act as a desktop browser and remembers the signed-in account's display name
 * and icon in private SharedPreferences. The stored name and icon are returned only while the
 * cookie store still holds a login cookie, so reads fall back to empty once cookies are gone, even
 * if the preferences remain. saveAccount is fed the JSON produced by ACCT_JS.
 */
package jp.velledor.watchsnipe

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import org.json.JSONObject

/**
 * ウォッチリスト取得／出品リスト取得で共有するブラウザ設定
 *  と アカウント情報（表示名＋アイコン）の記憶。
 */
object Web {
    private const val PREFS = "web"
    const val LOGIN_URL = "https://login.yahoo.co.jp/config/login?" +
        ".src=auc&.done=https%3A%2F%2Fauctions.yahoo.co.jp%2F"

    /** 読込完了したウォッチリストから、ユーザー名・アイコンURLを取り出す式／そのラップ。 */
    const val ACCT_JS = "JSON.stringify((function(){\n" +
        "  var n=document.querySelector('[data-mhd=\"userNameLink\"]')" +
        "||document.querySelector('.mhdPcUserName__link')||document.querySelector('.mhdPcUserName')" +
        "||document.querySelector('.mhdSpProfile__info__name-text');\n" +
        "  var i=document.querySelector('img[data-mhd=\"userIcon\"]');\n" +
        "  return {name:n?n.textContent.replace(/\\s+/g,' ').trim().slice(0,40):''," +
        "icon:i?(i.getAttribute('src')||'').slice(0,300):''};\n})())"
    /**
     * Same lookup as ACCT_JS, but it evaluates to the object itself rather than a JSON string.
     */
    const val ACCT_EXPR = "(function(){\n  var n=document.querySelector('[data-mhd=\"userNameLink\"]')" +
        "||document.querySelector('.mhdPcUserName__link')||document.querySelector('.mhdPcUserName')" +
        "||document.querySelector('.mhdSpProfile__info__name-text');\n" +
        "  var i=document.querySelector('img[data-mhd=\"userIcon\"]');\n" +
        "  return {name:n?n.textContent.replace(/\\s+/g,' ').trim().slice(0,40):''," +
        "icon:i?(i.getAttribute('src')||'').slice(0,300):''};\n})()"

    /** デスクトップ用UA。Chromeの版はWebView本体のUAに合わせる（取れなければ固定値）。 */
    fun desktopUa(ctx: Context): String {
        // If the default UA cannot be read, base is empty and the fixed Chrome token is used.
        // Otherwise the engine's own Chrome token is kept.
        val base = try { WebSettings.getDefaultUserAgent(ctx) } catch (e: Exception) { "" }
        val chrome = Regex("Chrome/[0-9.]+").find(base)?.value ?: "Chrome/140.0.0.0"
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "$chrome Safari/537.36"
    }

    /**
     * 動作に必要なWebView設定を一括で適用する（JavaScript・DOMストレージ・Cookie・デスクトップUA）。
     */
    @Suppress("SetJavaScriptEnabled")
    fun setup(ctx: Context, wv: WebView) {
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            userAgentString = desktopUa(ctx)
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false  // ＋／－ボタンを出さない（ピンチはそのまま使える）
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, so every WebView that needs them must
            // go through setup.
            setAcceptThirdPartyCookies(wv, true)
        }
    }

    fun saveAccount(ctx: Context, json: String) {
        // Malformed JSON is ignored, and whatever was stored before stays in place.
        val o = try { JSONObject(json) } catch (e: Exception) { return }
        saveAccount(ctx, o.optString("name"), o.optString("icon"))
    }

    fun saveAccount(ctx: Context, name: String, icon: String) {
        // The name is trimmed and capped at 40 characters. An empty name stores nothing, so a
        // failed lookup never overwrites a saved account.
        val n = name.trim().take(40)
        if (n.isEmpty()) return
        // Relative, http or data icon URLs are stored as empty.
        val httpsIcon = if (icon.startsWith("https://")) icon else ""
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("acct", n).putString("acctIcon", httpsIcon).apply()
    }

    /** 記憶中の表示名。ログインCookieが無ければ空（＝未ログイン扱い）。 */
    fun accountName(ctx: Context): String =
        if (looksLoggedIn()) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("acct", "") ?: "" else ""

    /** 記憶中のアイコンURL。ログインCookieが無ければ空（＝未ログイン扱い）。 */
    fun accountIcon(ctx: Context): String =
        if (looksLoggedIn()) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("acctIcon", "") ?: "" else ""

    /** 記憶しているアカウント名・アイコンを消す。 */
    fun clearAccount(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("acct").remove("acctIcon").apply()
    }

    /** auctions.yahoo.co.jp のCookieに Yahooログインの印（T／SSL）があるか。 */
    fun looksLoggedIn(): Boolean {
        // Having no cookies for the site counts as logged out.
        val c = CookieManager.getInstance().getCookie("https://auctions.yahoo.co.jp") ?: return false
        // The pattern needs T= or SSL= at the start or after a semicolon, so "a=1; T=x" matches
        // but "XT=1" does not.
        return Regex("(^|;\\s*)(T|SSL)=").containsMatchIn(c)
    }
}
