/*
 * Loads one page of the signed-in user's auction watchlist in an off-screen page and delivers the
 * scraped WatchItem list once, through a callback. fetch stores the callback, starts the load and
 * a 30-second cap, then starts poll. poll waits for loading, runs an in-page script that reports
 * login, block and empty flags plus items, and reschedules itself every POLL_MS until the item
 * count stops changing or a time limit is hit. Every exit goes through end, which clears the
 * stored callback, so only the first result is delivered.
 */
package jp.velledor.watchsnipe

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * ウォッチリスト1ページを読み込み、商品の構造化データを返す（非表示WebView利用）。
 */
class WatchlistFetcher(ctx: Context) {

    /** アプリ全体のContext。 */
    private val app = ctx.applicationContext
    private val page = HiddenPage(ctx, null)
    /**
     * Pending callback. It is non-null only between fetch and the first end or close, which makes
     * end deliver at most one result per fetch.
     */
    private var done: ((WatchResult) -> Unit)? = null

    fun fetch(pageNo: Int, cb: (WatchResult) -> Unit) {
        done = cb
        // When the page reports it is gone, the fetch ends with an error instead of waiting for
        // the poll limits.
        page.onGone = {
            end(WatchResult(
                emptyList(), false, false, false,
                "ブラウザの部品が止まった"
            ))
        }
        // Page 1, or any lower value such as 0, uses the bare URL. Page 3 becomes URL?page=3.
        val url = if (pageNo <= 1) URL else "$URL?page=$pageNo"
        page.load(url)
        // Overall cap. If polling is still running at this point, this end wins, and later poll
        // results find a null callback and are dropped.
        page.later(30_000) {
            end(WatchResult(emptyList(), false, false, false, "時間切れ"))
        }
        // lastCount starts at -1 so the first successful read can never count as settled.
        poll(0, -1)
    }

