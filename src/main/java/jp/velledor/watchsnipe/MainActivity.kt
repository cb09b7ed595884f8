/*
 * The home screen, built in code like LoginActivity: the signed-in account and the sign-in button,
 * the free-bid label and the member key, the update notice, the reserve form, the snipe list and
 * the watch list. An intent carrying Notif.EXTRA_BUY_FROM opens the member purchase page.
 */
package jp.velledor.watchsnipe

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every view field is assigned in onCreate before any listener can read it. onResume redraws the
 * account, the quota and the snipe list every time the screen comes back.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var acctText: TextView
    private lateinit var quotaText: TextView
    private lateinit var keyField: EditText
    private lateinit var keyMsg: TextView
    private lateinit var updText: TextView
    private lateinit var updBtn: Button
    private lateinit var urlField: EditText
    private lateinit var budgetField: EditText
    private lateinit var dryBox: CheckBox
    private lateinit var fullBox: CheckBox
    private lateinit var reserveMsg: TextView
    private lateinit var snipeList: LinearLayout
    private lateinit var watchMsg: TextView
    private lateinit var watchList: LinearLayout
    private lateinit var nextBtn: Button

    /** 読み込み中の商品ページ（予約）とウォッチリスト。同時には1つずつ */
    private var probe: ItemProbe? = null
    /**
     * While this is non-null, fetchWatch returns at once; the fetch callback clears it.
     */
    private var fetcher: WatchlistFetcher? = null

    /**
     * Builds the whole screen in code: a vertical column inside a ScrollView, with the sections
     * added top to bottom.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 12, 24, 12)
        }

        // アカウント
        acctText = text()
        col.addView(acctText)
        // The account text is updated by onResume after the user returns from LoginActivity.
        col.addView(button("ヤフオクにログイン") { startActivity(Intent(this, LoginActivity::class.java)) })

        // 無料の回数と会員キー
        quotaText = text()
        col.addView(quotaText)
        keyField = EditText(this).apply { hint = "会員キー（WS-XXXX-XXXX-XXXX）"; setSingleLine() }
        col.addView(keyField)
        keyMsg = text()
        col.addView(row(
            button("登録") {
                keyMsg.text = "確かめています…"
                // The message is set before the call, so it shows until the callback replaces it
                // and redraws the quota.
                Membership.verify(this, keyField.text.toString()) { _, msg -> keyMsg.text = msg; refreshQuota() }
            },
            button("解除") { Membership.forget(this); keyMsg.text = "会員キーを解除しました"; refreshQuota() },
            button("会員になる") { Funnel.hit(this, "buy_tap_home"); open(Membership.BUY_URL) }))
        col.addView(keyMsg)

        // アップデートの知らせ
        updText = text().apply { visibility = View.GONE }
        // This starts hidden with no action; showUpdate makes it visible and gives it the download
        // URL.
        updBtn = button("ダウンロード") {}.apply { visibility = View.GONE }
        col.addView(updText); col.addView(updBtn)

        // 予約
        col.addView(text("予約する商品").apply { textSize = 16f })
        urlField = EditText(this).apply { hint = "商品ページのURL"; setSingleLine() }
        budgetField = EditText(this).apply { hint = "予算（円・税込の上限）"; inputType = InputType.TYPE_CLASS_NUMBER }
        dryBox = CheckBox(this).apply { text = "試し打ち（最後のボタンは押さない）" }
        fullBox = CheckBox(this).apply { text = "一撃（刻まずに予算の上限で入れる）" }
        reserveMsg = text()
        col.addView(urlField); col.addView(budgetField); col.addView(dryBox); col.addView(fullBox)
        col.addView(button("予約") { reserve() })
        col.addView(reserveMsg)
        snipeList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(snipeList)

        // ウォッチリスト
        col.addView(button("ウォッチリスト") { fetchWatch(1) })
        watchMsg = text()
        watchList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // For example, with 2 pages already saved, this asks for page 3.
        nextBtn = button("次のページ") { fetchWatch(WatchStore.pages(this) + 1) }
        col.addView(watchMsg); col.addView(watchList); col.addView(nextBtn)

        val scroll = ScrollView(this).apply { addView(col) }
        setContentView(scroll)
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            // システムバーとIMEに隠れないよう、その分を padding にする
            val sysIns = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.setPadding(sysIns.left, sysIns.top, sysIns.right, sysIns.bottom); insets
        }

        // showUpdate first shows any update info already known. checkDaily then calls it again
        // when it has news. buyFrom runs last, after every view exists.
        Membership.refreshIfStale(this)
        Membership.refreshConfig(this)
        showUpdate()
        Updates.checkDaily(this) { showUpdate() }
        showWatch()
        buyFrom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An Intent delivered to a running instance is handled the same way as the one it was
        // created with.
        buyFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        val acct = Web.accountName(this)
        // An empty account name means not signed in.
        acctText.text = if (acct.isEmpty()) "ヤフオク：ログインしていません" else "ヤフオク：$acct"
        refreshQuota()
        refreshSnipes()
    }

    override fun onDestroy() {
        // Closes any page load still running when the screen goes away.
        probe?.close()
        fetcher?.close()
        super.onDestroy()
    }

    /** 「会員になる」（通知）から来たら、出どころを数えて購入ページを開く */
    private fun buyFrom(i: Intent?) {
        val from = i?.getStringExtra(Notif.EXTRA_BUY_FROM) ?: return
        // The extra is removed, so a later call with the same Intent does not count or open the
        // page again.
        i.removeExtra(Notif.EXTRA_BUY_FROM)
        // For example, from = "notice" counts "buy_from_notice".
        Funnel.hit(this, "buy_from_$from")
        open(Membership.BUY_URL)
    }

    private fun refreshQuota() { quotaText.text = Membership.remainingLabel(this) }

    private fun showUpdate() {
        // When no update is known, the views stay as they are.
        val info = Updates.available(this) ?: return
        updText.text = "新しい版 ${info.versionName} があります" +
            (if (info.required) "（この版はもう使えません）" else "") + "\n${info.notes}"
        updText.visibility = View.VISIBLE
        updBtn.visibility = View.VISIBLE
        updBtn.setOnClickListener { open(info.url) }
    }

    // ---- 予約 ----

    private fun reserve() {
        // Taps are ignored while a page is still loading.
        if (probe != null) return
        val url = urlField.text.toString().trim()
        // Text that is empty or not a number gives 0. Dry runs skip both checks below, so they
        // need no budget and may repeat an item.
        val budget = budgetField.text.toString().toIntOrNull() ?: 0
        val dry = dryBox.isChecked
        if (!dry && budget <= 0) { reserveMsg.text = "予算を入れてください"; return }
        // The key is the text after the last '/', for example "x100000003" from an item URL.
        if (!dry && SnipeStore.activeFor(this, url.substringAfterLast('/')) != null) {
            reserveMsg.text = "この商品はもう予約してあります"; return
        }
        reserveMsg.text = "商品ページを読んでいます…"
        probe = ItemProbe(this).also { p ->
            p.probe(url) { st ->
                probe = null
                reserveMsg.text = when {
                    // A missing state, or one with no positive end time, is treated as an
                    // unreadable page.
                    st == null || st.endAt <= 0 -> "商品ページが読めませんでした。URLを確かめてください"
                    st.ended -> "このオークションは終了しています"
                    st.fixed -> "この品は定額（「今すぐ落札」だけ）なので、入札の予約はできません"
                    else -> {
                        // Maps true, false and unknown to 1, 0 and -1.
                        val autoExt = when (st.autoExt) { true -> 1; false -> 0; null -> -1 }
                        val lead = Snipe.leadFor(autoExt)
                        // Fires lead seconds before the end; for example, endAt 1,000,000 ms with
                        // lead 5 gives fireAt 995,000.
                        val s = Snipe(System.currentTimeMillis(), url, budget, st.endAt - lead * 1000L, dry,
                            title = st.title, endAt = st.endAt, leadSec = lead, price = st.price, tax = st.tax,
                            autoExt = autoExt, itemBids = st.bids,
                            mode = if (fullBox.isChecked) Snipe.MODE_FULL else Snipe.MODE_STING,
                            img = st.img, acct = st.acct)
                        // Saved first, then given its alarms, then shown in the list.
                        SnipeStore.put(this, s)
                        Scheduler.schedule(this, s)
                        refreshSnipes()
                        "予約しました：${s.title}（終了 ${time(s.endAt)}）"
                    }
                }
            }
        }
    }

    private fun refreshSnipes() {
        snipeList.removeAllViews()
        // Active snipes come first, in SnipeTimeComparator order, then finished ones by id, newest
        // first.
        val (active, done) = SnipeStore.all(this).partition { it.active }
        for (s in active.sortedWith(SnipeTimeComparator()) + done.sortedWith(SnipeIdDescendingComparator())) {
            // An empty title falls back to aid. A budget of 0 shows なし, and 5000 shows "5,000円".
            val info = text("${s.title.ifEmpty { s.aid }}\n" +
                "予算 ${if (s.amount > 0) "%,d円".format(s.amount) else "なし"}・${Snipe.modeName(s.mode)}" +
                (if (s.dryRun) "・試し打ち" else "") + "・${Snipe.label(s.status)}・終了 ${time(s.endAt)}" +
                (if (s.result.isNotEmpty()) "\n${s.result}" else ""))
            val r = row(thumb(s.img), info)
            // Tapping a row opens the item page in ItemActivity.
            r.setOnClickListener { startActivity(Intent(this, ItemActivity::class.java).putExtra("url", s.url)) }
            if (s.active) r.addView(button("取り消し") { cancel(s.id) })
            snipeList.addView(r)
        }
    }

    /**
     * Reloads from the store and saves STATUS_CANCELED before removing the alarms.
     * SnipeService.record reads that stored status, so a bid already running keeps the cancel.
     */
    private fun cancel(id: Long) {
        val s = SnipeStore.get(this, id) ?: return
        s.status = Snipe.STATUS_CANCELED
        SnipeStore.put(this, s)
        Scheduler.cancel(this, s)
        refreshSnipes()
    }

    // ---- ウォッチリスト ----

    private fun fetchWatch(pageNo: Int) {
        // Only one watch-list fetch runs at a time.
        if (fetcher != null) return
        watchMsg.text = "ウォッチリストを読んでいます…"
        fetcher = WatchlistFetcher(this).also { f ->
            f.fetch(pageNo) { r ->
                fetcher = null
                // The cases are checked in order. Only an empty answer or a list with items
                // replaces the stored page; an error leaves it as it was.
                watchMsg.text = when {
                    r.login -> "ヤフオクにログインしてください（上の「ヤフオクにログイン」から）"
                    r.blocked -> "ヤフオクがいまページを出してくれません。しばらくしてからもう一度"
                    r.empty -> { WatchStore.save(this, pageNo, emptyList()); "ウォッチした商品はありません" }
                    r.items.isEmpty() -> "ウォッチリストが読めませんでした（${r.error}）"
                    else -> { WatchStore.save(this, pageNo, r.items); "" }
                }
                // Redraws from WatchStore, whatever the outcome.
                showWatch()
            }
        }
    }

    private fun showWatch() {
        watchList.removeAllViews()
        for (w in WatchStore.items(this)) {
            // Shows the time left when known, otherwise the end time. A negative bid count is
            // hidden.
            val left = if (w.rem.isNotEmpty()) "残り ${w.rem}" else "終了 ${time(w.endAt)}"
            val r = row(thumb(w.img), text((if (w.mine) "★" else "") + "${w.title}\n" +
                "%,d円".format(w.price) + "・$left" + (if (w.bids >= 0) "・入札 ${w.bids}件" else "")))
            // 押すと予約の欄に入れる
            r.setOnClickListener { urlField.setText(w.url) }
            watchList.addView(r)
        }
        // The next-page button shows only when the last page fetched had items.
        nextBtn.visibility = if (WatchStore.lastPageCount(this) > 0) View.VISIBLE else View.GONE
    }

    // ---- 部品 ----

    private fun text(s: String = "") = TextView(this).apply { text = s; textSize = 13f }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    /**
     * Button is a subclass of TextView, so it is excluded by name. Only text views stretch over
     * the remaining width.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, 8, 0, 8)
        views.forEach { v ->
            // 文字の欄が残りの幅を使う
            if (v is TextView && v !is Button) addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            else addView(v)
        }
    }

    /**
     * The size is 120 × 120 in raw pixels.
     */
    private fun thumb(url: String) = ImageView(this).apply {
        layoutParams = LinearLayout.LayoutParams(120, 120)
        Thumbs.show(this@MainActivity, this, url)
    }

    /**
     * A time of 0 or below shows 不明. Otherwise the time is formatted on the device's default time
     * zone, for example "3/5 21:04:09".
     */
    private fun time(ms: Long): String =
        if (ms <= 0) "不明" else SimpleDateFormat("M/d HH:mm:ss", Locale.JAPAN).format(Date(ms))

    private fun open(url: String) {
        // If no app can open the URL, nothing happens.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) {}
    }
}
