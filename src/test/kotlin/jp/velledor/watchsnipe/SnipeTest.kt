/*
 * End-to-end snipe tests. Each test reserves through the home form, fires the AlarmManager alarms
 * by hand, runs SnipeService and checks SnipeStore, StubSite and the notifications posted. Tests
 * that bid first set the "T=taro" cookie, and they expect StubSite to show taro as the leader
 * after a real bid.
 */
package jp.velledor.watchsnipe

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.site.StubSite

@RunWith(RobolectricTestRunner::class)
class SnipeTest {
    private val app get() = Stage.app

    @Before fun site() = Stage.site()

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications

    /**
     * A notification's title is read from its "android.title" extra, with an empty string when it
     * has none.
     */
    private fun notes() = notifications().map { it.extras.getString("android.title") ?: "" }

    @Test fun reserveFromTheForm() {
        val home = home()
        assertTrue(Stage.reserve(home, "x100000002", 5000).startsWith("予約しました：フィルムカメラ"))
        val s = SnipeStore.all(app).single()
        assertEquals(Snipe.STATUS_WAITING, s.status)
        assertEquals(0, s.autoExt)
        // With autoExt 0 the lead is NO_EXT_LEAD_SEC, so fireAt = endAt - NO_EXT_LEAD_SEC * 1000.
        assertEquals(s.endAt - Snipe.NO_EXT_LEAD_SEC * 1000L, s.fireAt)
        assertEquals("込", s.tax)
        val at = Stage.alarms().map { it.triggerAtTime }.sorted()
        // Exactly two alarms, sorted by time: the notice 30 min before the end, then the fire
        // alarm.
        assertEquals(listOf(Clock.toLocal(app, s.endAt - 30 * 60_000L), Clock.toLocal(app, s.fireAt)), at)
        assertTrue(Stage.texts(home).contains("予算 5,000円・チクチク・予約中"))
    }

    @Test fun reserveRefusals() {
        val home = home()
        assertEquals("このオークションは終了しています", Stage.reserve(home, "x100000005", 2000))
        assertTrue(Stage.reserve(home, "x100000004", 20000).startsWith("この品は定額"))
        assertTrue(Stage.reserve(home, "x999999999", 2000).startsWith("商品ページが読めませんでした"))
        // A budget of 0 in a real run is refused before the page is read.
        assertEquals("予算を入れてください", Stage.reserve(home, "x100000003", 0))
        Stage.reserve(home, "x100000003", 2000)
        // The first reservation of x100000003 succeeded, so a second real one is refused and only
        // one entry is stored.
        assertEquals("この商品はもう予約してあります", Stage.reserve(home, "x100000003", 3000))
        assertEquals(1, SnipeStore.all(app).size)
    }

    @Test fun cancelStopsAlarmsAndARunningBid() {
        CookieManager.getInstance().setCookie(Stage.item(""), "T=taro")
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        Stage.reserve(ctl.get(), "x100000003", 2000)
        val id = SnipeStore.all(app).single().id
        // Starts the bid running before cancel is pressed.
        Stage.fireService()
        ctl.pause().resume()
        Stage.button(ctl.get(), "取り消し").performClick()
        assertTrue(Stage.alarms().isEmpty())
        // Waits for the run to write its result; record must then keep STATUS_CANCELED.
        Stage.until("run ends") { SnipeStore.get(app, id)?.result?.isNotEmpty() == true }
        assertEquals(Snipe.STATUS_CANCELED, SnipeStore.get(app, id)?.status)
        assertNull(StubSite.leader("x100000003"))
        // The finished run must not add alarms back, since a canceled snipe is not active.
        assertTrue(Stage.alarms().isEmpty())
    }

    @Test fun dryRunStopsAtTheConfirmPage() {
        CookieManager.getInstance().setCookie(Stage.item(""), "T=taro")
        // A dry run is allowed with no budget.
        Stage.reserve(home(), "x100000003", 0, dry = true)
        val s = SnipeStore.all(app).single()
        Stage.fireAndRun(s.id, Snipe.STATUS_DONE)
        assertNull(StubSite.leader("x100000003"))
        // The step log is kept only for dry runs, so it must be present here.
        assertTrue(SnipeStore.get(app, s.id)!!.log.contains("確認画面の最終ボタンが出た"))
        assertTrue(notes().contains("試験OK：万年筆 14K ペン先"))
    }

