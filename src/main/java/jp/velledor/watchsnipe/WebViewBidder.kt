/*
 * Bids on an auction item by running JavaScript in a hidden, logged-in browser page and acting on
 * the string each script returns. run() loads the item page, or reuses a prewarmed one. It polls
 * until a bid button or a stable ended or fixed-price state appears, then reads the item state.
 * From there it either stops with an outcome or clicks through the bid button, the minimum amount,
 * amount entry, the confirm screen and the final button, and after each placed bid it reloads and
 * repeats. settle() is a separate, shorter flow that reloads the page only to read whether the
 * auction ended. Every step is an async callback, and runSeq and finished are shared so that
 * callbacks from a replaced or finished flow are dropped and at most one outcome is delivered per
 * flow.
 */
package jp.velledor.watchsnipe

import android.content.Context
import android.os.SystemClock
import java.util.Locale

/**
 * ヤフオクの入札を、ログイン済みのブラウザ部品を裏で動かして行う。
 *
 * - 商品ページを読み、状態（現在価格・最高額・終了時刻・自動延長）を見てやることを決める
 * - 「入札する」→ 次の最少入札額（一撃・自動延長なしなら予算の上限）を入れる →「確認する」→ 最終ボタン
 * - 試験（ドライラン）や本番の入札を止めた版では、確認画面の最終ボタンの手前で止める
 */
class WebViewBidder(private val ctx: Context, private val log: StepLog) : Bidder {

    /**
     * Limits are in milliseconds and are compared with poll counts as n * POLL_MS. With POLL_MS =
     * 300, a 20_000 limit means about 67 polls. MEMBER_MAX_BIDS caps placed within one run, and
     * only for members.
     */
    companion object {
        /** 1回分の入札の上限。超えたら区切り（入札済み）か時間切れで終える */
        private const val RUN_LIMIT_MS = 90_000L
        // 結果を確かめに行くときの上限
        private const val SETTLE_LIMIT_MS = 45_000L
        /** 最初の入札からこれを過ぎたら区切る */
        private const val BURST_MS = 60_000L
        /** 先に開いておいたページをそのまま使える新しさ */
        private const val FRESH_MS = 45_000L
        /** 読み直しの間隔 */
        private const val POLL_MS = 300L
        /** 会員の1回分の入札回数の上限 */
        const val MEMBER_MAX_BIDS = 30
    }

    /**
     * One hidden page is shared by run, settle and prewarm. All navigation and script evaluation
     * go through it, so only one flow can use it at a time.
     */
    private val page = HiddenPage(ctx, log)

    /**
     * Generation counter that begin, finish and close increment. Each scheduled or evaluated
     * callback captures the value when it is scheduled and does nothing if the value has changed
     * since.
     */
    private var runSeq = 0
    /**
     * Starts true, so an onGone before any run is ignored. begin clears it and finish sets it,
     * which makes finish act at most once per flow.
     */
    private var finished = true
    private var doneCb: ((BidOutcome) -> Unit)? = null
    /**
     * Called after every final click that returned submitted, even when the run has already
     * finished by the time the result arrives.
     */
    private var onBidCb: (() -> Unit)? = null

    /**
     * lateinit, set by run and settle. The bid steps and onItemPage read it, so they must only be
     * reached after one of those has started.
     */
    private lateinit var sn: Snipe
    /**
     * Counts bids clicked in this run. Only run resets it, so settle leaves it untouched and
     * reports 0 on its own.
     */
    private var placed = 0
    /**
     * End time from the first state read in a run that had one, used as the baseline for detecting
     * an extension. Empty means not yet known.
     */
    private var startEnd = ""
    private var extended = false
    /**
     * Elapsed-realtime of the first placed bid. A value of 0 means none yet, which keeps the
     * BURST_MS check off until a bid exists.
     */
    private var firstBidAt = 0L

    /** 先回りで開いていた商品ページ */
    private var prewarmed = false

    /** 最後に読めた商品状態 */
    private var lastState: ItemState? = null

    init {
        // If the page reports it is gone while a flow is active, that flow ends as fail with its
        // current bids and last state. After finish this does nothing.
        page.onGone = {
            if (!finished) finish(BidOutcome("fail", "ブラウザの部品が止まった", placed, lastState))
        }
    }

    /**
     * Loads the page ahead of time. run reuses it only when the URL matches and the load is
     * younger than FRESH_MS.
     */
    override fun prewarm(snipe: Snipe) {
        log.add("先に商品ページを開く")
        page.load(snipe.url)
        prewarmed = true
    }

    override fun run(snipe: Snipe,
                     onBid: () -> Unit,
                     done: (BidOutcome) -> Unit) {
        // begin bumps the token before any field is reset, so callbacks from an older flow cannot
        // see or change this run's fresh values.
        begin(done)
        onBidCb = onBid
        sn = snipe
        placed = 0
        startEnd = ""
        extended = false
        firstBidAt = 0L
        lastState = null
        // Reset so a new run never starts in the state where limitHit keeps deferring.
        submitting = false
        reloadsForOpen = 0

        // A real run needs a positive budget. A dry run may have none, and readMin then treats the
        // cap as Int.MAX_VALUE. This early return comes before the run limit is scheduled, and
        // finish has already closed the run.
        if (!snipe.dryRun && snipe.amount <= 0) {
            finish(BidOutcome("fail", "予算が入っていない予約なので入札しません"))
            return
        }

        // 先に開いてあった商品ページが同じ＆新鮮ならそのまま使う
        val reuse = prewarmed && page.loadedUrl == snipe.url &&
            SystemClock.elapsedRealtime() - page.loadedAt < FRESH_MS
        // Cleared whether or not it was used, so a prewarmed page serves at most one run. For
        // example, prewarm then run 30 s later on the same URL reuses the page, while 50 s later
        // it reloads.
        prewarmed = false

        if (!reuse) {
            log.add("商品ページを開く")
            page.load(snipe.url)
        }
        // The token is taken after begin, so the deadline below matches this run only.
        val tok = runSeq
        // One overall deadline for the whole run, separate from the per-step timeouts; limitHit
        // handles it.
        page.later(RUN_LIMIT_MS) { limitHit(tok) }
        waitReady(0, 0)
    }

    /**
     * The token check drops this timer if its run already finished or was replaced by a newer
     * begin.
     */
    private fun limitHit(tok: Int) {
        if (tok != runSeq || finished) return
        // 確定を押している最中は打ち切らず、少し待って見直す
        if (submitting) {
            // While the final click is in flight, the check repeats every 2 s instead of ending
            // the run, so a clicked bid is counted before the run closes. submit clears submitting
            // in its callback.
            page.later(2_000) { limitHit(tok) }
            return
        }
        // A run with at least one bid ends as continue rather than fail, so the caller can tell a
        // pause after bidding from a run that never bid.
        if (placed > 0) finish(BidOutcome("continue", "区切り（90秒）", placed, lastState))
        else finish(BidOutcome("fail", "時間切れ（90秒）", 0, lastState))
    }

    /**
     * Reads the outcome without bidding. It always reloads the page, never reusing a prewarmed
     * one, and has its own 45 s deadline. It keeps placed and the other bid fields, and every
     * outcome it reports carries 0 bids.
     */
    override fun settle(snipe: Snipe, done: (BidOutcome) -> Unit) {
        begin(done)
        sn = snipe
        lastState = null
        log.add("結果を確かめるため商品ページを開く")
        page.load(snipe.url)
        val tok = runSeq
        // The inline check matches the guard in later(), so a deadline left over from an older
        // flow cannot end this one.
        page.later(SETTLE_LIMIT_MS) {
            if (tok == runSeq && !finished)
                finish(BidOutcome("fail", "結果が読めませんでした（時間切れ）", 0, lastState))
        }
        waitSettle(0)
    }

