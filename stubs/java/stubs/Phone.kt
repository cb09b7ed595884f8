/*
 * The start command's launcher; it stands in for the phone. Starts the stand-in site, runs
 * MainActivity (the launcher activity) under Robolectric, lets it settle, saves a screenshot of
 * the screen to target/home.png and prints the texts on the screen.
 * Run: mvn -q test -Dtest=Phone -Dquiet=false
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.velledor.watchsnipe.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.site.StubSite
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1300dp")
class Phone {
    @Test fun start() {
        StubSite.start()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(25) }
        // 設定の取得などが済んだ画面に戻ってくる
        ctl.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val root = ctl.get().window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/home.png")
        texts(root).forEach { println(it) }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
