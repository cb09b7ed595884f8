/*
 * Drives the watch-list screen end to end under Robolectric, with StubSite serving the pages. Each
 * test opens MainActivity, presses the watch-list button, then waits with Stage.until until
 * WatchStore or the on-screen texts reach the expected state. Whether the visitor counts as signed
 * in depends on a T cookie being set in CookieManager before the activity starts.
 */
package jp.velledor.watchsnipe

import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.site.StubSite

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    @Before fun site() = Stage.site()

    @Test fun fetchPagesAndPickARow() {
        // StubSite reads the T cookie as the signed-in user's name, so this makes the visitor
        // "taro", which Web.accountName is then expected to report.
        CookieManager.getInstance().setCookie(Stage.item(""), "T=taro")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.button(home, "ウォッチリスト").performClick()
        // StubSite serves WATCH_PAGE = 3 rows per page, so a size of 3 means the first page has
        // been stored.
        Stage.until("page 1") { WatchStore.items(Stage.app).size == 3 }
        val t = Stage.texts(home)
        assertTrue(t, t.contains("フィルムカメラ 一眼レフ\n3,000円・残り 23時間・入札 1件"))
        assertEquals(Web.accountName(Stage.app), "taro")
        Stage.button(home, "次のページ").performClick()
        // A size of 4, more than one page holds, shows that the rows of page 2 are kept together
        // with those of page 1.
        Stage.until("page 2") { WatchStore.items(Stage.app).size == 4 }
        assertTrue(Stage.texts(home).contains("ゲーム機 本体 セット"))
        // 行を押すと予約の欄に入る
        (Stage.views(home.window.decorView).filterIsInstance<TextView>()
            .first { it.text.startsWith("万年筆") }.parent as View).performClick()
        val url = Stage.views(home.window.decorView).filterIsInstance<EditText>().first { it.hint == "商品ページのURL" }
        assertEquals(Stage.item("x100000003"), url.text.toString())
    }

    @Test fun anEmptyAnswerClearsTheRows() {
        CookieManager.getInstance().setCookie(Stage.item(""), "T=taro")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.button(home, "ウォッチリスト").performClick()
        Stage.until("page 1") { WatchStore.items(Stage.app).size == 3 }
        (1..5).forEach { StubSite.endNow("x10000000$it") }
        Stage.button(home, "ウォッチリスト").performClick()
        Stage.until("empty message") { Stage.texts(home).contains("ウォッチした商品はありません") }
        assertTrue(WatchStore.items(Stage.app).isEmpty())
        val t = Stage.texts(home)
        assertTrue(t, !t.contains("フィルムカメラ") && !t.contains("次のページ"))
    }

    @Test fun notSignedIn() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.button(home, "ウォッチリスト").performClick()
        // Without a T cookie, StubSite redirects the watch list to its sign-in page. The app is
        // expected to show the sign-in message and store no rows.
        Stage.until("login message") { Stage.texts(home).contains("ヤフオクにログインしてください") }
        assertTrue(WatchStore.items(Stage.app).isEmpty())
    }
}