    /**
     * Marks the bidder finished and bumps the token so every pending callback does nothing. doneCb
     * is not invoked, so a flow ended this way never reports an outcome.
     */
    override fun close() {
        finished = true
        runSeq++
        page.close()
    }

    /**
     * Starting a flow invalidates the previous one's callbacks. A previous flow that had not
     * finished is dropped without its done callback being called.
     */
    private fun begin(done: (BidOutcome) -> Unit) {
        runSeq++
        finished = false
        doneCb = done
        page.cancelPending()
    }

    /**
     * True only between the final click and its script result; limitHit waits while it is set.
     */
    private var submitting = false

    // ---- 最初の読み込みが終わるのを待ってから読む ----

    private fun waitReady(n: Int, same: Int) {
        // n counts every poll since the call started, including polls spent waiting for the load.
        // The 20 s limit therefore covers loading and the button search together: n > 66 is the
        // 67th poll, about 20.1 s.
        if (!page.loadFinished) {
            if (n * POLL_MS > 20_000) scanAndFail("ページが読み込めない")
            else later { waitReady(n + 1, 0) }
            return
        }
        // The script returns a tag followed by document.readyState, for example ready:complete.
        // ready means an element matched a fixed label set, and ready2 means a button of at most
        // 14 characters contains a fixed word and does not match a deny pattern. fixed means only
        // a label from a second set was seen, ended means the body text matched, and otherwise it
        // returns wait, or js_err on an exception.
        ev("\n(function(){\n  try{\n    var st=document.readyState, buy=false;\n    var els=document.querySelectorAll('button,a,[role=button]');\n    for(var i=0;i<els.length;i++){\n      var t=((els[i].innerText||els[i].textContent||'')+'').replace(/\\s+/g,'');\n      if(t==='\u5165\u672d\u3059\u308b'||t==='\u3082\u3046\u4e00\u5ea6\u5165\u672d\u3059\u308b'||t==='\u518d\u5165\u672d\u3059\u308b'||t==='\u5165\u672d\u30fb\u8cfc\u5165\u3059\u308b'||t==='\u5024\u6bb5\u3092\u4e0a\u3052\u3066\u5165\u672d') return 'ready:'+st;\n      if(t==='\u4eca\u3059\u3050\u843d\u672d'||t==='\u4eca\u3059\u3050\u843d\u672d\u3059\u308b') buy=true;\n    }\n    // \u77e5\u3089\u306a\u3044\u5b57\u3067\u3082\u300c\u5165\u672d\u300d\u3092\u542b\u3080\u77ed\u3044\u30dc\u30bf\u30f3\u306a\u3089\u5165\u672d\u306e\u30dc\u30bf\u30f3\u3068\u307f\u306a\u3059\uff08\u5165\u672d\u3057\u305f\u5f8c\u306f\u300c\u5024\u6bb5\u3092\u4e0a\u3052\u3066\u5165\u672d\u300d\u306b\u306a\u308b\uff1d2026-09-25 \u5b9f\u7269\u3067\u78ba\u8a8d\uff09\n    var deny=/\u53d6\u308a\u6d88|\u53d6\u6d88|\u30ad\u30e3\u30f3\u30bb\u30eb|\u5c65\u6b74|\u5165\u672d\u8005|\u65b9\u6cd5|\u3068\u306f|\u30ac\u30a4\u30c9|\u30d8\u30eb\u30d7|\u5236\u9650/;\n    var bs=document.querySelectorAll('button');\n    for(var k=0;k<bs.length;k++){ var t3=((bs[k].innerText||bs[k].textContent||'')+'').replace(/\\s+/g,''); if(t3 && t3.length<=14 && t3.indexOf('\u5165\u672d')>=0 && !deny.test(t3)) return 'ready2:'+st; }\n    if(buy) return 'fixed:'+st;\n    var b=(document.body?document.body.innerText:'');\n    if(/\u3053\u306e\u30aa\u30fc\u30af\u30b7\u30e7\u30f3\u306f\u7d42\u4e86\u3057\u3066\u3044\u307e\u3059|\u30aa\u30fc\u30af\u30b7\u30e7\u30f3\u306f\u7d42\u4e86\u3057\u307e\u3057\u305f/.test(b)) return 'ended:'+st;\n    return 'wait:'+st;\n  }catch(e){return 'js_err';}\n})()\n") { r ->
            // 「定額」「終了」は読み込み完了の状態で3秒続いたときだけ信じる
            val stable = if (r == "fixed:complete" || r == "ended:complete") same + 1 else 0
            // A ready tag is trusted at once, even before readyState is complete. ended and fixed
            // need stable ≥ 10, meaning ten polls in a row returning fixed:complete or
            // ended:complete (3 s). Because both share one counter, a mix of the two keeps
            // counting. An ended state goes on to readState so the price and win text are read
            // there.
            if (r.startsWith("ready")) readState()
            else if (stable * POLL_MS >= 3_000 && r.startsWith("fixed"))
                // Stops without bidding. It is reached only after a stable fixed reading and
                // before any bid button was recognised.
                finish(BidOutcome("fixed_price",
                    "この品は定額（「今すぐ落札」だけ）なので、入札の予約はできません", placed, lastState))
            else if (stable * POLL_MS >= 3_000 && r.startsWith("ended")) readState()
            else if (n * POLL_MS > 20_000) scanAndFail("入札ボタンが出ない（$r）")
            else later { waitReady(n + 1, stable) }
        }
    }

    // ---- 状態を読んで、やることを決める ----

    private var reloadsForOpen = 0

