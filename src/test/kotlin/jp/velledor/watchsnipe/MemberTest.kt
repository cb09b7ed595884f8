/*
 * Robolectric tests of the member key form, the free-bid counts and label, the update notice,
 * Clock's offset learning and Funnel's key filter. Each test runs against a fresh StubSite. The
 * tests read state back through Membership, Clock and Funnel, and through the texts shown on the
 * home screen.
 */
package jp.velledor.watchsnipe

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemberTest {
    private val app get() = Stage.app

    @Before fun site() = Stage.site()

    @Test fun keysFromHome() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val key = Stage.views(home.window.decorView).filterIsInstance<EditText>().first { it.hint.startsWith("会員キー") }
        key.setText("abc")
        Stage.button(home, "登録").performClick()
        // A malformed key is rejected at once, with no wait, so this check runs before any server
        // answer.
        assertTrue(Stage.texts(home).contains("キーの形が違います"))
        key.setText(" ws-abcd-1234-wxyz ")
        Stage.button(home, "登録").performClick()
        // A padded, lower-case key passes the form check and reaches the server, which answers
        // that the key is unknown.
        Stage.until("licence answer") { Stage.texts(home).contains("このキーは見つかりませんでした") }
        assertFalse(Membership.isMember(app))
        assertTrue(Stage.texts(home).contains("はじめの"))
    }

    @Test fun labelFollowsTheConfigServerAndUses() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until the config fetched from onCreate has set 5 welcome bids and a monthly limit
        // of 3.
        Stage.until("config") { Membership.welcomeFree(app) == 5 }
        assertEquals(3, Membership.monthlyLimit(app))
        assertEquals(0L, Clock.offsetSec(app))
        Membership.consumeOne(app)
        ctl.pause().resume()
        // After one bid is used, the label shows 4 of 5 left, then 3 a month once they run out.
        assertTrue(Stage.texts(ctl.get()).contains("はじめの5回：残り4回（使い切った後は毎月3回無料）"))
    }

    @Test fun updateNotice() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stage.until("update") { Stage.texts(home).contains("新しい版 1.1 があります") }
        Stage.button(home, "ダウンロード").performClick()
        assertEquals("https://app.example/android/watchsnipe-1.1.apk", shadowOf(home).nextStartedActivity.dataString)
        // 1.1 を入れた後は、同じ版の通知をもう出さない
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 4
        val updated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(Stage.texts(updated).contains("新しい版"))
    }

    @Test fun freeBidPhases() {
        // Leaves exactly one welcome bid.
        repeat(Membership.WELCOME_FREE - 1) { Membership.consumeOne(app) }
        assertTrue(Membership.inWelcome(app))
        assertEquals(1, Membership.remaining(app))
        Membership.consumeOne(app)
        // はじめの回数を使い切ると、毎月の回数に切り替わる（切り替えの1回は数えない）
        assertFalse(Membership.inWelcome(app))
        assertEquals(Membership.MONTHLY_FREE, Membership.remaining(app))
        assertEquals("今月の無料：残り10回（毎月1日に10回に戻ります）", Membership.remainingLabel(app))
        // Using more than remain stops at 0; the count does not go negative.
        Membership.consume(app, Membership.MONTHLY_FREE + 2)
        assertEquals(0, Membership.remaining(app))
    }

    @Test fun clockLearnsOnlyLargeOffsets() {
        // The test expects a gap from these times to leave the offset at 0, a larger one to set it
        // to 11 s, and a 0 first argument to leave it unchanged.
        Clock.learn(app, 10_000, 9_000, 9_400)
        assertEquals(0L, Clock.offsetSec(app))
        Clock.learn(app, 20_000, 9_000, 9_400)
        assertEquals(11L, Clock.offsetSec(app))
        Clock.learn(app, 0, 9_000, 9_400)
        assertEquals(11L, Clock.offsetSec(app))
        // Here toLocal is expected to subtract 11,300 ms.
        assertEquals(1_000L - 11_300, Clock.toLocal(app, 1_000))
    }

    @Test fun funnelKeepsOnlyWellFormedKeys() {
        // Only the well-formed key counts, twice. The upper-case, hyphenated, empty and
        // 33-character keys are dropped.
        listOf("buy_tap_home", "buy_tap_home", "Buy", "buy-tap", "", "a".repeat(33)).forEach { Funnel.hit(app, it) }
        assertEquals("""{"buy_tap_home":2}""", Funnel.snapshot(app).toString())
    }
}
