/*
 * Opens one item page in a HiddenPage, runs a script in it that reads price, tax, end time, bid,
 * login and seller state into JSON, and passes the parsed ItemState to one callback. probe stores
 * the callback in done and starts three paths that all lead to end: the page's onGone hook, a
 * 30-second later timer, and the poll loop. poll waits for loadFinished, then runs the script
 * every POLL_MS until the result is usable or the time limit passes. end clears done before
 * calling back, so only the first path to arrive reaches the caller and the rest return quietly.
 */
package jp.velledor.watchsnipe

import android.content.Context

/**
 * 隠しページで商品ページを1つだけ開き、その画面に出ている状態を読む。
 *
 * 読むのは、その画面に出る値段・消費税・終了時刻・自分が最高額入札者か・状態など。終わったらページを閉じる。
 * ★入札ボタンは押さない（読むだけ）。
 */
class ItemProbe(ctx: Context) {

    /**
     * The pending callback, non-null only from probe until the first end or close; this is what
     * limits end to a single delivery.
     */
    private var done: ((ItemState?) -> Unit)? = null

    private val page = HiddenPage(ctx, null)

    /** 商品ページを開いて状態を取る。読めなかった時は cb(null)。 */
    fun probe(url: String, cb: (ItemState?) -> Unit) {
        // Set before the load and the timer start, so any path that reaches end delivers to this
        // caller; calling probe again replaces an earlier callback that was never answered.
        done = cb
        page.onGone = { end(null) }   // ページが消えたら「読めない」として返す
        page.load(url)
        // 条件待ちだけだと永久に返らないことがあるので、30秒で打ち切って「読めない」として返す。
        page.later(30_000) { end(null) }
        // Starts at tick zero; each round queues the next through page.later with ticks+1.
        poll(0)
    }