    /**
     * Makes the bidding decision from fresh page data. It is reached from waitReady, so after
     * every reload following a bid the whole decision is made again.
     */
    private fun readState() {
        // Returns a JSON object. Fields come first from the page's __NEXT_DATA__ script text and
        // otherwise from the first 6000 characters of body text, with whitespace collapsed. An
        // exception inside is caught into an err field, so a partly filled object still reaches
        // parse.
        ev("\n(function(){\n  var o={title:'',price:0,tax:'',end:'',ended:false,highest:false,won:null,autoExt:null,\n         rejected:false,seller:'',fixed:false,bidBtn:false,loginLink:false,bids:-1,img:'',acct:'',acctIcon:''};\n  try{\n    var nd='', body='';\n    try{var e=document.getElementById('__NEXT_DATA__'); if(e){nd=e.textContent||'';}}catch(x){}\n    try{body=(document.body?document.body.innerText:'').replace(/\\s+/g,' ').slice(0,6000);}catch(x){}\n    o.title=(document.title||'').replace(/^Yahoo!\u30aa\u30fc\u30af\u30b7\u30e7\u30f3\\s*-\\s*/,'').slice(0,120);\n    var m;\n    if((m=nd.match(/\"taxinPrice\":\"?([0-9]+)/))) o.price=parseInt(m[1],10);\n    else if((m=nd.match(/\"price\":\"?([0-9]+)\"?,\"quantity\"/))) o.price=parseInt(m[1],10);\n    else if((m=body.match(/\u73fe\u5728\\s*([0-9,]+)\\s*\u5186/))) o.price=parseInt(m[1].replace(/,/g,''),10);\n    if((m=body.match(/\u73fe\u5728\\s*[0-9,]+\\s*\u5186\\s*[\uff08(]\\s*(\u7a0e\u8fbc|\u7a0e\u5225|\u7a0e\u629c\u304d?|\u7a0e0\\s*\u5186)/))){\n      var t=m[1]; o.tax=(t.indexOf('\u7a0e0')===0)?'0':(t==='\u7a0e\u8fbc'?'\u8fbc':'\u5225');\n    }\n    if(!o.tax && (m=nd.match(/\"isStore\"\\s*:\\s*(true|false|\"1\"|\"0\")/))){\n      o.tax=(m[1]==='true'||m[1]==='\"1\"')?'\u8fbc':'0';\n    }\n    o.ended=/\u7d42\u4e86\u3057\u307e\u3057\u305f|\u30aa\u30fc\u30af\u30b7\u30e7\u30f3\u306f\u7d42\u4e86|\u843d\u672d\u3055\u308c\u307e\u3057\u305f|\u5165\u672d\u53d7\u4ed8.{0,4}\u7d42\u4e86/.test(body);\n    o.highest=/\u3042\u306a\u305f\u304c(\u73fe\u5728\u306e)?\u6700\u9ad8\u984d\u5165\u672d\u8005|\u6700\u9ad8\u984d\u5165\u672d\u8005\u306f\u3042\u306a\u305f|\u73fe\u5728.{0,6}\u3042\u306a\u305f\u304c\u6700\u9ad8/.test(body);\n    if(o.ended){\n      if(/\u3042\u306a\u305f\u304c\u843d\u672d\u3057\u307e\u3057\u305f|\u3042\u306a\u305f\u304c\u843d\u672d\u3057\u305f|\u3042\u306a\u305f\u306e\u843d\u672d|\u843d\u672d\u8005\u306f\u3042\u306a\u305f|\u843d\u672d\u8005\\s*[:\uff1a]?\\s*\u3042\u306a\u305f|\u843d\u672d\u304a\u3081\u3067\u3068\u3046/.test(body)) o.won=true;\n      else if(/\u3042\u306a\u305f\u306f\u843d\u672d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f|\u843d\u672d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f|\u4ed6\u306e[\u65b9\u4eba]\u304c\u843d\u672d|\u6700\u9ad8\u984d\u5165\u672d\u8005\u3067\u306f\u3042\u308a\u307e\u305b\u3093|\u843d\u672d\u8005\u306a\u3057|\u5165\u672d\u306f\u3042\u308a\u307e\u305b\u3093\u3067\u3057\u305f/.test(body)) o.won=false;\n      else if(!o.highest) o.won=false;\n    }\n    m=nd.match(/\"startTime\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"end[Tt]ime\":\"?([0-9T:\\-\\+\\.Z]{10,40})\"?/);\n    if(m){ o.end=m[1]; }\n    else{\n      var re=/\"end[Tt]ime\":\"?([0-9T:\\-\\+\\.Z]{10,40})\"?/g, mm;\n      while((mm=re.exec(nd))){\n        if(nd.slice(Math.max(0,mm.index-150),mm.index).indexOf('ampaign')<0){ o.end=mm[1]; break; }\n      }\n    }\n    // \u5165\u672d\u306e\u4ef6\u6570\uff08\u8868\u793a\u3060\u3051\u3002\u672c\u4f53\u306e startTime\u30fbendTime \u306e\u3059\u3050\u5f8c\u308d\u306b\u3042\u308b\uff09\n    var mb=nd.match(/\"startTime\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"end[Tt]ime\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"bids\"\\s*:\\s*([0-9]+)/);\n    if(mb){ o.bids=parseInt(mb[1],10); }\n    // \u2605\u3044\u307e\u306e\u30e4\u30d5\u30aa\u30af\u306f __NEXT_DATA__ \u306e \"isAutomaticExtension\"\uff082026-09-25 \u5b9f\u7269\u3067\u78ba\u8a8d\uff09\u3002\u672c\u6587\u306b\u300c\u81ea\u52d5\u5ef6\u9577\u300d\u306e\u5b57\u306f\u51fa\u306a\u3044\u54c1\u3082\u3042\u308b\n    if((m=body.match(/\u81ea\u52d5\u5ef6\u9577\\s*[:\uff1a]?\\s*(\u3042\u308a|\u306a\u3057)/))) o.autoExt=(m[1]==='\u3042\u308a');\n    else if((m=nd.match(/\"(?:isAutomaticExtension|isAutoExtension|autoExtension|bidExtension)\"\\s*:\\s*(true|false)/))) o.autoExt=(m[1]==='true');\n    // \u30ed\u30b0\u30a4\u30f3\u304c\u5207\u308c\u3066\u3044\u308b\u304b\uff1a\u30ed\u30b0\u30a4\u30f3\u4e2d\u306e\u30da\u30fc\u30b8\u306b\u306f\u30e4\u30d5\u30fc\u306e\u30ed\u30b0\u30a4\u30f3\u753b\u9762\u3078\u306e\u30ea\u30f3\u30af\u304c\u7121\u3044\uff082026-09-25 \u5b9f\u7269\u3067\u78ba\u8a8d\uff09\n    o.loginLink=!!document.querySelector('a[href*=\"login.yahoo.co.jp\"]');\n    // \u3044\u307e\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u3044\u308b\u30a2\u30ab\u30a6\u30f3\u30c8\uff08\u4e0a\u306e\u5e2f\u306e\u540d\u524d\u30fb\u5199\u771f\uff09\u3002\u4e88\u7d04\u3057\u305f\u3068\u304d\u3068\u9055\u3046\u30a2\u30ab\u30a6\u30f3\u30c8\u306a\u3089\u77e5\u3089\u305b\u308b\u7528\n    try{ var ac=(function(){\n  var n=document.querySelector('[data-mhd=\"userNameLink\"]')||document.querySelector('.mhdPcUserName__link')||document.querySelector('.mhdPcUserName')||document.querySelector('.mhdSpProfile__info__name-text');\n  var i=document.querySelector('img[data-mhd=\"userIcon\"]');\n  return {name:n?n.textContent.replace(/\\s+/g,' ').trim().slice(0,40):'',icon:i?(i.getAttribute('src')||'').slice(0,300):''};\n})(); o.acct=ac.name; o.acctIcon=ac.icon; }catch(x){}\n    // \u5546\u54c1\u306e\u5199\u771f\uff08\u4e88\u7d04\u306e\u4e00\u89a7\u306b\u51fa\u3059\u7528\uff09\n    try{ var og=document.querySelector('meta[property=\"og:image\"]'); if(og){ o.img=(og.getAttribute('content')||'').slice(0,300); } }catch(x){}\n    o.rejected=/\u30d6\u30e9\u30c3\u30af\u30ea\u30b9\u30c8|\u3053\u306e\u51fa\u54c1\u8005\u306f\u3042\u306a\u305f\u306e\u5165\u672d\u3092\u8a31\u53ef|\u51fa\u54c1\u8005[^\u3002]{0,24}\u5165\u672d[^\u3002]{0,8}(?:\u5236\u9650|\u62d2\u5426|\u8a31\u53ef\u3057\u3066\u3044\u307e\u305b\u3093|\u3067\u304d\u307e\u305b\u3093)|\u5165\u672d[^\u3002]{0,8}\u5236\u9650[^\u3002]{0,12}(?:\u3055\u308c\u3066|\u53d7\u3051\u3066)/.test(body);\n    if((m=nd.match(/\"seller\"\\s*:\\s*\\{[^{}]{0,400}?\"displayName\"\\s*:\\s*\"([^\"]{1,60})\"/))){\n      var nm=m[1].replace(/^\\s+|\\s+$/g,''); o.seller=/^\\**$/.test(nm)?'':nm;\n    }\n    var els=document.querySelectorAll('button,a,[role=button]'), buy=false;\n    for(var i=0;i<els.length;i++){\n      var t2=((els[i].innerText||els[i].textContent||'')+'').replace(/\\s+/g,'');\n      if(t2==='\u5165\u672d\u3059\u308b'||t2==='\u3082\u3046\u4e00\u5ea6\u5165\u672d\u3059\u308b'||t2==='\u518d\u5165\u672d\u3059\u308b'||t2==='\u5165\u672d\u30fb\u8cfc\u5165\u3059\u308b'||t2==='\u5024\u6bb5\u3092\u4e0a\u3052\u3066\u5165\u672d') o.bidBtn=true;\n      if(t2==='\u4eca\u3059\u3050\u843d\u672d'||t2==='\u4eca\u3059\u3050\u843d\u672d\u3059\u308b') buy=true;\n    }\n    o.fixed=buy && !o.bidBtn && !o.ended;\n  }catch(e){ o.err=String(e&&e.message||e).slice(0,60); }\n  return JSON.stringify(o);\n})()\n") { json ->
            val st = ItemState.parse(json)
            if (st == null) { scanAndFail("商品の状態が読めない"); return@ev }

            // Kept so that later failures and outcomes such as over_budget can report the last
            // known state.
            lastState = st
            // Only the first read with an end time sets the baseline. A read without one leaves
            // startEnd empty until a later read supplies it.
            if (startEnd.isEmpty()) startEnd = st.endIso
            // An extension is recorded only after one of our bids. The baseline then moves, so
            // each further change is logged too. For example, a baseline of 12:00 and a read of
            // 12:05 after a bid sets extended and makes 12:05 the new baseline.
            if (placed > 0 && st.endIso.isNotEmpty() && startEnd.isNotEmpty()
                && st.endIso != startEnd) {
                extended = true
                log.add("延長された（終了 ${st.endIso}）")
                startEnd = st.endIso
            }
            log.add("状態：現在 ${yen(st.price)}${taxNote(st.tax)}・最高額 ${if (st.highest) "あなた" else "ほかの人"}" +
                    "・自動延長 ${when (st.autoExt) { true -> "あり"; false -> "なし"; else -> "不明" }}" +
                    "・終了 ${if (st.endIso.isNotEmpty()) st.endIso else "不明"}" +
                    (if (st.acct.isNotEmpty()) "・アカウント ${st.acct}" else ""))

            val now = SystemClock.elapsedRealtime()

            // The order matters: ended, rejected and already-highest stop the run before the
            // burst, extension and quota checks, so a run that is already winning never spends
            // quota. The no_extend branch needs at least two bids, no extension seen, an end time
            // that is missing or unchanged, and nearEnd. Only the last branch goes on to click the
            // bid button.
            val out = when {
                st.ended -> BidOutcome("ended", endedText(st), placed, st)
                st.rejected ->
                    BidOutcome("rejected",
                        "出品者がこのIDの入札を受け付けていません（入札者の制限）", placed, st)
                st.highest ->
                    BidOutcome("highest", "いまの最高額はあなたです（${yen(st.price)}）",
                        placed, st)
                // Once a bid exists, 60 s after the first one the run ends as continue, even
                // though RUN_LIMIT_MS has not yet passed.
                placed > 0 && now - firstBidAt > BURST_MS ->
                    BidOutcome("continue", "区切り", placed, st)
                // 2回以上入れても終了時刻が動かず、終わりが近い＝自動延長なしかもしれないので止める
                !extended && placed >= 2 &&
                    (st.endIso.isEmpty() || st.endIso == startEnd) && nearEnd(st) ->
                    BidOutcome("no_extend", "2回入札しても終了時刻が延びないので止めました（自動延長なしの可能性）。続けるならヤフオクで確かめてください", placed, st)
                // Dry runs skip this check, so they never stop for quota.
                !sn.dryRun && !canBidMore() -> BidOutcome("quota", "無料の自動入札の回数を使い切りました", placed, st)
                else -> {
                    // 自動延長なし・一撃なら、刻まずに上限で入れる
                    val full = st.autoExt == false || sn.mode == Snipe.MODE_FULL
                    // full is true when autoExt is explicitly false (null does not count) or when
                    // the mode is MODE_FULL. readMin then enters the cap instead of the minimum.
                    open(0, full)
                    // Returning here skips finish, so the run stays open while the click chain
                    // continues.
                    return@ev
                }
            }
            finish(out)
        }
    }

