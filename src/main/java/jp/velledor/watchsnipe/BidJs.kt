/*
 * Holds JavaScript snippets as Kotlin strings, to be evaluated in a web page of an auction site to
 * read its state or press its bid controls; each is a self-invoking function that returns a short
 * status string or a JSON string. The snippets share no state and each reads the page anew, so the
 * sequence between them is up to the caller. Going by their comments, bidding goes OPEN, then
 * MINREAD and fill on the input form, then FINAL_PROBE and FINAL on the confirmation page, then
 * RESULT. READY, STATE, BTNSCAN and WATCH only read the page.
 */
package jp.velledor.watchsnipe

/**
 * Every button match first removes all whitespace from the element's text, so a label split over
 * lines such as "入札 する" still equals '入札する'. The constants are fixed raw strings, while fill is a
 * function because it inserts the amount into its script. Since fill takes an Int, only digits and
 * possibly a minus sign reach the page. Kotlin interpolates "$name" inside raw strings, so any "$"
 * added to a snippet must be followed by a character that is not a letter, as in the existing
 * regexes. fill calls the prototype's value setter instead of assigning inp.value, then fires
 * bubbling input and change events so page listeners see the new value.
 */
object BidJs {
    // 入札フォームの最小入力価格を読み取る（id=inputPrice の value/min/placeholder、
    // 無ければ本文の「○○円以上」）。読めなければ "0"、入力欄が無ければ 'no_input'
    const val MINREAD = """
(function(){
  var v=0, inp=document.getElementById('inputPrice');
  function num(s){var m=(s||'').replace(/[^0-9]/g,'');return m?parseInt(m,10):0;}
  if(!inp) return 'no_input';
  v=num(inp.value)||num(inp.getAttribute('min'))||num(inp.placeholder);
  if(!v){ var b=document.body?document.body.innerText:''; var m=b.match(/([0-9,]+)\s*円以上/); if(m){v=num(m[1]);} }
  return String(v||0);
})()
"""

    // 入力欄に金額を詰めて「確認する」を押す。'confirmed' / 'no_confirm_btn' / 'no_input'
    fun fill(amount: Int): String = """
(function(){
  var inp=document.getElementById('inputPrice');
  if(!inp) return 'no_input';
  var set=Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value').set;
  set.call(inp, '$amount');
  inp.dispatchEvent(new Event('input',{bubbles:true}));
  inp.dispatchEvent(new Event('change',{bubbles:true}));
  var c=Array.prototype.slice.call(document.querySelectorAll('button')).find(function(e){
    return (e.innerText||'').replace(/\s+/g,'')==='確認する';});
  if(c){c.click();return 'confirmed';} return 'no_confirm_btn';
})()
"""

    // ページ上の主要ボタン文言を採取
    const val BTNSCAN = """
(function(){
  try{
    var out=[], bid=[], els=document.querySelectorAll('button,a,[role=button],div[role=link]');
    for(var i=0;i<els.length;i++){
      var t=((els[i].innerText||'')+'').replace(/\s+/g,'').slice(0,20);
      if(!t) continue;
      if(t.indexOf('入札')>=0 && bid.indexOf(t)<0 && bid.length<8) bid.push('<'+els[i].tagName+'>'+t);
      if(out.length<10 && out.indexOf(t)<0) out.push(t);
    }
    return 'url:'+location.href.slice(0,90)+'||入札系:'+bid.join(',')+'||'+out.join(',')+'||hidden:'+document.hidden;
  }catch(e){return 'scan_err';}
})()
"""

    // 確認画面で最終の入札ボタンを押す（ニュースレター/メールマガジン/キャンペーン類のチェックは外す）
    const val FINAL = """
(function(){
  Array.prototype.slice.call(document.querySelectorAll('input[type=checkbox]')).forEach(function(cb){
    try{
      var box=cb.closest('label')||cb.parentElement||cb;
      var lbl=(box.innerText||'')+'';
      if(cb.checked && /ニュースレター|メールマガジン|メルマガ|購読|お知らせ|キャンペーン|申し込む/.test(lbl)){ cb.click(); }
    }catch(e){}
  });
  var btns=Array.prototype.slice.call(document.querySelectorAll('button,input[type=submit],a'));
  function tx(e){return (e.innerText||e.value||'').replace(/\s+/g,'');}
  var f = btns.find(function(e){var t=tx(e); return /同意/.test(t) && /入札(する|を確定)/.test(t);})
       || btns.find(function(e){var t=tx(e); return /入札を確定する|入札を確定|確定する/.test(t)
                                 && !/取消|取り消|キャンセル|やめる/.test(t);});
  if(!f){
    var c=btns.filter(function(e){return tx(e)==='入札する';});
    if(c.length){ f=c[c.length-1]; }
  }
  if(f){f.click();return 'submitted';} return 'no_final_btn';
})()
"""

