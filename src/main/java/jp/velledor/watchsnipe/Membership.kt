/*
 * Tracks whether the user holds a valid member key and how many free automatic bids remain. A key
 * is normalized locally and then checked by a POST on a worker thread. The result is cached in a
 * private preferences file: key, plan, expiry and the day it was verified. isMember, remaining and
 * the label all read from that cache. Free uses run in two phases: a welcome allowance counted by
 * a running total, then a monthly allowance counted from a list of timestamps. consumeOne writes
 * both and stamps the moment the phase switches. Allowances fetched by refreshConfig override the
 * constants, and verify callbacks are delivered on the main looper.
 */
package jp.velledor.watchsnipe

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import org.json.JSONObject

/** ────────────────────────────────────────────────────────────────────
 *  会員キーの検証と、自動入札の無料回数（はじめの回数→毎月の回数）の管理。
 * ──────────────────────────────────────────────────────────────────── */
object Membership {
    private const val PREFS = "member"
    const val BUY_URL = "https://shop.example/?src=android#price"
    const val VERIFY_URL = "https://api.example/verify.php"
    const val CONFIG_URL = "https://api.example/config.php"
    const val WELCOME_FREE = 20   // はじめの N 回無料（使い切ると通常へ移行）
    const val MONTHLY_FREE = 10   // 通常の月あたり無料本数