    /**
     * For members the limit is placed, which run resets, so up to 30 bids per run. Non-members
     * depend only on Membership.remaining(ctx) being positive.
     */
    private fun canBidMore(): Boolean =
        if (Membership.isMember(ctx)) placed < MEMBER_MAX_BIDS
        else Membership.remaining(ctx) > 0

    /**
     * 「入札する」を押して金額欄を出す。押せなければ1回だけ商品ページを読み直し、
     * その後は少し待って押し直す（最大3回）。
     */
    private fun open(n: Int, full: Boolean) {
        // Clicks the first element whose whitespace-stripped text is in a fixed label set. Failing
        // that, it clicks the first button of at most 14 characters that contains a fixed word and
        // does not match a deny pattern. It returns opened:, opened2:, no_bid_btn or js_err:, and
        // the startsWith check below accepts both opened forms.
        ev("\n(function(){\n  try{\n    var names={'\u5165\u672d\u3059\u308b':1,'\u3082\u3046\u4e00\u5ea6\u5165\u672d\u3059\u308b':1,'\u518d\u5165\u672d\u3059\u308b':1,'\u518d\u5165\u672d':1,'\u5165\u672d\u30fb\u8cfc\u5165\u3059\u308b':1,'\u5024\u6bb5\u3092\u4e0a\u3052\u3066\u5165\u672d':1};\n    var els=Array.prototype.slice.call(document.querySelectorAll('button,a,[role=button]'));\n    var hit='';\n    var b=els.find(function(e){\n      var t=((e.innerText||e.textContent||'')+'').replace(/\\s+/g,'');\n      if(names[t]===1){hit=t;return true;} return false;});\n    if(b){b.click();return 'opened:'+hit;}\n    var deny=/\u53d6\u308a\u6d88|\u53d6\u6d88|\u30ad\u30e3\u30f3\u30bb\u30eb|\u5c65\u6b74|\u5165\u672d\u8005|\u65b9\u6cd5|\u3068\u306f|\u30ac\u30a4\u30c9|\u30d8\u30eb\u30d7/;\n    var btns=Array.prototype.slice.call(document.querySelectorAll('button'));\n    var b2=btns.find(function(e){\n      var t=((e.innerText||e.textContent||'')+'').replace(/\\s+/g,'');\n      if(t && t.length<=14 && t.indexOf('\u5165\u672d')>=0 && !deny.test(t)){hit=t;return true;}\n      return false;});\n    if(b2){b2.click();return 'opened2:'+hit;}\n    return 'no_bid_btn';\n  }catch(e){return 'js_err:'+((e&&e.message)?e.message:'unknown').slice(0,60);}\n})()\n") { resp ->
            if (resp.startsWith("opened")) {
                log.add("「入札する」を押した（$resp）")
                // The minimum-amount read starts with both of its counters at 0.
                readMin(0, full, 0)
            } else if (reloadsForOpen < 1) {
                // Only run resets reloadsForOpen, so there is one reload per run in total. After
                // the reload, waitReady and readState decide again and call open(0, …) afresh. The
                // retries below therefore follow the reload: up to four click attempts, 500 ms
                // apart.
                reloadsForOpen++
                log.add("「入札する」が押せない（${resp.ifEmpty { "応答なし" }}）→ 商品ページを読み直す")
                page.load(sn.url)
                waitReady(0, 0)
            } else if (n < 3) {
                // 少し待って押し直し（読み直しは1回だけ）
                later(500) { open(n + 1, full) }
            } else {
                scanAndFail("「入札する」を押せない（$resp）")
            }
        }
    }