    // 状態確認（ボタンを押さずに、同意つきの入札ボタンが出ているか読むだけ）
    const val FINAL_PROBE = """
(function(){
  var btns=Array.prototype.slice.call(document.querySelectorAll('button,input[type=submit],a'));
  function tx(e){return (e.innerText||e.value||'').replace(/\s+/g,'');}
  var f=btns.find(function(e){var t=tx(e); return /同意/.test(t) && /入札(する|を確定)/.test(t);});
  if(f) return 'found:'+tx(f).slice(0,30);
  return 'wait';
})()
"""

    // レスポンスページの結果を読む
    const val RESULT = """
(function(){
  var b=(document.body?document.body.innerText:'').replace(/\s+/g,' ');
  if(/入札しました|入札を受け付けました|現在の最高額入札者です|あなたが最高額入札者/.test(b)) return 'ok';
  if(/最高額入札者ではありません|上回る入札|より高い/.test(b)) return 'outbid';
  if(/入札を受け付けできません|入札できません|エラー|ログイン|もう一度|見直して/.test(b)) return 'ng';
  return 'unknown';
})()
"""

    // 入札ボタンを探して押す（既知の文言が無ければ「入札」を含む短いボタンを拾う）
    // opened / opened2 / no_bid_btn / js_err で返す
    const val OPEN = """
(function(){
  try{
    var names={'入札する':1,'もう一度入札する':1,'再入札する':1,'再入札':1,'入札・購入する':1,'値段を上げて入札':1};
    var els=Array.prototype.slice.call(document.querySelectorAll('button,a,[role=button]'));
    var hit='';
    var b=els.find(function(e){
      var t=((e.innerText||e.textContent||'')+'').replace(/\s+/g,'');
      if(names[t]===1){hit=t;return true;} return false;});
    if(b){b.click();return 'opened:'+hit;}
    var deny=/取り消|取消|キャンセル|履歴|入札者|方法|とは|ガイド|ヘルプ/;
    var btns=Array.prototype.slice.call(document.querySelectorAll('button'));
    var b2=btns.find(function(e){
      var t=((e.innerText||e.textContent||'')+'').replace(/\s+/g,'');
      if(t && t.length<=14 && t.indexOf('入札')>=0 && !deny.test(t)){hit=t;return true;}
      return false;});
    if(b2){b2.click();return 'opened2:'+hit;}
    return 'no_bid_btn';
  }catch(e){return 'js_err:'+((e&&e.message)?e.message:'unknown').slice(0,60);}
})()
"""

    // オークションページの入札ボタンの状態を読むだけ（クリックはしない）
    // ready / ready2 / fixed / ended / wait に readyState を付けて返す
    const val READY = """
(function(){
  try{
    var st=document.readyState, buy=false;
    var els=document.querySelectorAll('button,a,[role=button]');
    for(var i=0;i<els.length;i++){
      var t=((els[i].innerText||els[i].textContent||'')+'').replace(/\s+/g,'');
      if(t==='入札する'||t==='もう一度入札する'||t==='再入札する'||t==='入札・購入する'||t==='値段を上げて入札') return 'ready:'+st;
      if(t==='今すぐ落札'||t==='今すぐ落札する') buy=true;
    }
    // 知らない字でも「入札」を含む短いボタンなら入札のボタンとみなす（入札した後は「値段を上げて入札」になる＝2026-09-25 実物で確認）
    var deny=/取り消|取消|キャンセル|履歴|入札者|方法|とは|ガイド|ヘルプ|制限/;
    var bs=document.querySelectorAll('button');
    for(var k=0;k<bs.length;k++){ var t3=((bs[k].innerText||bs[k].textContent||'')+'').replace(/\s+/g,''); if(t3 && t3.length<=14 && t3.indexOf('入札')>=0 && !deny.test(t3)) return 'ready2:'+st; }
    if(buy) return 'fixed:'+st;
    var b=(document.body?document.body.innerText:'');
    if(/このオークションは終了しています|オークションは終了しました/.test(b)) return 'ended:'+st;
    return 'wait:'+st;
  }catch(e){return 'js_err';}
})()
"""

    // 商品ページの状態をまとめて JSON で返す（読むだけ・クリックはしない）
    const val STATE = """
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

    // ウォッチリストの一覧を読む（戻り：JSON { url, login, blocked, empty, items:[{id,title,price,img,rem,end,bids,mine}], strict, loose, nd }）
    // __NEXT_DATA__ の中から出品ID→終了時刻などの対応を拾い、一覧のカードに合わせる
    const val WATCH = """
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
"""
}
