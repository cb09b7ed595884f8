/*
 * Robolectric tests of the home screen, the sign-in flow and ItemActivity, each run against
 * StubSite, which is started before every test. They find views and check text through the Stage
 * helpers, and they poll asynchronous WebView work with Stage.until.
 */
package jp.velledor.watchsnipe

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun site() = Stage.site()

    @Test fun startShowsTheHomeScreen() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // On a fresh start the test expects the not-signed-in account text and a full count of 20
        // free bids.
        val t = Stage.texts(home)
        for (part in listOf("ヤフオク：ログインしていません", "ヤフオクにログイン", "はじめの20回：残り20回", "登録",
                "会員になる", "予約", "ウォッチリスト")) assertTrue(part, t.contains(part))
    }

    /** ホームのボタンからログインし、戻るとアカウントが出る */
    @Test fun signInFromHome() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        Stage.button(ctl.get(), "ヤフオクにログイン").performClick()
        val intent = shadowOf(ctl.get()).nextStartedActivity
        // The LoginActivity is built from the exact Intent the home button started.
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertNotNull(login.supportActionBar)
        val wv = Stage.views(login.window.decorView).filterIsInstance<WebView>().single()
        Stage.until("sign-in page") { (wv.url ?: "").contains("login.yahoo.co.jp") }
        // Fills the field and clicks the button through JavaScript, as a user would on the sign-in
        // page.
        wv.evaluateJavascript("document.getElementById('login_handle').value='taro';" +
            "document.getElementById('btnNext').click()", null)
        Stage.until("signed in") { Stage.texts(login).contains("ログインできました：taro") }
        // pause then resume runs onResume, which reads the account name again.
        ctl.pause().resume()
        assertTrue(Stage.texts(ctl.get()).contains("ヤフオク：taro"))
    }

    @Test fun itemPageLoads() {
        val url = "https://auctions.yahoo.co.jp/jp/auction/x100000003"
        val a = Robolectric.buildActivity(ItemActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ItemActivity::class.java).putExtra("url", url)).setup().get()
        val wv = Stage.views(a.window.decorView).filterIsInstance<WebView>().single()
        var title = ""
        Stage.until("item page") {
            // evaluateJavascript reports back asynchronously, so each check uses the title from an
            // earlier round until the page's title arrives.
            wv.evaluateJavascript("document.title") { title = it }
            title.contains("万年筆")
        }
        // The WebView must stay on the URL from the intent extra.
        assertEquals(url, wv.url)
    }
}