    // ---- 最少金額を読んで、入れる額を決める ----

    private fun readMin(n: Int, full: Boolean, reopens: Int) {
        // Reads the amount field by its id. The number comes from its value, then its min
        // attribute, then its placeholder (digits only), and otherwise from a number before fixed
        // text in the body. The script returns no_input if the field is absent, and toIntOrNull
        // turns that into 0 here, the same as an empty read.
        ev("\n(function(){\n  var v=0, inp=document.getElementById('inputPrice');\n  function num(s){var m=(s||'').replace(/[^0-9]/g,'');return m?parseInt(m,10):0;}\n  if(!inp) return 'no_input';\n  v=num(inp.value)||num(inp.getAttribute('min'))||num(inp.placeholder);\n  if(!v){ var b=document.body?document.body.innerText:''; var m=b.match(/([0-9,]+)\\s*\u5186\u4ee5\u4e0a/); if(m){v=num(m[1]);} }\n  return String(v||0);\n})()\n") { min ->
            var minVal = min.toIntOrNull() ?: 0
            if (minVal > 0) {
                log.add("次の最少入札額 ${withTax(minVal)}")

                // 予算は税込の上限。ストア出品は入札欄が税抜きなので、入札欄の上限はそれより下がる
                val tax = lastState?.tax?.ifEmpty { null } ?: sn.tax
                // With no budget, the cap is unlimited and over_budget cannot trigger. Otherwise
                // ItemState.effectiveBudget turns the tax-inclusive budget into the limit for the
                // field. The tax kind read from the page wins, and the snipe's stored kind is used
                // only when the page gave none.
                val effectiveCap = if (sn.amount > 0) ItemState.effectiveBudget(sn.amount, tax) else Int.MAX_VALUE
                if (minVal > effectiveCap) {
                    // The explanatory note is added only when the cap came out below the budget.
                    val note = if (effectiveCap < sn.amount)
                        "（ストア出品は入札欄が税抜き。予算 ${yen(sn.amount)}＝税込の上限なので、入札欄は ${yen(effectiveCap)} まで）"
                    else ""
                    finish(BidOutcome("over_budget",
                        "次の最少入札額 ${withTax(minVal)} が予算 ${yen(sn.amount)}（税込）を超えたので止めました$note",
                        placed, lastState))
                    return@ev
                }

                // 刻まずに入れるときは入札欄の上限いっぱいにする
                if (full && sn.amount > 0) minVal = effectiveCap
                // In full mode the amount entered is the cap itself. For example, a minimum of
                // 3,000 with a cap of 10,000 enters 10,000. Without a budget, full mode keeps the
                // minimum.
                if (full && sn.amount > 0)
                    log.add(if (sn.mode == Snipe.MODE_FULL) "一撃 → 上限 ${withTax(minVal)} で入れる"
                            else "自動延長なし → 刻まずに上限 ${withTax(minVal)} で入れる")
                // The URL is checked again just before typing, because the earlier clicks may have
                // navigated away.
                if (!onItemPage()) scanAndFail("金額を入れる直前に別のページになっていた")
                else fill(minVal, 0)
            } else if (reopens < 3 && n * POLL_MS >= reopens * 1500 + 1000) {
                // 金額欄が出ないので「入札する」を押し直す（最大3回）
                ev("\n(function(){\n  try{\n    var names={'\u5165\u672d\u3059\u308b':1,'\u3082\u3046\u4e00\u5ea6\u5165\u672d\u3059\u308b':1,'\u518d\u5165\u672d\u3059\u308b':1,'\u518d\u5165\u672d':1,'\u5165\u672d\u30fb\u8cfc\u5165\u3059\u308b':1,'\u5024\u6bb5\u3092\u4e0a\u3052\u3066\u5165\u672d':1};\n    var els=Array.prototype.slice.call(document.querySelectorAll('button,a,[role=button]'));\n    var hit='';\n    var b=els.find(function(e){\n      var t=((e.innerText||e.textContent||'')+'').replace(/\\s+/g,'');\n      if(names[t]===1){hit=t;return true;} return false;});\n    if(b){b.click();return 'opened:'+hit;}\n    var deny=/\u53d6\u308a\u6d88|\u53d6\u6d88|\u30ad\u30e3\u30f3\u30bb\u30eb|\u5c65\u6b74|\u5165\u672d\u8005|\u65b9\u6cd5|\u3068\u306f|\u30ac\u30a4\u30c9|\u30d8\u30eb\u30d7/;\n    var btns=Array.prototype.slice.call(document.querySelectorAll('button'));\n    var b2=btns.find(function(e){\n      var t=((e.innerText||e.textContent||'')+'').replace(/\\s+/g,'');\n      if(t && t.length<=14 && t.indexOf('\u5165\u672d')>=0 && !deny.test(t)){hit=t;return true;}\n      return false;});\n    if(b2){b2.click();return 'opened2:'+hit;}\n    return 'no_bid_btn';\n  }catch(e){return 'js_err:'+((e&&e.message)?e.message:'unknown').slice(0,60);}\n})()\n") { resp ->
                    log.add("金額欄が出ない → 「入札する」を押し直す（$resp）")
                }
                // Reopen thresholds: with reopens 0 the bid button is clicked again at n ≥ 4
                // (1,200 ≥ 1,000 ms), with 1 at n ≥ 9 (2,700 ≥ 2,500), and with 2 at n ≥ 14 (4,200
                // ≥ 4,000). The next poll is scheduled without waiting for the click, whose
                // callback only logs.
                later { readMin(n + 1, full, reopens + 1) }
            } else if (n * POLL_MS > 8_000) {
                // 長く出ないときは、ログインが切れていないか確かめてから失敗にする
                ev("(function(){return (document.body?document.body.innerText:'').indexOf('\u30ed\u30b0\u30a4\u30f3')>=0?'login':'x';})()") { b ->
                    if (b == "login" && !Web.looksLoggedIn())
                        // By n ≥ 27 (8.1 s) all three reopens have been spent. not_logged_in needs
                        // both the fixed word in the body and Web.looksLoggedIn() returning false.
                        // Otherwise the run fails with the last value read.
                        finish(BidOutcome("not_logged_in",
                            "ヤフオクのログインが切れているようです。アプリの「ヤフオクにログイン」からログインし直してください",
                            placed, lastState))
                    else scanAndFail("金額欄が出ない（$min）")
                }
            } else {
                // Keeps polling with reopens unchanged until one of the thresholds above is
                // reached.
                later { readMin(n + 1, full, reopens) }
            }
        }
    }

    // ---- 金額を入れて、確定する ----

