/*
 * Shows remote thumbnails in ImageViews. It checks an 8MB in-memory LRU first, then a disk file
 * named by the SHA-1 of the URL, and only then downloads over HTTP. Misses are loaded on a
 * two-thread pool and the result is posted back to the main looper. The view's tag holds the URL
 * it last asked for, so a view that has been reused ignores late results. Each download trims the
 * disk cache to 300 files.
 */
package jp.velledor.watchsnipe

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * サムネイルをディスクに永続キャッシュして読み込む。
 */
object Thumbs {
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(2)
    @Volatile private var ua: String? = null

    /** デコード後の表示用サイズ下限の目安（px）。 */
    private const val PX = 192

    /** デコード済みBitmapのメモリキャッシュ（8MB制限）。 */
    private val mem = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Entries are sized in bytes, so the limit is a byte budget and not a count.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun show(ctx: Context, iv: ImageView, url: String) {
        // The tag is set before any early return, so a pending load for an earlier URL will not
        // overwrite this view.
        iv.tag = url
        if (ua == null) ua = Web.desktopUa(ctx)
        if (url.isBlank() || !url.startsWith("https://")) {
            iv.setImageDrawable(null)
            return
        }
        // メモリ命中なら再デコードなしで即表示
        val hit = mem.get(url)
        if (hit != null) { iv.setImageBitmap(hit); return }
        // Cleared so a reused view does not show its old picture while this one loads.
        iv.setImageDrawable(null)
        val app = ctx.applicationContext
        pool.execute {
            val bmp = try { load(app, url) } catch (e: Exception) { null }
            if (bmp != null) mem.put(url, bmp)
            main.post {
                if (iv.tag == url && bmp != null) iv.setImageBitmap(bmp)
            }
        }
    }

    private fun load(ctx: Context, url: String): Bitmap? {
        val dir = File(ctx.cacheDir, "thumbs").apply { mkdirs() }
        val file = File(dir, sha1(url) + ".img")
        if (!file.exists()) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            ua?.let { conn.setRequestProperty("User-Agent", it) }
            if (conn.responseCode != 200) { conn.disconnect(); return null }
            // The download is written to a .part file and then renamed, so a partial download
            // never sits under the .img name that the exists check relies on.
            val tmp = File(dir, file.name + ".part")
            try { conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } } } finally { conn.disconnect() }
            tmp.renameTo(file)
            trim(dir)
        }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        var s = 1
        // Keeps doubling while both halved dimensions stay at least 192. For 1000x800, s goes
        // 1→2→4 and stops because 1000/8 = 125 is below 192, so the bitmap decodes at 250x200.
        while (opts.outWidth / (s * 2) >= PX && opts.outHeight / (s * 2) >= PX) s *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** 古いキャッシュを削除（直近300枚を超えたら古い順に削除） */
    private fun trim(dir: File) {
        val files = dir.listFiles() ?: return
        val imgs = files.filter { it.name.endsWith(".img") }
        if (imgs.size <= 300) return
        // The oldest files by modification time go first.
        imgs.sortedBy { it.lastModified() }.take(imgs.size - 300).forEach { it.delete() }
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
