/*
 * Shows one item page (the intent's "url" extra) in a WebView set up by Web.setup. Back goes back
 * in the WebView's history, then closes; cookies are flushed on pause, as in LoginActivity.
 */
package jp.velledor.watchsnipe

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class ItemActivity : AppCompatActivity() {
    private lateinit var wv: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wv = WebView(this).apply { Web.setup(this@ItemActivity, this) }
        // ページ内のリンクもこの画面の中で開く
        wv.webViewClient = WebViewClient()
        setContentView(wv)
        ViewCompat.setOnApplyWindowInsetsListener(wv) { v, insets ->
            val sysIns = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sysIns.left, sysIns.top, sysIns.right, sysIns.bottom); insets
        }
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (wv.canGoBack()) wv.goBack() else finish() }
        })
        wv.loadUrl(intent.getStringExtra("url") ?: return)
    }

    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    override fun onDestroy() {
        wv.destroy()
        super.onDestroy()
    }
}