    private fun fill(amount: Int, n: Int) {
        // BidJs.fill builds the script. Only the exact result confirmed moves on, and any other
        // result is retried up to three more times, 400 ms apart, before the run fails.
        ev(BidJs.fill(amount)) { result ->
            if (result == "confirmed") {
                log.add("${withTax(amount)} を入れて「確認する」を押した")
                waitFinal(amount, 0)
            } else if (n < 3) {
                later(400) { fill(amount, n + 1) }
            } else {
                scanAndFail("「確認する」を押せない（$result）")
            }
        }
    }

    /** 確認画面の最終ボタンが出るのを待つ。試験や本番の入札を止めた版では押さずに終える */
    private fun waitFinal(amount: Int, n: Int) {
        // Looks for a button, submit input or link whose text matches two fixed patterns together.
        // It returns found: with the first 30 characters of that text, or wait. Polls every 300 ms
        // and fails once n ≥ 27.
        ev("\n(function(){\n  var btns=Array.prototype.slice.call(document.querySelectorAll('button,input[type=submit],a'));\n  function tx(e){return (e.innerText||e.value||'').replace(/\\s+/g,'');}\n  var f=btns.find(function(e){var t=tx(e); return /\u540c\u610f/.test(t) && /\u5165\u672d(\u3059\u308b|\u3092\u78ba\u5b9a)/.test(t);});\n  if(f) return 'found:'+tx(f).slice(0,30);\n  return 'wait';\n})()\n") { result ->
            if (result.startsWith("found")) {
                log.add("確認画面の最終ボタンが出た（${result.removePrefix("found:")}）")
                // Dry runs, and builds with BuildFlags.ALLOW_REAL_BID off, both stop here as
                // reached_confirm without clicking, so placed does not change.
                if (sn.dryRun) {
                    finish(BidOutcome("reached_confirm",
                        "確認画面まで進みました（開始から ${fmt1(log.elapsedSec())} 秒）。" +
                        "試験なので最後のボタンは押していません＝入札していません", placed, lastState))
                } else if (!BuildFlags.ALLOW_REAL_BID) {
                    finish(BidOutcome("reached_confirm",
                        "${withTax(amount)} で確認画面まで進みました（開始から ${fmt1(log.elapsedSec())} 秒）。" +
                        "この版は本番の入札を止めてあるので、最後のボタンは押していません", placed, lastState))
                } else {
                    submit(amount)
                }
            } else if (n * POLL_MS > 8_000) {
                scanAndFail("確認画面の最終ボタンが出ない")
            } else {
                later { waitFinal(amount, n + 1) }
            }
        }
    }

    /** 最終ボタン「上記に同意のうえ入札する」を押す */
    private fun submit(amount: Int) {
        // 押す直前に、予約が取り消されていないか保存から確かめる
        val live = SnipeStore.get(ctx, sn.id)
        // The stored snipe is read just before clicking. Only an explicit canceled status stops
        // the bid; a missing record (null) does not.
        if (live?.status == Snipe.STATUS_CANCELED) {
            finish(BidOutcome("fail", "取り消された予約なので入札しません", placed, lastState))
            return
        }
        if (!onItemPage()) { scanAndFail("確定の直前に別のページになっていた"); return }
        val tok = runSeq
        // Set before the script is evaluated, so a deadline that fires during the click waits for
        // its result.
        submitting = true   // 押している最中は時間切れで打ち切らない
        // Uses page.eval rather than ev, so the callback runs even if the flow finished or was
        // replaced meanwhile. That clears submitting and still counts and reports a clicked bid.
        // The script first unticks checked boxes whose label matches a fixed pattern. It then
        // clicks the first match of three fallbacks: the confirm-screen pattern, a confirm-like
        // label that does not match a cancel pattern, and finally the last element with one exact
        // label.
        page.eval("\n(function(){\n  Array.prototype.slice.call(document.querySelectorAll('input[type=checkbox]')).forEach(function(cb){\n    try{\n      var box=cb.closest('label')||cb.parentElement||cb;\n      var lbl=(box.innerText||'')+'';\n      if(cb.checked && /\u30cb\u30e5\u30fc\u30b9\u30ec\u30bf\u30fc|\u30e1\u30fc\u30eb\u30de\u30ac\u30b8\u30f3|\u30e1\u30eb\u30de\u30ac|\u8cfc\u8aad|\u304a\u77e5\u3089\u305b|\u30ad\u30e3\u30f3\u30da\u30fc\u30f3|\u7533\u3057\u8fbc\u3080/.test(lbl)){ cb.click(); }\n    }catch(e){}\n  });\n  var btns=Array.prototype.slice.call(document.querySelectorAll('button,input[type=submit],a'));\n  function tx(e){return (e.innerText||e.value||'').replace(/\\s+/g,'');}\n  var f = btns.find(function(e){var t=tx(e); return /\u540c\u610f/.test(t) && /\u5165\u672d(\u3059\u308b|\u3092\u78ba\u5b9a)/.test(t);})\n       || btns.find(function(e){var t=tx(e); return /\u5165\u672d\u3092\u78ba\u5b9a\u3059\u308b|\u5165\u672d\u3092\u78ba\u5b9a|\u78ba\u5b9a\u3059\u308b/.test(t)\n                                 && !/\u53d6\u6d88|\u53d6\u308a\u6d88|\u30ad\u30e3\u30f3\u30bb\u30eb|\u3084\u3081\u308b/.test(t);});\n  if(!f){\n    var c=btns.filter(function(e){return tx(e)==='\u5165\u672d\u3059\u308b';});\n    if(c.length){ f=c[c.length-1]; }\n  }\n  if(f){f.click();return 'submitted';} return 'no_final_btn';\n})()\n") { result ->
            submitting = false
            if (result == "submitted") {
                // placed counts clicks whose script returned submitted, not bids the site
                // confirmed.
                placed++
                if (firstBidAt == 0L) firstBidAt = SystemClock.elapsedRealtime()
                log.add("「上記に同意のうえ入札する」を押した（${withTax(amount)}・この回 ${placed} 回目）")
                onBidCb?.invoke()
            }
            // Continuing is still guarded, so a result arriving after finish or a newer begin only
            // updates the counters and the callback.
            if (tok == runSeq && !finished) {
                if (result == "submitted") {
                    // After a one-second pause the page is reloaded and the cycle restarts at
                    // waitReady, where readState decides whether another bid is needed.
                    later(1_000) {
                        page.load(sn.url)   // 商品ページを読み直して、次の状態を見る
                        waitReady(0, 0)
                    }
                } else {
                    scanAndFail("最終ボタンを押せない（$result）")
                }
            }
        }
    }

    // ---- 結果を読む ----