    @Test fun stingUntilHighestThenSettleAsWon() {
        CookieManager.getInstance().setCookie(Stage.item(""), "T=taro")
        Stage.reserve(home(), "x100000001", 3000)
        val id = SnipeStore.all(app).single().id
        Stage.fireAndRun(id, Snipe.STATUS_WATCHING)
        assertEquals("taro", StubSite.leader("x100000001"))
        val s = SnipeStore.get(app, id)!!
        assertEquals(StubSite.price("x100000001"), s.price)
        assertEquals(Snipe.PHASE_SETTLE, s.phase)
        // 5 is the welcome count from the config, so each bid counted in s.bids must be taken off
        // the free bids.
        assertEquals(5 - s.bids, Membership.remaining(app))
        StubSite.endNow("x100000001")
        // Once the item has ended, firing the settle alarm must give STATUS_WON.
        Stage.fireAndRun(id, Snipe.STATUS_WON)
        assertTrue(notes().contains("落札：ヴィンテージ 腕時計 手巻き"))
    }

    /** 一撃は予算の上限で1回だけ入れ、抜かれたら予算切れ */
    @Test fun oneShotAtTheCapThenOverBudget() {
        CookieManager.getInstance().setCookie(Stage.item(""), "T=taro")
        Stage.reserve(home(), "x100000001", 1400, full = true)
        val id = SnipeStore.all(app).single().id
        // A single bid at the 1400 cap, which the rival beats at 1500.
        Stage.fireAndRun(id, Snipe.STATUS_OVER_BUDGET)
        assertEquals(1, SnipeStore.get(app, id)!!.bids)
        assertEquals(1500, StubSite.price("x100000001"))
        assertEquals("rival", StubSite.leader("x100000001"))
    }

    @Test fun noFreeBidsLeft() {
        CookieManager.getInstance().setCookie(Stage.item(""), "T=taro")
        Stage.reserve(home(), "x100000003", 2000)
        val id = SnipeStore.all(app).single().id
        // Uses up every free bid before the notice fires.
        while (Membership.remaining(app) > 0) Membership.consumeOne(app)
        // 終了30分前の知らせ：会員になる → ホームから購入ページへ
        assertTrue(Stage.fire(NoticeReceiver::class.java))
        val n = notifications().single { it.extras.getString("android.title")!!.contains("自動で入札しません") }
        // Sends the notification's action. It must start MainActivity with an intent that opens
        // the purchase page and counts buy_from_notice once.
        n.actions.single { it.title == "会員になる" }.actionIntent.send()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals(Membership.BUY_URL, shadowOf(home).nextStartedActivity.dataString)
        assertEquals(1, Funnel.snapshot(app).getInt("buy_from_notice"))
        // 発射しても入札しない
        Stage.fireAndRun(id, Snipe.STATUS_QUOTA)
        assertNull(StubSite.leader("x100000003"))
    }

    @Test fun outcomeToStatus() {
        // Only won varies; the other arguments are fixed.
        fun st(won: Boolean?) = ItemState("", 0, "", "", true, false, won, null, false, "", false, false)
        val cases = mapOf(
            BidOutcome("reached_confirm", "") to Snipe.STATUS_DONE,
            BidOutcome("highest", "") to Snipe.STATUS_WATCHING,
            BidOutcome("ended", "", state = st(true)) to Snipe.STATUS_WON,
            BidOutcome("ended", "", state = st(false)) to Snipe.STATUS_LOST,
            BidOutcome("ended", "", state = st(null)) to Snipe.STATUS_UNKNOWN,
            BidOutcome("over_budget", "") to Snipe.STATUS_OVER_BUDGET,
            BidOutcome("quota", "") to Snipe.STATUS_QUOTA,
            BidOutcome("continue", "") to Snipe.STATUS_WAITING,
            BidOutcome("open", "") to Snipe.STATUS_WAITING,
            BidOutcome("no_extend", "") to Snipe.STATUS_FAILED,
            BidOutcome("fail", "") to Snipe.STATUS_FAILED)
        // The code is the assertion message, so a failure names the case.
        cases.forEach { (out, status) -> assertEquals(out.code, status, SnipeService.statusFor(out)) }
    }
}