    private fun poll(ticks: Int) {
        // Nominal time from the tick count alone, e.g. tick 84 gives 25,200 ms. Load and script
        // time are not counted, so the 30-second timer in probe is the real wall-clock limit.
        val elapsed = ticks * POLL_MS
        if (!page.loadFinished) {
            if (elapsed > 25_000) { end(null); return }
            page.later(POLL_MS) { poll(ticks + 1) }
            return
        }
        // 読み取りJS（例外は o.err に入れて、そのまま結果を返す）。
        // 値段はまず __NEXT_DATA__ の JSON から取る。無い時だけ「現在 X 円」文言にフォールバック。
        val js = """
(function(){
  var o={title:'',price:0,tax:'',end:'',ended:false,highest:false,won:null,autoExt:null,
         rejected:false,seller:'',fixed:false,bidBtn:false,loginLink:false,bids:-1,img:'',acct:'',acctIcon:''};
  try{
    var nd='', body='';
    try{var e=document.getElementById('__NEXT_DATA__'); if(e){nd=e.textContent||'';}}catch(x){}
    try{body=(document.body?document.body.innerText:'').replace(/\s+/g,' ').slice(0,6000);}catch(x){}
    o.title=(document.title||'').replace(/^Yahoo!オークション\s*-\s*/,'').slice(0,120);
    var m;
    if((m=nd.match(/"taxinPrice":"?([0-9]+)/))) o.price=parseInt(m[1],10);
    else if((m=nd.match(/"price":"?([0-9]+)"?,"quantity"/))) o.price=parseInt(m[1],10);
    else if((m=body.match(/現在\s*([0-9,]+)\s*円/))) o.price=parseInt(m[1].replace(/,/g,''),10);
    if((m=body.match(/現在\s*[0-9,]+\s*円\s*[（(]\s*(税込|税別|税抜き?|税0\s*円)/))){
      var t=m[1]; o.tax=(t.indexOf('税0')===0)?'0':(t==='税込'?'込':'別');
    }
    if(!o.tax && (m=nd.match(/"isStore"\s*:\s*(true|false|"1"|"0")/))){
      o.tax=(m[1]==='true'||m[1]==='"1"')?'込':'0';
    }
    o.ended=/終了しました|オークションは終了|落札されました|入札受付.{0,4}終了/.test(body);
    o.highest=/あなたが(現在の)?最高額入札者|最高額入札者はあなた|現在.{0,6}あなたが最高/.test(body);
    if(o.ended){
      if(/あなたが落札しました|あなたが落札した|あなたの落札|落札者はあなた|落札者\s*[:：]?\s*あなた|落札おめでとう/.test(body)) o.won=true;
      else if(/あなたは落札できませんでした|落札できませんでした|他の[方人]が落札|最高額入札者ではありません|落札者なし|入札はありませんでした/.test(body)) o.won=false;
      else if(!o.highest) o.won=false;
    }
    m=nd.match(/"startTime"\s*:\s*"[^"]+"\s*,\s*"end[Tt]ime":"?([0-9T:\-\+\.Z]{10,40})"?/);
    if(m){ o.end=m[1]; }
    else{
      var re=/"end[Tt]ime":"?([0-9T:\-\+\.Z]{10,40})"?/g, mm;
      while((mm=re.exec(nd))){
        if(nd.slice(Math.max(0,mm.index-150),mm.index).indexOf('ampaign')<0){ o.end=mm[1]; break; }
      }
    }
    // 入札の件数（表示だけ。本体の startTime・endTime のすぐ後ろにある）
    var mb=nd.match(/"startTime"\s*:\s*"[^"]+"\s*,\s*"end[Tt]ime"\s*:\s*"[^"]+"\s*,\s*"bids"\s*:\s*([0-9]+)/);
    if(mb){ o.bids=parseInt(mb[1],10); }
    // ★いまのヤフオクは __NEXT_DATA__ の "isAutomaticExtension"（2026-09-25 実物で確認）。本文に「自動延長」の字は出ない品もある
    if((m=body.match(/自動延長\s*[:：]?\s*(あり|なし)/))) o.autoExt=(m[1]==='あり');
    else if((m=nd.match(/"(?:isAutomaticExtension|isAutoExtension|autoExtension|bidExtension)"\s*:\s*(true|false)/))) o.autoExt=(m[1]==='true');
    // ログインが切れているか：ログイン中のページにはヤフーのログイン画面へのリンクが無い（2026-09-25 実物で確認）
    o.loginLink=!!document.querySelector('a[href*="login.yahoo.co.jp"]');
    // いまログインしているアカウント（上の帯の名前・写真）。予約したときと違うアカウントなら知らせる用
    try{ var ac=(function(){
  var n=document.querySelector('[data-mhd="userNameLink"]')||document.querySelector('.mhdPcUserName__link')||document.querySelector('.mhdPcUserName')||document.querySelector('.mhdSpProfile__info__name-text');
  var i=document.querySelector('img[data-mhd="userIcon"]');
  return {name:n?n.textContent.replace(/\s+/g,' ').trim().slice(0,40):'',icon:i?(i.getAttribute('src')||'').slice(0,300):''};
})(); o.acct=ac.name; o.acctIcon=ac.icon; }catch(x){}
    // 商品の写真（予約の一覧に出す用）
    try{ var og=document.querySelector('meta[property="og:image"]'); if(og){ o.img=(og.getAttribute('content')||'').slice(0,300); } }catch(x){}
    o.rejected=/ブラックリスト|この出品者はあなたの入札を許可|出品者[^。]{0,24}入札[^。]{0,8}(?:制限|拒否|許可していません|できません)|入札[^。]{0,8}制限[^。]{0,12}(?:されて|受けて)/.test(body);
    if((m=nd.match(/"seller"\s*:\s*\{[^{}]{0,400}?"displayName"\s*:\s*"([^"]{1,60})"/))){
      var nm=m[1].replace(/^\s+|\s+$/g,''); o.seller=/^\**$/.test(nm)?'':nm;
    }
    var els=document.querySelectorAll('button,a,[role=button]'), buy=false;
    for(var i=0;i<els.length;i++){
      var t2=((els[i].innerText||els[i].textContent||'')+'').replace(/\s+/g,'');
      if(t2==='入札する'||t2==='もう一度入札する'||t2==='再入札する'||t2==='入札・購入する'||t2==='値段を上げて入札') o.bidBtn=true;
      if(t2==='今すぐ落札'||t2==='今すぐ落札する') buy=true;
    }
    o.fixed=buy && !o.bidBtn && !o.ended;
  }catch(e){ o.err=String(e&&e.message||e).slice(0,60); }
  return JSON.stringify(o);
})()
"""

        // A readable state that shows a bid button, buy-now or an ended item returns at once. Past
        // 8,000 ms (tick 27 = 8,100) any readable state returns. Past 25,000 ms whatever was
        // parsed returns, even null or unreadable.
        page.eval(js) { json ->
            val st = ItemState.parse(json)
            // 読めていて、入札ボタン・即決・終了のどれかが出ていれば返す。8秒を過ぎたら読めた時点で返す。
            if (st != null && st.readable && (st.bidBtn || st.fixed || st.ended || ticks*POLL_MS > 8_000)) end(st)
            // ★25秒を過ぎたら、最後に読めた状態を返す（読めた値をnullで捨てない）
            else if (ticks*POLL_MS > 25_000) end(st)
            else page.later(POLL_MS) { poll(ticks+1) }
        }
    }

    /**
     * Any later call, from the timer, onGone or a queued poll, finds done null and returns without
     * closing the page again.
     */
    private fun end(st: ItemState?) {
        val cb = done ?: return
        done = null
        page.close()
        cb(st)
    }

    /**
     * Cancels without calling back; timers still queued then reach end, find done null and stop.
     */
    fun close() { done = null; page.close() }

    /**
     * POLL_MS is 300, so the 8,000 and 25,000 ms limits are first passed at ticks 27 and 84.
     */
    companion object {
        // ページの読み取りを繰り返す間隔
        private const val POLL_MS = 300L
    }
}