    /**
     * n counts the polls made so far. elapsed is estimated from n rather than measured.
     */
    private fun poll(n: Int, lastCount: Int) {
        val elapsed = n * POLL_MS

        // ログイン画面へ転送されていたら、読込完了を待たずに判定へ進む。
        val onLogin = page.currentUrl().contains("login.yahoo.co.jp")
        // While waiting for load, it gives up once elapsed passes 25 000 ms, first reached at n=63
        // (25 200 ms).
        if (!page.loadFinished && !onLogin) {
            if (elapsed > 25_000) end(WatchResult(emptyList(), false, false, false, "ページが読み込めない"))
            else page.later(POLL_MS) { poll(n + 1, lastCount) }
            return
        }
        // The script prefers item links whose container holds a checkbox (strict) over all item
        // links (loose). It drops links below related-items headings and fills in end time, bid
        // count, price and image from the embedded page data, keyed by auction id. A bid count of
        // -1 means unknown.
        page.eval("""
(function(){
  var r={url:location.href.slice(0,120),login:false,blocked:false,empty:false,items:[]};
  try{
    if(/login\.yahoo\.co\.jp/.test(location.href)){ r.login=true; return JSON.stringify(r); }
    var bodyTxt=document.body?document.body.innerText:'';
    if(bodyTxt.indexOf('ページは現在表示できません')>=0){ r.blocked=true; return JSON.stringify(r); }
    r.empty=/ウォッチした商品はありません/.test(bodyTxt);
    var det={};
    try{
      var e=document.getElementById('__NEXT_DATA__');
      if(e){
        var d=JSON.parse(e.textContent);
        (function walk(o){
          if(!o||typeof o!=='object') return;
          if(Array.isArray(o)){ for(var i=0;i<o.length;i++) walk(o[i]); return; }
          if(o.auctionId && o.title && !det[o.auctionId]){
            det[o.auctionId]={end:String(o.endTime||''),bids:(o.bidCount==null?-1:(parseInt(o.bidCount,10)||0)),
              price:parseInt(o.price||0,10)||0,img:String(o.imageUrl||'').split('?')[0],title:String(o.title)};
          }
          for(var k in o){ if(Object.prototype.hasOwnProperty.call(o,k)) walk(o[k]); }
        })(d);
      }
    }catch(x){}
    function idsIn(el){
      var s={}, ls=el.querySelectorAll('a[href*="/jp/auction/"]');
      for(var j=0;j<ls.length;j++){ var mm=(ls[j].href||'').match(/\/jp\/auction\/([a-z]?\d{9,})/); if(mm){ s[mm[1]]=1; } }
      return Object.keys(s).length;
    }
    function findBox(a){
      var cur=a, prev=a;
      for(var i=0;i<7 && cur.parentElement;i++){ cur=cur.parentElement; if(idsIn(cur)>1){ return prev; } prev=cur; }
      return prev;
    }
    function remainOf(box){
      if(!box) return '';
      var tm=box.querySelector('time');
      if(tm){ var dt=tm.getAttribute('datetime'); if(dt) return dt; }
      var bx=(box.innerText||'').replace(/\s+/g,' ');
      var m=bx.match(/残り\s*[0-9]+\s*日(\s*[0-9]+\s*時間)?/) || bx.match(/[0-9]+\s*日\s*[0-9]+\s*時間/) ||
            bx.match(/[0-9]+\s*時間\s*[0-9]+\s*分/) || bx.match(/[0-9]+\s*日(?![0-9])/) || bx.match(/[0-9]+\s*(時間|分|秒)/);
      if(m) return m[0].replace(/残り/,'').replace(/\s+/g,'');
      if(/本日終了|まもなく|もうすぐ終了/.test(bx)) return 'まもなく';
      return '';
    }
    function hasCheckbox(box){
      var p=box;
      for(var k=0;k<4 && p;k++){ try{ if(p.querySelector && p.querySelector('input[type=checkbox]')) return true; }catch(_){} p=p.parentElement; }
      return false;
    }
    var cutTop=1e12;
    var hs=document.querySelectorAll('h1,h2,h3,h4,[role=heading]');
    for(var j=0;j<hs.length;j++){
      var ht=(hs[j].textContent||'').replace(/\s+/g,'');
      if(/ウォッチリストの関連商品|チェックした商品|閲覧履歴|関連商品/.test(ht) && ht.length<=20){
        try{ var y=hs[j].getBoundingClientRect().top+window.pageYOffset; if(y>60 && y<cutTop){ cutTop=y; } }catch(_){}
      }
    }
    var strict=[], loose=[], seen={};
    var as=document.querySelectorAll('a[href*="/jp/auction/"]');
    for(var i=0;i<as.length;i++){
      var m=(as[i].href||'').match(/\/jp\/auction\/([a-z]?\d{9,})/);
      if(!m){continue;} var id=m[1]; if(seen[id]){continue;}
      var t=(as[i].innerText||as[i].textContent||'').replace(/\s+/g,' ').trim();
      if(t.length<4){continue;}
      if(/^(最高額で入札中|入札中|高値更新|あなたが最高額入札者|値下げ交渉|ウォッチ|再出品|削除)/.test(t)){continue;}
      seen[id]=1;
      try{ if(as[i].getBoundingClientRect().top+window.pageYOffset>=cutTop){ continue; } }catch(_){}
      var box=findBox(as[i]);
      var bx=box?(box.innerText||'').replace(/\s+/g,' '):'';
      var pm=bx.match(/([0-9][0-9,]*)\s*円/);
      var price=pm?parseInt(pm[1].replace(/,/g,''),10):0;
      var img='';
      var im=(box?box.querySelector('img'):null) || as[i].querySelector('img');
      if(im){ img=im.getAttribute('src')||im.getAttribute('data-src')||'';
        if((!img||img.indexOf('data:')===0)&&im.getAttribute('srcset')){ img=im.getAttribute('srcset').split(',')[0].trim().split(' ')[0]; } }
      var bm=bx.match(/入札\s*([0-9,]+)\s*件?/);
      var it={id:id,title:t,price:price,img:img,rem:remainOf(box),end:'',bids:(bm?parseInt(bm[1].replace(/,/g,''),10):-1),mine:/最高額で入札中|あなたが最高額/.test(bx)};
      loose.push(it);
      if(hasCheckbox(box)){ strict.push(it); }
    }
    var out=strict.length>0?strict:loose;
    out.forEach(function(it){ var x=det[it.id]; if(x){ if(x.end) it.end=x.end; if(x.bids>=0) it.bids=x.bids;
      if(!it.price && x.price) it.price=x.price; if((!it.img||it.img.indexOf('data:')===0) && x.img) it.img=x.img; } });
    r.strict=strict.length; r.loose=loose.length; r.nd=Object.keys(det).length;
    r.items=out;
  }catch(e){ r.err=String(e&&e.message||e).slice(0,80); }
  return JSON.stringify(r);
})()
""") { raw ->
            val o = try { JSONObject(raw) } catch (e: Exception) { null }
            // An unparseable result is retried until the first poll past 20 000 ms, which is n=51
            // (20 400 ms).
            if (o == null) {
                if (elapsed > 20_000) end(WatchResult(emptyList(), false, false, false, "読めませんでした"))
                else page.later(POLL_MS) { poll(n + 1, lastCount) }
                return@eval
            }
            val items = ArrayList<WatchItem>()
            val arr = o.optJSONArray("items") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // An entry that throws or yields null is skipped rather than failing the whole
                // page.
                val item = try {
                    WatchItem.fromJson(arr.getJSONObject(i))
                } catch (e: Exception) {
                    null
                } ?: continue
                items.add(item)
            }
            val login = o.optBoolean("login")
            val blocked = o.optBoolean("blocked")
            val isEmpty = o.optBoolean("empty")

            // A login or block result ends at once with no items. end then uses the login flag to
            // wipe the stored account.
            if (login || blocked) {
                end(WatchResult(emptyList(), login, blocked, false, ""))
                return@eval
            }
            // Settled means two polls in a row saw the same non-zero count. For example, 5 items
            // at n=3 and again at n=4 ends the fetch at 1 600 ms.
            val settled = items.isNotEmpty() && items.size == lastCount
            when {
                settled -> end(WatchResult(items, false, false, false, ""))
                // The empty marker is trusted only from 3 000 ms on, first reached at n=8 (3 200
                // ms).
                isEmpty && elapsed >= 3000 -> end(WatchResult(emptyList(), false, false, true, ""))
                // After 12 000 ms (n=31), whatever was scraped is returned, flagged empty if there
                // is none, together with the script's err text. Otherwise the next poll receives
                // items.size as its lastCount.
                elapsed > 12_000 -> end(WatchResult(items, false, false, items.isEmpty(), o.optString("err")))
                else -> page.later(POLL_MS) { poll(n + 1, items.size) }
            }
        }
    }

    /**
     * Taking and nulling done first makes a second, racing caller return early.
     */
    private fun end(r: WatchResult) {
        val cb = done ?: return
        done = null
        if (r.login) Web.clearAccount(app)  // 未ログインなのに残っているアカウント情報を消す
        // A result counts as success whenever it is not login, not blocked and has a blank error,
        // and that includes the 12-second fallback. cb runs right away, while the account save and
        // the page close finish later.
        if (!r.login && !r.blocked && r.error.isEmpty()) {
            // 読めた：アカウント名・アイコンを記憶してからWebViewを破棄する（2秒で強制破棄）
            page.later(2_000) { page.close() }
            page.eval(Web.ACCT_JS) {
                Web.saveAccount(app, it)
                page.close()
            }
        } else {
            // 未ログイン・ブロック・失敗：即WebViewを破棄
            page.close()
        }
        cb(r)
    }

    /** 進行中のWebViewを破棄する（コールバックは呼ばない）。 */
    fun close() {
        // Clearing done first turns any pending timer or eval that later reaches end into a no-op.
        done = null
        page.close()
    }

    companion object {
        const val URL = "https://auctions.yahoo.co.jp/my/watchlist"

        /**
         * Every time limit above is compared against n multiplied by this interval.
         */
        private const val POLL_MS = 400L
    }
}