    /**
     * Bound to the main looper so verify's callback runs on the UI thread rather than the worker
     * thread that did the request.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A key is WS-, then 4 to 8 uppercase letters or digits, then two groups of exactly 4, for
     * example WS-AB12CD-1234-XY9Z.
     */
    private val KEY_RE = Regex("^WS-[A-Z0-9]{4,8}-[A-Z0-9]{4}-[A-Z0-9]{4}$")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe and
     * today() also runs on worker threads. The fixed-width yyyy-MM-dd form makes plain string
     * comparison order the dates correctly.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }.format(Date())

    /** 入力揺れを正規化：トリム、大文字化、全角の長音・マイナス→半角、空白除去。形式外は null */
    fun normalizeKey(s: String): String? {
        // Example: " ws-ab12－cd34－ef56 " becomes "WS-AB12-CD34-EF56", which matches. Only ASCII
        // spaces are removed from the middle of the key.
        val v = s.trim().uppercase(Locale.ROOT).replace('ー', '-').replace('－', '-').replace(" ", "")
        return if (KEY_RE.matches(v)) v else null
    }

    /**
     * Missing values read as an empty string, and an empty key means no membership is registered.
     */
    fun key(ctx: Context): String = prefs(ctx).getString("key", "") ?: ""
    fun plan(ctx: Context): String = prefs(ctx).getString("plan", "") ?: ""
    fun expires(ctx: Context): String = prefs(ctx).getString("expires", "") ?: ""
    /** 会員状態（期限が切れていないか。境界日はまだ有効） */
    fun isMember(ctx: Context): Boolean = key(ctx).isNotEmpty() && expires(ctx) >= today()

    /** 無料回数のキャッシュ値（最後にサーバから取得できた値。未取得時は既定値） */
    fun welcomeFree(ctx: Context): Int = prefs(ctx).getInt("welcome_free", WELCOME_FREE)
    /**
     * Both allowances come from refreshConfig's cache, which clamps them to 0..1000.
     */
    fun monthlyLimit(ctx: Context): Int = prefs(ctx).getInt("free_limit", MONTHLY_FREE)

    // ── 残回数（自動入札の無料回数） ──
    // welcomeDoneAt: はじめの無料回数を使い切った時刻（0=まだ welcome 中）。
    // 通常期間は、今月1日（JST）と welcomeDoneAt の遅い方から数える。
    private fun totalUses(ctx: Context) = prefs(ctx).getInt("total_uses", 0)
    /**
     * Stays 0 until the welcome allowance is used up. After that it holds the moment of the last
     * welcome use.
     */
    private fun welcomeDoneAt(ctx: Context) = prefs(ctx).getLong("welcome_done_at", 0L)
    /**
     * With an allowance of 20, a total of 19 is still welcome and 20 is not. An allowance of 0
     * skips the welcome phase entirely. Once welcome_done_at is set, raising the allowance later
     * does not restart it.
     */
    fun inWelcome(ctx: Context): Boolean = welcomeFree(ctx) > 0 && welcomeDoneAt(ctx) == 0L && totalUses(ctx) < welcomeFree(ctx)
    /**
     * The timestamps are stored as one comma-joined string. Pieces that do not parse are dropped,
     * including the single empty piece when nothing is stored, so the result is an empty list.
     */
    private fun uses(ctx: Context): List<Long> =
        (prefs(ctx).getString("uses", "") ?: "").split(',').mapNotNull { it.toLongOrNull() }
    /** 今月1日 0時（JST） */
    private fun monthStart(): Long = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN).apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun freeLimit(ctx: Context): Int = if (inWelcome(ctx)) welcomeFree(ctx) else monthlyLimit(ctx)
    /**
     * The monthly count starts at the later of the 1st of the month in JST and welcome_done_at +
     * 1. The +1 leaves out the use that finished the welcome phase, because its timestamp equals
     * welcome_done_at.
     */
    fun usedThisPeriod(ctx: Context): Int = if (inWelcome(ctx)) totalUses(ctx)
        else max(monthStart(), welcomeDoneAt(ctx) + 1).let { start -> uses(ctx).count { it >= start } }
    fun remaining(ctx: Context): Int {
        // Members get Int.MAX_VALUE, so any "remaining > 0" check passes for them.
        if (isMember(ctx)) return Int.MAX_VALUE
        // Clamped at 0 so that lowering the limit below the count already used (limit 5, 7 used)
        // gives 0 instead of -2.
        return max(0, freeLimit(ctx) - usedThisPeriod(ctx))
    }

    fun remainingLabel(ctx: Context): String {
        if (isMember(ctx)) return "${planName(plan(ctx))}（${expires(ctx)}まで）：自動入札は無制限"
        if (inWelcome(ctx)) return "はじめの${welcomeFree(ctx)}回：残り${remaining(ctx)}回（使い切った後は毎月${monthlyLimit(ctx)}回無料）"
        return "今月の無料：残り${remaining(ctx)}回（毎月1日に${monthlyLimit(ctx)}回に戻ります）"
    }

    /** 無料の自動入札を1回分消費する。会員は消費しない */
    @Synchronized fun consumeOne(ctx: Context) {
        if (isMember(ctx)) return  // 会員は無料枠を消費しない
        val now = System.currentTimeMillis()
        val wasWelcome = inWelcome(ctx)   // 消費「前」の状態で判定（ウエルカム中の消費だけが welcome に貢献する）
        // The total keeps growing after the welcome phase, but only the welcome phase reads it.
        val total = totalUses(ctx) + 1
        // 400日より古い記録は捨て、直近300件に今回の1件を足して残す
        val start = now - 400L * 24 * 3600 * 1000
        val list = uses(ctx).filter { it > start }.takeLast(300).plus(now)
        // The total and the list go into one editor, so they are written together.
        val ed = prefs(ctx).edit().putInt("total_uses", total)
            .putString("uses", list.joinToString(","))
        // Example: with an allowance of 20 and 19 prior uses, this use makes the total 20.
        // welcome_done_at then gets the same value now that was just added to the list.
        if (wasWelcome && total >= welcomeFree(ctx)) {
            ed.putLong("welcome_done_at", now)   // welcome 消化が確定した時刻
        }
        // apply() makes the values visible to the next read at once and writes to disk later.
        // @Synchronized keeps concurrent calls in this process from losing a count in the
        // read-modify-write.
        ed.apply()
    }

    /** n 回ぶん消費する */
    fun consume(ctx: Context, n: Int) { repeat(n) { consumeOne(ctx) } }

    // ── キー検証（verify.php）──
    fun verify(ctx: Context, rawKey: String, done: (ok: Boolean, message: String) -> Unit) {
        val k = normalizeKey(rawKey)
        // A badly formed key is rejected at once, on the caller's thread, with no network call.
        if (k == null) { done(false, "キーの形が違います（WS-XXXX-XXXX-XXXX）"); return }
        Thread {
            val result = try {
                val res = post(VERIFY_URL, "key=" + URLEncoder.encode(k, "UTF-8"))
                val j = JSONObject(res)
                // optInt gives 0 when "ok" is missing, so only an explicit 1 registers the key.
                if (j.optInt("ok") == 1) {
                    // Stamping "verified" with today's date makes refreshIfStale skip the check
                    // for the rest of the day.
                    prefs(ctx).edit().putString("key", k).putString("plan", j.optString("plan"))
                        .putString("expires", j.optString("expires")).putString("verified", today()).apply()
                    true to "会員になりました（${planName(j.optString("plan"))}・${j.optString("expires")}まで）"
                } else {
                    val msg = if (j.optString("reason") == "expired")
                        "このキーは期限が切れています（${j.optString("expires")}まで）"
                    else "このキーは見つかりませんでした。打ち間違いがないか確かめてください"
                    false to msg
                }
            } catch (e: Exception) {
                // Any exception lands here, including connection failures, IOException from an
                // error status and JSON that does not parse.
                false to "確かめられませんでした（電波の良い所でもう一度）"
            }
            main.post { done(result.first, result.second) }
        }.start()
    }

    /** 1日に1回だけ、裏で期限と種別を再確認する。
     *  取れなくても登録済みのまま（通信失敗で会員を落とさない）。 */
    fun refreshIfStale(ctx: Context) {
        val k = key(ctx)
        // Runs at most once per JST day per successful check, and never without a stored key.
        if (k.isEmpty() || prefs(ctx).getString("verified", "") == today()) return
        Thread {
            try {
                val j = JSONObject(post(VERIFY_URL, "key=" + URLEncoder.encode(k, "UTF-8")))
                // "verified" is stamped only after the JSON parses, so a failed attempt retries on
                // the next call. Only the fields present in the reply are overwritten, and the key
                // itself is kept.
                val ed = prefs(ctx).edit().putString("verified", today())
                if (j.has("expires")) ed.putString("expires", j.optString("expires"))
                if (j.has("plan")) ed.putString("plan", j.optString("plan"))
                ed.apply()
            } catch (_: Exception) {}
        }.start()
    }

    /** サーバ管理の設定（無料回数）を取得してキャッシュ。失敗時はそれまでの値のまま */
    fun refreshConfig(ctx: Context) {
        Thread {
            try {
                val j = JSONObject(get(CONFIG_URL, ctx))
                val ed = prefs(ctx).edit()
                // Missing fields fall back to the constants. Out-of-range values are clamped, so
                // 5000 becomes 1000 and -3 becomes 0.
                ed.putInt("welcome_free", j.optInt("app_welcome_free", WELCOME_FREE).coerceIn(0, 1000))
                ed.putInt("free_limit", j.optInt("app_free_monthly", MONTHLY_FREE).coerceIn(0, 1000))
                ed.apply()
            } catch (_: Exception) {}
        }.start()
    }

    fun forget(ctx: Context) {   // 解除
        // Only membership fields are removed. The usage counters and cached allowances stay, so
        // free counting carries on where it was.
        prefs(ctx).edit().remove("key").remove("plan").remove("expires").remove("verified").apply()
    }

    fun planName(plan: String) = if (plan == "year") "年会員" else if (plan == "month") "月会員" else "会員"

    private fun post(urlStr: String, body: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        // The connect and read timeouts are 8 seconds each, so a request blocks its thread for at
        // most about 8 seconds per phase.
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setRequestProperty("User-Agent", "WatchSnipeAndroid/${BuildConfigInfo.VERSION}")
        conn.outputStream.use { it.write(body.toByteArray()) }
        // On an error status, reading inputStream throws IOException, which reaches the caller's
        // catch.
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
    /** GET で本文を取得。応答の Date ヘッダを時計補正の観測にも使う（Clock） */
    private fun get(urlStr: String, ctx: Context): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        // Caches are turned off so both the config and the Date header are fresh.
        conn.useCaches = false
        conn.setRequestProperty("User-Agent", "WatchSnipeAndroid/${BuildConfigInfo.VERSION}")
        // The timestamps taken before and after the read bracket the request.
        val t0 = System.currentTimeMillis()
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        Clock.learn(ctx, conn.date, t0, System.currentTimeMillis())
        return body
    }
}
