package jp.velledor.watchsnipe

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.site.StubSite
import java.time.Duration

/** Test helpers: the stand-in site, fresh for each test, and running the main looper until something holds */
object Stage {
    fun site() = StubSite.start()

    fun until(what: String, timeoutMs: Long = 60_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** 画面に出ている文字 */
    fun texts(a: Activity): String = views(a.window.decorView).filterIsInstance<TextView>()
        .filter { it.isShown }.joinToString("\n") { it.text }

    fun button(a: Activity, label: String): Button = views(a.window.decorView).filterIsInstance<Button>()
        .first { it.text == label && it.isShown }
}