    private fun waitSettle(n: Int) {
        // As in waitReady, n counts polls from the start, including load waiting. Loading gives up
        // at n ≥ 84 (about 25 s), inside the 45 s settle deadline.
        if (!page.loadFinished) {
            if (n * POLL_MS > 25_000) { finish(BidOutcome("fail", "結果のページが読み込めない", 0, null)); return }
            later { waitSettle(n + 1) }
            return
        }
        // Runs the same state script as readState.
        ev("\n(function(){\n  var o={title:'',price:0,tax:'',end:'',ended:false,highest:false,won:null,autoExt:null,\n         rejected:false,seller:'',fixed:false,bidBtn:false,loginLink:false,bids:-1,img:'',acct:'',acctIcon:''};\n  try{\n    var nd='', body='';\n    try{var e=document.getElementById('__NEXT_DATA__'); if(e){nd=e.textContent||'';}}catch(x){}\n    try{body=(document.body?document.body.innerText:'').replace(/\\s+/g,' ').slice(0,6000);}catch(x){}\n    o.title=(document.title||'').replace(/^Yahoo!\u30aa\u30fc\u30af\u30b7\u30e7\u30f3\\s*-\\s*/,'').slice(0,120);\n    var m;\n    if((m=nd.match(/\"taxinPrice\":\"?([0-9]+)/))) o.price=parseInt(m[1],10);\n    else if((m=nd.match(/\"price\":\"?([0-9]+)\"?,\"quantity\"/))) o.price=parseInt(m[1],10);\n    else if((m=body.match(/\u73fe\u5728\\s*([0-9,]+)\\s*\u5186/))) o.price=parseInt(m[1].replace(/,/g,''),10);\n    if((m=body.match(/\u73fe\u5728\\s*[0-9,]+\\s*\u5186\\s*[\uff08(]\\s*(\u7a0e\u8fbc|\u7a0e\u5225|\u7a0e\u629c\u304d?|\u7a0e0\\s*\u5186)/))){\n      var t=m[1]; o.tax=(t.indexOf('\u7a0e0')===0)?'0':(t==='\u7a0e\u8fbc'?'\u8fbc':'\u5225');\n    }\n    if(!o.tax && (m=nd.match(/\"isStore\"\\s*:\\s*(true|false|\"1\"|\"0\")/))){\n      o.tax=(m[1]==='true'||m[1]==='\"1\"')?'\u8fbc':'0';\n    }\n    o.ended=/\u7d42\u4e86\u3057\u307e\u3057\u305f|\u30aa\u30fc\u30af\u30b7\u30e7\u30f3\u306f\u7d42\u4e86|\u843d\u672d\u3055\u308c\u307e\u3057\u305f|\u5165\u672d\u53d7\u4ed8.{0,4}\u7d42\u4e86/.test(body);\n    o.highest=/\u3042\u306a\u305f\u304c(\u73fe\u5728\u306e)?\u6700\u9ad8\u984d\u5165\u672d\u8005|\u6700\u9ad8\u984d\u5165\u672d\u8005\u306f\u3042\u306a\u305f|\u73fe\u5728.{0,6}\u3042\u306a\u305f\u304c\u6700\u9ad8/.test(body);\n    if(o.ended){\n      if(/\u3042\u306a\u305f\u304c\u843d\u672d\u3057\u307e\u3057\u305f|\u3042\u306a\u305f\u304c\u843d\u672d\u3057\u305f|\u3042\u306a\u305f\u306e\u843d\u672d|\u843d\u672d\u8005\u306f\u3042\u306a\u305f|\u843d\u672d\u8005\\s*[:\uff1a]?\\s*\u3042\u306a\u305f|\u843d\u672d\u304a\u3081\u3067\u3068\u3046/.test(body)) o.won=true;\n      else if(/\u3042\u306a\u305f\u306f\u843d\u672d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f|\u843d\u672d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f|\u4ed6\u306e[\u65b9\u4eba]\u304c\u843d\u672d|\u6700\u9ad8\u984d\u5165\u672d\u8005\u3067\u306f\u3042\u308a\u307e\u305b\u3093|\u843d\u672d\u8005\u306a\u3057|\u5165\u672d\u306f\u3042\u308a\u307e\u305b\u3093\u3067\u3057\u305f/.test(body)) o.won=false;\n      else if(!o.highest) o.won=false;\n    }\n    m=nd.match(/\"startTime\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"end[Tt]ime\":\"?([0-9T:\\-\\+\\.Z]{10,40})\"?/);\n    if(m){ o.end=m[1]; }\n    else{\n      var re=/\"end[Tt]ime\":\"?([0-9T:\\-\\+\\.Z]{10,40})\"?/g, mm;\n      while((mm=re.exec(nd))){\n        if(nd.slice(Math.max(0,mm.index-150),mm.index).indexOf('ampaign')<0){ o.end=mm[1]; break; }\n      }\n    }\n    // \u5165\u672d\u306e\u4ef6\u6570\uff08\u8868\u793a\u3060\u3051\u3002\u672c\u4f53\u306e startTime\u30fbendTime \u306e\u3059\u3050\u5f8c\u308d\u306b\u3042\u308b\uff09\n    var mb=nd.match(/\"startTime\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"end[Tt]ime\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"bids\"\\s*:\\s*([0-9]+)/);\n    if(mb){ o.bids=parseInt(mb[1],10); }\n    // \u2605\u3044\u307e\u306e\u30e4\u30d5\u30aa\u30af\u306f __NEXT_DATA__ \u306e \"isAutomaticExtension\"\uff082026-09-25 \u5b9f\u7269\u3067\u78ba\u8a8d\uff09\u3002\u672c\u6587\u306b\u300c\u81ea\u52d5\u5ef6\u9577\u300d\u306e\u5b57\u306f\u51fa\u306a\u3044\u54c1\u3082\u3042\u308b\n    if((m=body.match(/\u81ea\u52d5\u5ef6\u9577\\s*[:\uff1a]?\\s*(\u3042\u308a|\u306a\u3057)/))) o.autoExt=(m[1]==='\u3042\u308a');\n    else if((m=nd.match(/\"(?:isAutomaticExtension|isAutoExtension|autoExtension|bidExtension)\"\\s*:\\s*(true|false)/))) o.autoExt=(m[1]==='true');\n    // \u30ed\u30b0\u30a4\u30f3\u304c\u5207\u308c\u3066\u3044\u308b\u304b\uff1a\u30ed\u30b0\u30a4\u30f3\u4e2d\u306e\u30da\u30fc\u30b8\u306b\u306f\u30e4\u30d5\u30fc\u306e\u30ed\u30b0\u30a4\u30f3\u753b\u9762\u3078\u306e\u30ea\u30f3\u30af\u304c\u7121\u3044\uff082026-09-25 \u5b9f\u7269\u3067\u78ba\u8a8d\uff09\n    o.loginLink=!!document.querySelector('a[href*=\"login.yahoo.co.jp\"]');\n    // \u3044\u307e\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u3044\u308b\u30a2\u30ab\u30a6\u30f3\u30c8\uff08\u4e0a\u306e\u5e2f\u306e\u540d\u524d\u30fb\u5199\u771f\uff09\u3002\u4e88\u7d04\u3057\u305f\u3068\u304d\u3068\u9055\u3046\u30a2\u30ab\u30a6\u30f3\u30c8\u306a\u3089\u77e5\u3089\u305b\u308b\u7528\n    try{ var ac=(function(){\n  var n=document.querySelector('[data-mhd=\"userNameLink\"]')||document.querySelector('.mhdPcUserName__link')||document.querySelector('.mhdPcUserName')||document.querySelector('.mhdSpProfile__info__name-text');\n  var i=document.querySelector('img[data-mhd=\"userIcon\"]');\n  return {name:n?n.textContent.replace(/\\s+/g,' ').trim().slice(0,40):'',icon:i?(i.getAttribute('src')||'').slice(0,300):''};\n})(); o.acct=ac.name; o.acctIcon=ac.icon; }catch(x){}\n    // \u5546\u54c1\u306e\u5199\u771f\uff08\u4e88\u7d04\u306e\u4e00\u89a7\u306b\u51fa\u3059\u7528\uff09\n    try{ var og=document.querySelector('meta[property=\"og:image\"]'); if(og){ o.img=(og.getAttribute('content')||'').slice(0,300); } }catch(x){}\n    o.rejected=/\u30d6\u30e9\u30c3\u30af\u30ea\u30b9\u30c8|\u3053\u306e\u51fa\u54c1\u8005\u306f\u3042\u306a\u305f\u306e\u5165\u672d\u3092\u8a31\u53ef|\u51fa\u54c1\u8005[^\u3002]{0,24}\u5165\u672d[^\u3002]{0,8}(?:\u5236\u9650|\u62d2\u5426|\u8a31\u53ef\u3057\u3066\u3044\u307e\u305b\u3093|\u3067\u304d\u307e\u305b\u3093)|\u5165\u672d[^\u3002]{0,8}\u5236\u9650[^\u3002]{0,12}(?:\u3055\u308c\u3066|\u53d7\u3051\u3066)/.test(body);\n    if((m=nd.match(/\"seller\"\\s*:\\s*\\{[^{}]{0,400}?\"displayName\"\\s*:\\s*\"([^\"]{1,60})\"/))){\n      var nm=m[1].replace(/^\\s+|\\s+$/g,''); o.seller=/^\\**$/.test(nm)?'':nm;\n    }\n    var els=document.querySelectorAll('button,a,[role=button]'), buy=false;\n    for(var i=0;i<els.length;i++){\n      var t2=((els[i].innerText||els[i].textContent||'')+'').replace(/\\s+/g,'');\n      if(t2==='\u5165\u672d\u3059\u308b'||t2==='\u3082\u3046\u4e00\u5ea6\u5165\u672d\u3059\u308b'||t2==='\u518d\u5165\u672d\u3059\u308b'||t2==='\u5165\u672d\u30fb\u8cfc\u5165\u3059\u308b'||t2==='\u5024\u6bb5\u3092\u4e0a\u3052\u3066\u5165\u672d') o.bidBtn=true;\n      if(t2==='\u4eca\u3059\u3050\u843d\u672d'||t2==='\u4eca\u3059\u3050\u843d\u672d\u3059\u308b') buy=true;\n    }\n    o.fixed=buy && !o.bidBtn && !o.ended;\n  }catch(e){ o.err=String(e&&e.message||e).slice(0,60); }\n  return JSON.stringify(o);\n})()\n") { json ->
            val st = ItemState.parse(json)
            when {
                // An ended state is reported as soon as it is read.
                st != null && st.ended -> {
                    lastState = st
                    finish(BidOutcome("ended", endedText(st), 0, st))
                }
                // A readable end time without ended text means the auction is still open. This is
                // trusted only at n ≥ 7 (2.1 s since settle began), giving the page time to show
                // the ended text. If loading alone took longer, the first read can already return
                // open.
                st != null && st.endIso.isNotEmpty() && n * POLL_MS > 2_000 -> {
                    lastState = st
                    finish(BidOutcome("open", "まだ終わっていません（終了 ${st.endIso}）", 0, st))
                }
                // From n ≥ 67, with neither an ended state nor an end time, settle fails and
                // passes whatever state was parsed, which may be null.
                n * POLL_MS > 20_000 -> finish(
                    BidOutcome("fail", "結果が読めませんでした。ヤフオクで確かめてください", 0, st))
                else -> later { waitSettle(n + 1) }
            }
        }
    }

