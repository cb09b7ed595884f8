/*
 * Shows an auction-site sign-in page in a WebView, under a bar with a hint and a done button.
 * Whenever an auction-site page finishes loading, injected script reads the account name and icon
 * from the page header. The decoded JSON text is passed to Web.saveAccount, and the hint is
 * updated. Web.clearAccount runs first, before any page can load. Cookies are flushed on pause and
 * on destroy, and the companion flag closed becomes true once the activity is destroyed and is
 * never reset here.
 */
package jp.velledor.watchsnipe

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class LoginActivity : AppCompatActivity() {

    /** onDestroy で true になる */
    companion object { @Volatile var closed = false }

    /**
     * Assigned in onCreate before any listener or lifecycle callback can use it.
     */
    private lateinit var wv: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Web.clearAccount(this)
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(24, 12, 24, 12)
        }
        val hint = TextView(this).apply {
            text = "ヤフオクにログインしてください。終わったら「完了」"
            textSize = 13f
            // Width 0 with weight 1 lets the hint fill the space the button leaves.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val doneBtn = Button(this).apply {
            text = "完了"
            // Finishing leads to onDestroy, which flushes cookies and sets closed.
            setOnClickListener { finish() }
        }
        bar.addView(hint); bar.addView(doneBtn)

        wv = WebView(this).apply { Web.setup(this@LoginActivity, this) }
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // ヤフオク本体のページだけDOMからアカウント名とアイコンを読んで保存する
                if (url == null) return
                // Pages on other hosts, such as the sign-in pages, are skipped.
                if (!url.startsWith("https://auctions.yahoo.co.jp")) return
                // Web.ACCT_JS tries several header selectors in turn. It collapses whitespace, cuts
                // the name to 40 characters and the icon src to 300, and returns empty strings
                // when nothing matches.
                view?.evaluateJavascript(Web.ACCT_JS) { r ->
                    // 結果はJSON文字列リテラルで返るので一度デコードする
                    val json = runCatching {
                        // If the result is not a string, for example null, the callback returns
                        // without saving anything.
                        org.json.JSONTokener(r).nextValue() as? String
                    }.getOrNull() ?: return@evaluateJavascript
                    Web.saveAccount(this@LoginActivity, json)
                    // The name is read back through Web instead of from the raw JSON, and the hint
                    // changes only when that name is non-empty.
                    val acc = Web.accountName(this@LoginActivity)
                    if (acc.isNotEmpty()) hint.text = "ログインできました：$acc\nよければ「完了」を押してください"
                }
            }
        }

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(bar)
        // Height 0 with weight 1 gives the WebView all the height below the bar.
        col.addView(wv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(col)
        ViewCompat.setOnApplyWindowInsetsListener(col) { v, insets ->
            // システムバーとIMEに隠れないよう、その分を padding にする
            val sysIns = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.setPadding(sysIns.left, sysIns.top, sysIns.right, sysIns.bottom); insets
        }
        // 戻るは WebView の履歴があればそちらを戻り、無ければ閉じる
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (wv.canGoBack()) wv.goBack() else finish() }
        })
        // Loading starts at the sign-in page, whose done parameter sends the browser on to the
        // auction top page after sign-in, which in turn triggers the account read above.
        wv.loadUrl(Web.LOGIN_URL)
    }

    /**
     * Flushing here writes session cookies to storage even if onDestroy never runs.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    override fun onDestroy() {
        closed = true
        CookieManager.getInstance().flush()
        // Cookies are flushed before the WebView is destroyed, and wv must not be used after this
        // call.
        wv.destroy()
        super.onDestroy()
    }
}
