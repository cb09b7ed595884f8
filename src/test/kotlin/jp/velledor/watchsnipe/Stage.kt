/*
 * Helpers shared by the Robolectric tests: starting StubSite, walking the view tree, pressing the
 * home screen's reserve form, and firing the shadow AlarmManager's alarms. until runs the main
 * looper in steps while background work catches up. fireService and fireAndRun start SnipeService
 * the way the system would after AlarmReceiver asks for it.
 */
package jp.velledor.watchsnipe

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.widget.EditText
import android.widget.CheckBox
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.site.StubSite
import java.time.Duration

/** Test helpers: the stand-in site, fresh for each test, and running the main looper until something holds */
object Stage {
    fun site() = StubSite.start()

    /**
     * Each round moves the main looper forward 100 ms and sleeps 2 ms in real time so other
     * threads can progress. The timeout is measured in real time.
     */
    fun until(what: String, timeoutMs: Long = 60_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }

    /**
     * Lists the view and all its descendants, depth first, with the root first.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** 画面に出ている文字 */
    fun texts(a: Activity): String = views(a.window.decorView).filterIsInstance<TextView>()
        .filter { it.isShown }.joinToString("\n") { it.text }

    /**
     * Only a shown button with exactly this label counts. A missing one throws
     * NoSuchElementException.
     */
    fun button(a: Activity, label: String): Button = views(a.window.decorView).filterIsInstance<Button>()
        .first { it.text == label && it.isShown }

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /**
     * item("") gives the path with no id, which the tests use as the cookie URL.
     */
    fun item(id: String) = "https://auctions.yahoo.co.jp/jp/auction/$id"

    /** ホームの予約欄に入れて「予約」を押し、返事が出るまで待つ */
    fun reserve(home: MainActivity, id: String, budget: Int, dry: Boolean = false, full: Boolean = false): String {
        val fields = views(home.window.decorView).filterIsInstance<EditText>()
        fields.first { it.hint == "商品ページのURL" }.setText(item(id))
        // A budget of 0 leaves the field empty, and reserve() then reads it as 0.
        fields.first { it.hint.startsWith("予算") }.setText(if (budget > 0) budget.toString() else "")
        val boxes = views(home.window.decorView).filterIsInstance<CheckBox>()
        boxes.first { it.text.startsWith("試し打ち") }.isChecked = dry
        boxes.first { it.text.startsWith("一撃") }.isChecked = full
        val btn = button(home, "予約")
        btn.performClick()
        // The reply is the view placed right after the reserve button; this depends on the order
        // in which MainActivity adds its views.
        val msg = (btn.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(btn) + 1) } as TextView
        // Waits until the text is neither empty nor the loading message.
        until("reserve answer") { msg.text.isNotEmpty() && msg.text != "商品ページを読んでいます…" }
        return msg.text.toString()
    }

    private fun alarmManager() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    fun alarms() = alarmManager().scheduledAlarms

    /** その受け手へのアラームを鳴らす（無ければ false） */
    fun fire(receiver: Class<*>): Boolean {
        val am = alarmManager()
        // Picks the first scheduled alarm whose PendingIntent targets the receiver. Returns false
        // when there is none.
        val a = am.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
            ?: return false
        am.fireAlarm(a)
        // Runs the receiver's work queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    /** 発射のアラームを鳴らし、システムの代わりに、起動を頼まれたサービスを動かす */
    fun fireService() {
        fire(AlarmReceiver::class.java)
        // Takes the service start the receiver requested, then creates the service and delivers
        // one start command.
        Robolectric.buildService(SnipeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** 発射のアラームからサービスを動かし、予約が status になるまで待つ */
    fun fireAndRun(id: Long, status: String) {
        fireService()
        // Bid runs get a longer timeout of 120 s.
        until("snipe $status", 120_000) { SnipeStore.get(app, id)?.status == status }
    }
}