    /**
     * won is null when the page gave no clear win or loss text, and then only the end is reported.
     */
    private fun endedText(st: ItemState): String = when (st.won) {
        true -> "落札しました（${yen(st.price)}）"
        false -> "落札できませんでした（${yen(st.price)}）"
        else -> "終了しました。落札できたかはヤフオクで確かめてください"
    }

    /**
     * An unknown end (endAt ≤ 0) counts as near. Otherwise near means endAt minus Clock.now(ctx)
     * is below 360,000.
     */
    private fun nearEnd(st: ItemState): Boolean =
        st.endAt <= 0 || st.endAt - Clock.now(ctx) < 360_000

    /**
     * A plain substring test of the current URL against the snipe's aid.
     */
    private fun onItemPage(): Boolean = page.currentUrl().contains(sn.aid)

    private fun scanAndFail(why: String) {
        // Collects the URL (first 90 characters), up to 8 distinct labels containing a fixed word
        // with their tag names, the first 10 distinct labels (each cut to 20 characters) and
        // document.hidden.
        ev("\n(function(){\n  try{\n    var out=[], bid=[], els=document.querySelectorAll('button,a,[role=button],div[role=link]');\n    for(var i=0;i<els.length;i++){\n      var t=((els[i].innerText||'')+'').replace(/\\s+/g,'').slice(0,20);\n      if(!t) continue;\n      if(t.indexOf('\u5165\u672d')>=0 && bid.indexOf(t)<0 && bid.length<8) bid.push('<'+els[i].tagName+'>'+t);\n      if(out.length<10 && out.indexOf(t)<0) out.push(t);\n    }\n    return 'url:'+location.href.slice(0,90)+'||\u5165\u672d\u7cfb:'+bid.join(',')+'||'+out.join(',')+'||hidden:'+document.hidden;\n  }catch(e){return 'scan_err';}\n})()\n") { c ->
            log.add("失敗：$why")
            log.add("画面の様子：$c")
            // Because ev guards the callback, a scan started after the flow finished logs nothing.
            // If the script never answers, the flow's deadline ends it instead.
            finish(BidOutcome("fail", why, placed, lastState))
        }
    }

    private fun finish(outcome: BidOutcome) {
        // Makes finish idempotent. For example, onGone and a timeout firing together deliver only
        // the first outcome.
        if (finished) return
        finished = true
        // Bumping the token means no step of this flow can act after the outcome is delivered,
        // whatever the pending work does.
        runSeq++
        page.cancelPending()
        log.add("結果：${outcome.code} ${outcome.detail}")
        // doneCb is kept after finishing and is replaced only by the next begin.
        doneCb?.invoke(outcome)
    }

    /** この回が続いている間だけ結果を受け取る JS の実行 */
    private fun ev(js: String, cb: (String) -> Unit) {
        // The token is taken at call time, and results that arrive after finish or a newer begin
        // are dropped.
        val tok = runSeq
        page.eval(js) { r -> if (tok == runSeq && !finished) cb(r) }
    }

    /**
     * Defaults to one poll interval, with the same guard as ev.
     */
    private fun later(ms: Long = POLL_MS, f: () -> Unit) {
        val tok = runSeq
        page.later(ms) { if (tok == runSeq && !finished) f() }
    }

    /**
     * For example, 12345 becomes 12,345円.
     */
    private fun yen(n: Int): String = String.format(Locale.JAPAN, "%,d円", n)

    /**
     * For example, 3.14159 becomes 3.1.
     */
    private fun fmt1(v: Double): String = String.format(Locale.JAPAN, "%.1f", v)

    /** 状態のログに添える税の種類 */
    private fun taxNote(tax: String): String = when (tax) {
        "込" -> "（税込）"
        "別" -> "（税別）"
        "0" -> "（税0円）"
        else -> ""
    }

    /** ストア品はログに税込換算も添える */
    private fun withTax(amount: Int): String {
        // Uses the same tax preference as readMin: the page's kind first, then the snipe's.
        val tax = lastState?.tax?.ifEmpty { null } ?: sn.tax
        // The integer arithmetic truncates: 1,000 gives 1,100, and 999 gives 10,989 / 10 = 1,098.
        return if (ItemState.isStoreTax(tax))
            "${yen(amount)}（税込${yen(amount * 11 / 10)}）"
        else yen(amount)
    }
}
