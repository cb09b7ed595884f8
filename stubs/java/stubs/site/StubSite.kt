/*
 * Stand-in for the servers that the app calls: one HTTPS server on 127.0.0.1:443 that answers for
 * every hostname in stubs/hosts (the JVM is given that file as its hosts file and trusts the
 * self-signed certificate that build-res.sh makes).
 * - auctions.yahoo.co.jp: item pages with a real bid flow (the other bidder answers by proxy up to
 *   its hidden maximum, a bid near the end of an item with automatic extension moves the end), the
 *   top page and the watch list of the signed-in visitor, and plain PNG images.
 * - login.yahoo.co.jp: a sign-in form; posting a name sets the T= cookie for the whole site.
 * - api.example: the member-key server, which refuses every key, and the config server.
 * - updates.example: version.json.
 * The items come from stubsite/items.tsv, the allowances from stubsite/config.properties. It runs
 * outside Robolectric's sandbox (SandboxConfigurer) on real time.
 */
package stubs.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubSite {
    private const val EXT_MS = 5 * 60 * 1000L
    const val WATCH_PAGE = 3

    class Item(
        val id: String, val title: String, val start: Int, var endAt: Long, val autoExt: Boolean,
        val store: Boolean, val buyNow: Boolean, val seller: String, val rivalMax: Int
    ) {
        var price = start
        var leader: String? = null
        var leaderMax = 0
        var bids = 0
        val bidders = HashSet<String>()
        val open get() = System.currentTimeMillis() < endAt

        /** 次に入れられる最少額 */
        fun minNext() = if (bids == 0) start else price + step(price)

        /** 入札。自動入札（代理入札）で最高額を決める */
        fun bid(user: String, amount: Int): Boolean {
            if (!open || buyNow || amount < minNext()) return false
            bidders += user
            val before = price
            when {
                leader == user -> leaderMax = maxOf(leaderMax, amount)
                leader == null -> { leader = user; leaderMax = amount; price = start }
                amount > leaderMax -> { price = minOf(amount, leaderMax + step(leaderMax)); leader = user; leaderMax = amount }
                else -> { price = minOf(leaderMax, amount + step(amount)); bids++ }
            }
            bids++
            if (autoExt && price != before && endAt - System.currentTimeMillis() < EXT_MS) endAt += EXT_MS
            return true
        }
    }

    private val items = LinkedHashMap<String, Item>()
    private var server: HttpsServer? = null

    /** 入札単位 */
    fun step(p: Int) = when { p < 1000 -> 10; p < 5000 -> 100; p < 10000 -> 250; p < 50000 -> 500; else -> 1000 }

    @Synchronized
    fun start() {
        reset()
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-site").apply { isDaemon = true } }
            createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString()) } }
            start()
        }
    }

    /** 品物を items.tsv の状態に戻す（終了時刻は今からの秒数） */
    @Synchronized
    fun reset() {
        items.clear()
        val now = System.currentTimeMillis()
        text("items.tsv").lines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val f = line.split('\t')
            val it = Item(f[0], f[1], f[2].toInt(), now + f[3].toLong() * 1000, f[4] == "yes", f[5] == "yes",
                f[6] == "yes", f[7], f[8].toInt())
            if (it.rivalMax >= it.start) it.bid("rival", it.rivalMax)
            items[it.id] = it
        }
    }

    /** 品物をいま終わらせる */
    @Synchronized
    fun endNow(id: String) { items.getValue(id).endAt = System.currentTimeMillis() - 1000 }

    @Synchronized
    fun leader(id: String): String? = items.getValue(id).leader

    @Synchronized
    fun price(id: String): Int = items.getValue(id).price

    private fun text(name: String) =
        StubSite::class.java.getResourceAsStream("/stubsite/$name")!!.use { it.readBytes().toString(Charsets.UTF_8) }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery)
        val body = form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val user = (ex.requestHeaders["Cookie"] ?: emptyList()).flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("T=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") }
        when {
            // Any non-empty name signs in here, with no password and no check, and sets T for the
            // whole yahoo.co.jp domain. The real sign-in asks for credentials and checks them.
            host == "login.yahoo.co.jp" && ex.requestMethod == "POST" -> {
                val name = body["login"].orEmpty().trim()
                if (name.isEmpty()) return redirect(ex, "https://login.yahoo.co.jp/config/login")
                ex.responseHeaders.add("Set-Cookie",
                    "T=${URLEncoder.encode(name, "UTF-8")}; Domain=yahoo.co.jp; Path=/; Secure")
                redirect(ex, body[".done"] ?: "https://auctions.yahoo.co.jp/")
            }
            host == "login.yahoo.co.jp" -> html(ex, "ログイン - Yahoo! JAPAN", """
                <form method="post" action="/config/login">
                <label>Yahoo! JAPAN ID <input id="login_handle" name="login"></label>
                <input type="hidden" name=".done" value="${esc(query[".done"] ?: "https://auctions.yahoo.co.jp/")}">
                <button type="submit" id="btnNext">ログイン</button></form>""")
            host == "api.example" && path == "/verify.php" -> send(ex, 200, "application/json", """{"ok":0}""")
            host == "api.example" && path == "/config.php" -> {
                val p = Properties().apply { load(text("config.properties").reader()) }
                send(ex, 200, "application/json", p.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" })
            }
            host == "updates.example" && path == "/wsnipe/android/version.json" ->
                send(ex, 200, "application/json", text("version.json"))
            host != "auctions.yahoo.co.jp" -> send(ex, 404, "text/plain", "not found")
            path.startsWith("/img/") -> png(ex, path)
            path == "/" -> html(ex, "Yahoo!オークション", header(user) + "<h1>ヤフオク！</h1>")
            path == "/my/watchlist" ->
                if (user == null) redirect(ex, "https://login.yahoo.co.jp/config/login?.src=auc&.done=" +
                    URLEncoder.encode("https://auctions.yahoo.co.jp/my/watchlist", "UTF-8"))
                else watchlist(ex, user, query["page"]?.toIntOrNull() ?: 1)
            path.startsWith("/jp/auction/") -> {
                val parts = path.removePrefix("/jp/auction/").split('/')
                val it = items[parts[0]] ?: return send(ex, 404, "text/plain", "not found")
                val itemUrl = "https://auctions.yahoo.co.jp/jp/auction/${it.id}"
                val amount = body["price"]?.toIntOrNull() ?: 0
                when (parts.getOrNull(1)) {
                    null -> item(ex, it, user)
                    else -> if (user == null) redirect(ex, "https://login.yahoo.co.jp/config/login?.done=" +
                        URLEncoder.encode(itemUrl, "UTF-8"))
                    else if (parts[1] == "confirm") html(ex, "入札の確認", header(user) + """
                        <p>${esc(it.title)}</p><p>入札額 ${yen(amount)}</p>
                        <form method="post" action="/jp/auction/${it.id}/bid">
                        <input type="hidden" name="price" value="$amount">
                        <button type="submit">上記に同意のうえ入札する</button></form>""")
                    else if (it.bid(user, amount)) redirect(ex, itemUrl)
                    else html(ex, "入札できませんでした", header(user) +
                        "<p>入札できませんでした。金額を見直してください</p><a href=\"$itemUrl\">商品ページへ</a>")
                }
            }
            else -> send(ex, 404, "text/plain", "not found")
        }
    }

    private fun item(ex: HttpExchange, it: Item, user: String?) {
        val tax = if (it.store) "（税込 ${yen(it.price * 11 / 10)}）" else "（税0円）"
        val state = when {
            it.open && it.buyNow -> "<button>今すぐ落札</button>"
            it.open -> (if (user != null && it.leader == user) "<p>あなたが現在の最高額入札者です</p>" else "") + """
                <button onclick="document.getElementById('bidBox').style.display='block'">入札する</button>
                <div id="bidBox" style="display:none"><form method="post" action="/jp/auction/${it.id}/confirm">
                <input id="inputPrice" name="price" value="${it.minNext()}"> 円以上
                <button type="submit">確認する</button></form></div>"""
            else -> "<p>このオークションは終了しました</p>" + when {
                user != null && it.leader == user -> "<p>あなたが落札しました</p>"
                user != null && user in it.bidders -> "<p>落札できませんでした</p>"
                else -> ""
            }
        }
        val price = if (it.store) "\"price\":${it.price},\"quantity\":1,\"taxinPrice\":${it.price * 11 / 10}"
            else "\"price\":${it.price},\"quantity\":1"
        val data = "{\"props\":{\"pageProps\":{\"item\":{\"auctionId\":\"${it.id}\",\"title\":\"${json(it.title)}\"," +
            "$price,\"startTime\":\"${iso(it.endAt - 7 * 86400_000L)}\",\"endTime\":\"${iso(it.endAt)}\"," +
            "\"bids\":${it.bids},\"isAutomaticExtension\":${it.autoExt},\"isStore\":${it.store}," +
            "\"seller\":{\"displayName\":\"${json(it.seller)}\"}}}}}"
        html(ex, "Yahoo!オークション - ${it.title}", header(user) + """
            <h1>${esc(it.title)}</h1><p>現在 ${yen(it.price)}$tax</p>
            <p>入札件数 ${it.bids}</p><p>終了日時 ${iso(it.endAt)}</p><p>出品者 ${esc(it.seller)}</p>$state
            <script id="__NEXT_DATA__" type="application/json">$data</script>""",
            "<meta property=\"og:image\" content=\"https://auctions.yahoo.co.jp/img/${it.id}.png\">")
    }

    private fun watchlist(ex: HttpExchange, user: String, page: Int) {
        // Every open item on the site is listed for every signed-in visitor, unlike a real watch
        // list, which holds only the items that visitor has watched.
        val list = items.values.filter { it.open }.drop((page - 1) * WATCH_PAGE).take(WATCH_PAGE)
        val rows = list.joinToString("") {
            val left = (it.endAt - System.currentTimeMillis()) / 60000
            """<li><input type="checkbox"><a href="https://auctions.yahoo.co.jp/jp/auction/${it.id}">
               <img src="https://auctions.yahoo.co.jp/img/${it.id}.png"></a>
               <a href="https://auctions.yahoo.co.jp/jp/auction/${it.id}">${esc(it.title)}</a>
               <span>${"%,d".format(it.price)}円</span><span>残り ${if (left >= 1440) "${left / 1440}日" else if (left >= 60) "${left / 60}時間" else "${left}分"}</span>
               <span>入札 ${it.bids}件</span>${if (it.leader == user) "<span>最高額で入札中</span>" else ""}</li>"""
        }
        val data = list.joinToString(",", "{\"props\":{\"pageProps\":{\"items\":[", "]}}}") {
            "{\"auctionId\":\"${it.id}\",\"title\":\"${json(it.title)}\",\"endTime\":\"${iso(it.endAt)}\"," +
                "\"bidCount\":${it.bids},\"price\":${it.price},\"imageUrl\":\"https://auctions.yahoo.co.jp/img/${it.id}.png\"}"
        }
        html(ex, "ウォッチリスト - Yahoo!オークション", header(user) + "<h1>ウォッチリスト</h1>" +
            (if (list.isEmpty()) "<p>ウォッチした商品はありません</p>" else "<ul>$rows</ul>") +
            "<script id=\"__NEXT_DATA__\" type=\"application/json\">$data</script>")
    }

    private fun header(user: String?) = if (user == null)
        "<div><a href=\"https://login.yahoo.co.jp/config/login?.src=auc\">ログイン</a></div>"
        else "<div><a data-mhd=\"userNameLink\" href=\"/my\">${esc(user)}</a>" +
            "<img data-mhd=\"userIcon\" src=\"https://auctions.yahoo.co.jp/img/user.png\"></div>"

    /** 名前から色を決めた、塗りつぶしの四角 */
    private fun png(ex: HttpExchange, path: String) {
        // Every image is a flat 64×64 square whose colour depends only on the path, not a photo of
        // the item.
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = path.hashCode() and 0x7f7f7f or 0x404040
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        send(ex, 200, "image/png", out.toByteArray())
    }

    private fun html(ex: HttpExchange, title: String, body: String, head: String = "") =
        send(ex, 200, "text/html; charset=utf-8",
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title>$head</head><body>$body</body></html>")

    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.add("Location", to)
        ex.sendResponseHeaders(303, -1)
        ex.close()
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) = send(ex, code, type, body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun form(s: String?): Map<String, String> = (s ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun iso(ms: Long) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
        Instant.ofEpochMilli(ms / 1000 * 1000).atOffset(ZoneOffset.ofHours(9)))
    private fun yen(n: Int) = "%,d 円".format(n)
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    private fun json(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
